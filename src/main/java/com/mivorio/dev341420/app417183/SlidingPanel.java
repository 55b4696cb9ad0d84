/*
 * A LinearLayout panel that, when built, reads an animation duration from its XML attributes,
 * falling back to 300 when the attribute is missing, and loads a fade animation from resources. A
 * listener field hides the panel once any animation it is attached to ends. A nested saved-state
 * type carries one visibility int through a Parcel after the superclass state.
 */
package com.mivorio.dev341420.app417183;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A LinearLayout panel with a configurable animation duration and a fade animation.
 */
public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean showing = false;
    private Animation fadeAnimation = null;

    // constructor
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both default style arguments are 0, so only the XML attributes and the theme supply
        // values.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        // The TypedArray is pooled, so recycle comes after the duration has been read and before
        // it leaves scope.
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    // Animation finished, hide
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation animation) {
        }

        public final void onAnimationEnd(Animation animation) {
            // GONE also removes the panel from layout, so siblings take back its space, which
            // INVISIBLE would not do.
            setVisibility(GONE);
        }

        public final void onAnimationRepeat(Animation animation) {
        }
    };

    // small class to save the visibility
    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // The read order must mirror writeToParcel: superclass state first, then the
            // visibility int.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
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
