/*
 * Reads system-wide display metrics; dpToPx rounds to the nearest pixel, so 10 dp at density 2.625
 * gives 26.
 */
package com.pelbevia.gifer.util;

import android.content.res.Resources;

public class DensityUtil {

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
