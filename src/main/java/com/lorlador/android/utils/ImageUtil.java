/*
 * Converts density-independent pixels to physical pixels with the display metrics of the given
 * resources, e.g. 16 dip at density 2.0 gives 32.0.
 */
package com.lorlador.android.utils;

import android.content.res.Resources;
import android.util.TypedValue;

public class ImageUtil {
    public static float dipToPixel(Resources res, int dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                res.getDisplayMetrics());
    }

    public static float dipToPixel(Resources res, float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                res.getDisplayMetrics());
    }
}
