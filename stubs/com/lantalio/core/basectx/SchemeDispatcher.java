/** Stand-in for the host app's scheme dispatcher (outside code; see README). */
package com.lantalio.core.basectx;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lantalio.tools.log.QLog;

/**
 * Sends a scheme URL as an ACTION_VIEW intent; the app that handles it decides what happens.
 */
public class SchemeDispatcher {

    public static void sendScheme(Context context, String url) {
        sendScheme(context, url, false);
    }

    public static void sendScheme(Context context, String url, boolean newTask) {
        start(context, newIntent(context, url, null, newTask));
    }

    public static void sendScheme(Context context, String url, Bundle extras) {
        start(context, newIntent(context, url, extras, false));
    }

    public static void sendSchemeForResult(Activity activity, String url, int requestCode) {
        try {
            activity.startActivityForResult(newIntent(activity, url, null, false), requestCode);
        } catch (ActivityNotFoundException e) {
            QLog.e(e);
        }
    }

    private static Intent newIntent(Context context, String url, Bundle extras, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (newTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private static void start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            QLog.e(e);
        }
    }
}
