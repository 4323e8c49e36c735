package com.music.sonukakkarsongs;

/**
 * The attribute sets the custom views read from their layout attributes (see attrs.xml).
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class Styleable {
        /**
         * Index 0: panelDuration, the fade duration in milliseconds.
         */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        /**
         * Index 0: tint, a colour or colour state list.
         */
        static final int[] TintableImageView = R.styleable.TintableImageView;

        private Styleable() {
        }
    }
}
