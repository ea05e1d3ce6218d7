package com.galladex.umahkhoir;

/**
 * The app's styleable attribute arrays.
 */
public final class AppStyleables {

    private AppStyleables() {
    }

    public static final class Styleable {

        /**
         * adjust, heightRatio, parentId and widthRatio, at indices 0 to 3.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
