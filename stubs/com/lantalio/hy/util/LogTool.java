/** Stand-in for the hybrid framework's log helper (outside code; see README). */
package com.lantalio.hy.util;

import android.util.Log;

public class LogTool {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
