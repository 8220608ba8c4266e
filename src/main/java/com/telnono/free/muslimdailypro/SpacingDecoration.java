package com.telnono.free.muslimdailypro;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Even gaps between the cells of a grid and along its edges.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    /**
     * @param spacing  the gap in dp
     */
    public SpacingDecoration(Context context, float spacing) {
        this.spacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, context.getResources().getDisplayMetrics()));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION)
            return;
        int spanCount = 1;
        if (parent.getLayoutManager() instanceof GridLayoutManager)
            spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        int column = position % spanCount;
        // Each cell of a row gives up an equal share of the row's gaps, so the cells stay equal.
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
        if (position < spanCount)
            outRect.top = spacing;
        outRect.bottom = spacing;
    }
}
