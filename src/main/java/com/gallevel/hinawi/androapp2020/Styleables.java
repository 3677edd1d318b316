package com.gallevel.hinawi.androapp2020;

/**
 * Attribute sets of the app's own views.
 */
public final class Styleables
{
    private Styleables()
    {
    }

    public static final class AttrStyleable
    {
        private AttrStyleable()
        {
        }

        /**
         * AspectRatioImageView's attributes in the order its constructor reads them: 0 driven
         * dimensions, 1 height ratio, 2 reference view id, 3 width ratio.
         */
        public static final int[] AspectRatioImageView = {
                R.attr.drivenDimensions, R.attr.heightRatio, R.attr.referenceViewId, R.attr.widthRatio };
    }
}
