/*
 * An ImageView that tints its image with a color state list taken from a tint attribute, using a
 * color filter set to the color for the current drawable state. The list is resolved once during
 * construction, and the tint is reapplied whenever the drawable state changes if the list varies
 * by state.
 */
package com.music.sonukakkarsongs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    /**
     * SRC_IN keeps the image's alpha shape and replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        loadAttributes(context, attrs, defaultStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // Picks the color matching the current drawable state, or TRANSPARENT if no state
            // matches.
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (context != null) {
            // If a resource is not found, the exception is swallowed and tintList keeps its prior
            // value, null at construction, so no tint is applied.
            try {
                TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                int tintResId = attributes.getResourceId(R.styleable.TintableImageView_tint, 0);

                // A resource reference is resolved through AppCompatResources so color-state-list
                // resources load across API levels. Otherwise the attribute is read directly as a
                // color or list.
                if (tintResId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, tintResId);
                } else {
                    tintList = attributes.getColorStateList(R.styleable.TintableImageView_tint);
                }

                attributes.recycle();

                applyTint();
            } catch (Resources.NotFoundException ex) {}
        }
    }

    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A stateless list was already applied in loadAttributes, so only stateful lists need the
        // tint reapplied.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
