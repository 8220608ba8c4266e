package com.telnono.free.muslimdailypro;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose image is tinted with a color that can follow the view's drawable state.
 */
public class TintableImageView extends ImageView {

    // Color of the icon, supporting different ColorStateList colors
    // for different view states.
    private ColorStateList tintList;

    /**
     * SRC_IN keeps the drawable's alpha and replaces its colors with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A defStyle of 0 means no theme style supplies defaults.
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTint(context, attrs, defStyle);
    }

    /**
     * Tint the icon with the color for the current drawable state.
     */
    private void applyTint() {
        if (tintList != null) {
            // Color 0 (fully transparent) is the fallback when no state matches. Under SRC_IN this
            // makes the image invisible.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    /**
     * Reads the tint from the view's custom attributes.
     * @param context       To access styled attributes.
     * @param attrs         Attribute set describing xml.
     * @param defStyleAttr  Reference to an attribute in the theme which contains a reference to a style resource
     *                      that supplies default values for the view.
     */
    private void initTint(Context context, AttributeSet attrs, int defStyleAttr) {
        // Without a context no tint is read, and the image draws untinted.
        if (context == null) {
            return;
        }
        TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
        // If a referenced resource is not found, the tint stays null and the image stays untinted.
        try {
            // The attribute may reference a color resource, or simply hold the hexadecimal color.
            int resourceId = typedArray.getResourceId(R.styleable.TintableImageView_tintColor, 0);
            // A resource reference is resolved through AppCompat. A literal color is read straight
            // from the attribute.
            tintList = resourceId != 0 ? AppCompatResources.getColorStateList(context, resourceId) : typedArray.getColorStateList(R.styleable.TintableImageView_tintColor);

            applyTint();
        }
        catch (Resources.NotFoundException e) { /* Fail silently. */ }
        finally {
            typedArray.recycle();
        }
    }

    /**
     * Set tint of this ImageView.
     * @param tint  ColorStateList that gives the color depending on the state of the view.
     * @param mode  Tint mode.
     */
    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        this.tintList = tint;
        this.tintMode = mode;

        if (tintList != null) {
            int color = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        }
        else {
            // A null tint removes any filter set earlier.
            super.clearColorFilter();
        }
    }

    /**
     * Called when the drawable state changes so that it can update its color.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only a stateful list changes color with state. A single color was already applied when
        // it was set.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
