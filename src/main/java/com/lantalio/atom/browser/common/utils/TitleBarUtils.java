package com.lantalio.atom.browser.common.utils;

import android.content.Context;

/**
 * Converts the fixed 48 dp title bar height to pixels.
 */
public class TitleBarUtils {
    private static final int HEIGHT_DP = 48;

    /** Height of the title bar in pixels. */
    public static int getHeight(Context context) {
        // Adding 0.5 before truncating rounds to nearest: density 2.75 gives 132.5, which
        // truncates to 132 px.
        return (int) (HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
