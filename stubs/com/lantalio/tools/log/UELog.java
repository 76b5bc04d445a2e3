/** Stand-in for the host app's user-behaviour logger (outside code; see README). */
package com.lantalio.tools.log;

import android.content.Context;

public class UELog {
    public UELog(Context context) {
    }
}
