/** Stand-in for the host framework's alert dialog (outside code; see README). */
package com.lantalio.framework.view;

import android.content.Context;

public class AlertDialog {

    private AlertDialog() {
    }

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
