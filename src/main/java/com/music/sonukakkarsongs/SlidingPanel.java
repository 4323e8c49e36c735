/*
 * A LinearLayout panel that reads its animation duration from layout attributes and loads a fade
 * animation when it is built. Its animation listener hides the view with GONE once an animation it
 * observes ends. A nested saved-state class carries one int through a Parcel, writing it after the
 * superclass state and reading it back in the same order.
 */
package com.music.sonukakkarsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Overwritten in the constructor with the value of the panelDuration layout attribute.
     */
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        // GONE rather than INVISIBLE, so the panel also stops taking layout space once the
        // animation finishes.
        @Override public final void onAnimationEnd(Animation animation) { setVisibility(View.GONE); }

        @Override public final void onAnimationRepeat(Animation animation) { }

        @Override public final void onAnimationStart(Animation animation) { }

    };

    public SlidingPanel(Context context, AttributeSet set) {
        super(context, set);

        TypedArray attrs = context.obtainStyledAttributes(set, R.styleable.SlidingPanel, 0, 0);
        // A missing attribute falls back to the same 300 as the field default.
        duration = attrs.getInt(R.styleable.SlidingPanel_panelDuration, 300);
        // The typed array must be recycled once its values are read.
        attrs.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends View.BaseSavedState {
        int savedValue;

        /**
         * Fields are read in the order writeToParcel writes them: superclass state first, then
         * savedValue.
         */
        private SavedState(Parcel parcel) {
            super(parcel);
            savedValue = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(savedValue);
        }

        /**
         * The Parcelable mechanism finds this static CREATOR field by name to rebuild SavedState
         * instances.
         */
        public static final Parcelable.Creator<SlidingPanel.SavedState> CREATOR =
                new Parcelable.Creator<SlidingPanel.SavedState>() {
                    public SlidingPanel.SavedState createFromParcel(Parcel parcel) {
                        return new SlidingPanel.SavedState(parcel);
                    }

                    public SlidingPanel.SavedState[] newArray(int size) {
                        return new SlidingPanel.SavedState[size];
                    }
                };
    }
}
