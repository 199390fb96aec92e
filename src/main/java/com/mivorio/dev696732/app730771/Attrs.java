package com.mivorio.dev696732.app730771;

/**
 * Styleable attribute sets of the project's own views, as aapt declares them in R.
 */
final class Attrs {
    private Attrs() {
    }

    static final class Styleable {
        /** Indices: 0 adjust flags, 1 height ratio, 2 target view id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
