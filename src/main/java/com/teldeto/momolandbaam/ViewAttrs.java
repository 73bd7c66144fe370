/*
 * Keeps the generated styleable array under one name, so the custom view reads its attribute
 * indexes through this class.
 */
package com.teldeto.momolandbaam;

/** The styleable attribute arrays of the project's own views. */
final class ViewAttrs {
    static final class Styleable {
        /** adjust, heightRatio, referenceView, widthRatio: the indexes AspectRatioImageView reads. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
