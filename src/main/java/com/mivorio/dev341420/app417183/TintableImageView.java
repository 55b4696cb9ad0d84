package com.mivorio.dev341420.app417183;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose color filter follows a ColorStateList, re-picked from the current drawable
 * state.
 */
public class TintableImageView extends ImageView {

    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTint(context, attrs, defStyle);
    }

    private void updateTint() {
        if (tintList != null) {
            // Color 0 is used when no state in the list matches.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void initTint(Context context, AttributeSet attrs, int defStyle) {
        if (context != null) {
            // On NotFoundException the tint list is left unset, so no filter is applied.
            try {           // it will crash if not found
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                int tintId = a.getResourceId(R.styleable.TintableImageView_tint, 0);                     // get the id of the XML color selector, or 0
                // load a color state list XML file, or get the ColorStateList of an inline set color
                tintList = tintId != 0 ? AppCompatResources.getColorStateList(context, tintId) : a.getColorStateList(R.styleable.TintableImageView_tint);
                // Recycled before updateTint, which no longer needs the array.
                a.recycle();
                updateTint();
            } catch (Resources.NotFoundException ignore) {
                // do nothing
            }
        }
    }

    // set the tint list and mode; a null list clears the color filter
    public final void setTintList(ColorStateList list, PorterDuff.Mode mode) {
        tintList = list;
        tintMode = mode;
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            // Forces a redraw so the new filter shows at once.
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // state changed, ensure right color is being shown
        if (tintList != null && tintList.isStateful()) {
            updateTint();
        }
    }
}
