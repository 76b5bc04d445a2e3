/** Stand-in for the host app's view helper (outside code; see README). */
package com.lantalio.tools;

import android.view.View;

public class ViewUtils {

    public static int generateViewId() {
        return View.generateViewId();
    }
}
