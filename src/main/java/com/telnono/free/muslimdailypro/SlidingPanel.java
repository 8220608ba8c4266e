package com.telnono.free.muslimdailypro;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * A panel that slides up from and down to the bottom of its container. The animation duration is read
 * from the animationDuration attribute (defaults to 300 milliseconds).
 */
public class SlidingPanel extends LinearLayout {

    /**
     * Milliseconds. The constructor replaces this with the animationDuration attribute when set, so
     * 300 applies only when it is absent.
     */
    private int animationDuration = 300;
    private boolean expanded = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Get the custom attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, animationDuration);
        // The typed array is returned to the pool here and must not be read after this.
        a.recycle();

        // Load the fading animation for when the panel hides.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Collapses or expands the view.
     * @param expanded  Collapse if false, expand if true.
     * @param animated  Uses animations if true.
     */
    public final void setExpandedAnimated(boolean expanded, boolean animated) {
        // If not changing state, do nothing.
        if (expanded == this.expanded) {
            // When the state is unchanged, layout params, visibility and animations are left
            // alone, so repeated calls do nothing.
            return;
        }

        // Whether the view is currently visible on screen.
        boolean viewRendered = this.getLocalVisibleRect(new Rect());

        TranslateAnimation animationVertical = null;
        // The set shares its interpolator with its children, so the accelerate curve set below
        // drives both the fade and the slide.
        AnimationSet animation = new AnimationSet(true);

        // The new state is recorded before any animation runs, so a call made mid-animation is
        // compared against the target state.
        this.expanded = expanded;
        if (this.expanded) {
            // Align the panel to the bottom of its RelativeLayout parent.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // This replaces any existing layout params, so the panel is always pinned to the
            // bottom of a RelativeLayout parent.
            this.setLayoutParams(params);
            this.setVisibility(View.VISIBLE);

            // getHeight() is 0 before the first layout, so a panel that has never been laid out
            // slides across no distance.
            if (animated) {
                // Vertically animate from the height of the view (off-screen) to y=0.
                animationVertical = new TranslateAnimation(0, 0, getHeight(), 0);
            }
        }
        // Hide and animate the View down.
        else {
            // If the view is currently visible, animate it out first.
            if (animated && viewRendered) {
                // The panel slides down by its own height. For example, a 120px panel ends 120px
                // lower, just past its resting edge.
                animationVertical = new TranslateAnimation(0, 0, 0, getHeight());
                // The view is only hidden when the slide ends. Hiding it earlier would cut the
                // animation off.
                animationVertical.setAnimationListener(hideAnimationListener);
                animation.addAnimation(fadeAnimation);
            }
            // Otherwise hide it right away without animating.
            else {
                // No end callback fires on this path, so GONE must be set directly.
                this.setVisibility(GONE);
            }
        }

        // Run the collected animations.
        if (animated && animationVertical != null) {
            animation.addAnimation(animationVertical);
            // The set passes this duration to both the fade and the slide.
            animation.setDuration(animationDuration);
            animation.setInterpolator(new AccelerateInterpolator(1.0f));
            this.startAnimation(animation);
        }
    }

    /**
     * Hides the panel (GONE) when the hide animation ends.
     */
    Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation a) {}

        @Override
        public final void onAnimationRepeat(Animation a) {}

        @Override
        public final void onAnimationEnd(Animation a) {
            // GONE also gives up the panel's layout space, unlike INVISIBLE.
            SlidingPanel.this.setVisibility(GONE);
        }
    };

    /**
     * Saved state holding a single int value.
     */
    static class SavedState extends BaseSavedState {
        int savedValue;

        private SavedState(Parcel in) {
            super(in);
            // The superclass state is read first, then the int. This must match the write order in
            // writeToParcel.
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        /**
         * Parcelable needs this to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
