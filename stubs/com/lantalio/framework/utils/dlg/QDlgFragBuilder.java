/** Stand-in for the host framework's dialog builder (outside code; see README). */
package com.lantalio.framework.utils.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

import com.lantalio.framework.view.AlertDialog;

public class QDlgFragBuilder {

    /** A two-button alert; the caller shows it. */
    public static Dialog newInstance(Context context, String title, String message,
                                     String negativeText, OnClickListener negativeListener,
                                     String positiveText, OnClickListener positiveListener) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setNegativeButton(negativeText, negativeListener)
                .setPositiveButton(positiveText, positiveListener).create();
    }
}
