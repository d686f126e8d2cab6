/*
 * Reads the pixel width from the context's current display metrics.
 */
package com.tormetor.videotomp3.util;

import android.content.Context;

public class DisplayUtils {

    // the display's width in pixels
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
