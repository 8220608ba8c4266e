package com.telnono.free.muslimdailypro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * <code>ImageView</code> that sizes itself to keep the aspect ratio of its
 * drawable.
 * <p/>
 * If neither the width nor the height drive flag of this view is set, the
 * view does not perform aspect ratio measurements and simply falls back to
 * the default <code>ImageView</code> functionality.
 */

public class AspectRatioImageView extends ImageView {
  /**
   * widthDriven: the height of the view follows its width.
   * heightDriven: the width of the view follows its height.
   */
  private final boolean widthDriven;
  private final boolean heightDriven;

  private final int targetViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs,
                              int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(attrs,
        R.styleable.AspectRatioImageView, defStyle, 0);

    // drivenBy is a bit mask: bit 1 makes height follow width, bit 2 makes width follow height,
    // and both set means fit inside both.
    widthDriven = ((a.getInt(R.styleable.AspectRatioImageView_drivenBy, 0) & 1) == 1);

    heightDriven = ((a.getInt(R.styleable.AspectRatioImageView_drivenBy, 0) & 2) == 2);

    targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

    // The TypedArray has to be recycled once the values are copied.
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int measuredWidth, measuredHeight;
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    int widthPadValue = getPaddingLeft() + getPaddingRight();
    int heightPadValue = getPaddingTop() + getPaddingBottom();

    // The size is taken from the spec whatever its mode, so with UNSPECIFIED it is usually 0 minus
    // padding.
    double availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        - widthPadValue;
    double availableHeight = MeasureSpec.getSize(heightMeasureSpec)
        - heightPadValue;

    // Limit the available size by the size of the target view, if a
    // target view and a ratio other than 1 are set
    if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
      View targetView = null;
      // Look through the view hierarchy to find the target view
      ViewParent parent = this.getParent();
      while (parent instanceof View) {
        targetView = (View) parent;
        if (targetView != null) {
          if (targetView.getId() == targetViewId) {
            // We found the target view
            ViewGroup.LayoutParams params = targetView.getLayoutParams();
            // Layout params without a target still end the search, but they leave the available
            // size uncapped.
            if (params != null) {
              double maxWidth = -1;
              if (params.width > 0) {
                maxWidth = params.width * widthRatio;
              } else {
                // A wrap or match value falls back to the target's last measured size, which is 0
                // before its first measure and so gives no cap.
                maxWidth = targetView.getMeasuredWidth() * widthRatio;
              }

              // Deduct the padding
              maxWidth -= widthPadValue;

              double maxHeight = -1;

              if (params.height > 0) {
                maxHeight = params.height * heightRatio;
              } else {
                maxHeight = targetView.getMeasuredHeight() * heightRatio;
              }

              // Deduct the padding
              maxHeight -= heightPadValue;

              // The cap only ever shrinks the space, and a non-positive cap is ignored. For
              // example, a target 400 wide with ratio 0.5 and 20 of padding gives a cap of 180, so
              // 580 available becomes 180.
              if (maxWidth > 0 && availableWidth > maxWidth) {
                availableWidth = maxWidth;
              }

              if (maxHeight > 0 && availableHeight > maxHeight) {
                availableHeight = maxHeight;
              }
            }
            break;
          } else {
            // Keep on looking
            parent = targetView.getParent();
          }
        } else {
          // No parent
          break;
        }
      }
    }

    Drawable d = getDrawable();

    // The target cap above has no effect without a drawable.
    if (d == null) {
      // Get out of here quickly
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    if (widthDriven && heightDriven) {
      // Fit the image into the available width and height while
      // maintaining the aspect ratio of the image
      double intrinsicWidth = d.getIntrinsicWidth();
      double intrinsicHeight = d.getIntrinsicHeight();
      // Bail out of here if the image has no size
      if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      // The smaller scale wins so both sides fit. For example, an image of 200x100 in 180x300
      // gives min(0.9, 3.0) = 0.9, which measures 180x90. Adding 0.5 before the int cast rounds to
      // the nearest pixel.
      double ratio = Math.min(Math.abs(availableWidth / intrinsicWidth),
          Math.abs(availableHeight / intrinsicHeight));

      measuredWidth = (int) (intrinsicWidth * ratio + 0.5d);
      measuredHeight = (int) (intrinsicHeight * ratio + 0.5d);

      // Recalculate width
      widthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidth
          + widthPadValue, MeasureSpec.EXACTLY);
      // Recalculate height;
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight
          + heightPadValue, MeasureSpec.EXACTLY);
    } else if (widthDriven) {
      // We will try and maintain aspect ratio such that the width
      // measureSpec is preserved
      double intrinsicWidth = d.getIntrinsicWidth();
      // Bail out of here if the image has no size
      if (intrinsicWidth <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      // The width spec is passed on unchanged. For example, 300 available with a 200x100 image
      // gives a height of 150 plus padding, forced EXACTLY.
      heightMeasureSpec = MeasureSpec.makeMeasureSpec(
          (int) (0.5d + availableWidth * d.getIntrinsicHeight()
              / intrinsicWidth)
              + heightPadValue, MeasureSpec.EXACTLY);
    } else if (heightDriven) {
      // We will try and maintain aspect ratio such that the height
      // measureSpec is preserved
      double intrinsicHeight = d.getIntrinsicHeight();
      // Bail out of here if the image has no size
      if (intrinsicHeight <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      widthMeasureSpec = MeasureSpec.makeMeasureSpec(
          (int) (0.5d + availableHeight * d.getIntrinsicWidth()
              / intrinsicHeight)
              + widthPadValue, MeasureSpec.EXACTLY);
    }

    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
