/*
 * Shows a Playlist in a RecyclerView. The row count and each row's content are read from the held
 * playlist on every call, and setPlaylist swaps it and redraws. Each RowHolder wires its row to
 * both listeners once, when the row is created, so the position a listener gets is looked up at
 * the moment of the tap or long press rather than fixed at bind time.
 */
package com.telnono.free.muslimdailypro;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows in the given row layout: its row_title and row_description views show the
 * track, and the current track's row is activated. A tap and a long press go to the listeners
 * with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnRowClickListener {
        void onItemClick(int index);
    }

    public interface OnRowContextMenuListener {
        void onBuildContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnRowClickListener clickListener;
    private final OnRowContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnRowClickListener clickListener,
            OnRowContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public final void setPlaylist(Playlist playlist) {
        // The new list may differ in any row, so every row is rebound instead of notifying single
        // changes.
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null when there is no such row. */
    public final AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives no rows, so onBindViewHolder is never reached without a playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent gives the row its layout params; false leaves adding the row to RecyclerView.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // With no current track (-1), no row is activated; a changed current index shows only
        // after that row is rebound.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() is -1 when the row has been unbound, and the listener gets that
            // value as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onBuildContextMenu(menu, getAdapterPosition());
        }
    }
}
