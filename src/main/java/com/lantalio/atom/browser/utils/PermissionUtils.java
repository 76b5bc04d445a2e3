/*
 * Checks, without asking the user, whether a runtime permission is already granted.
 */
package com.lantalio.atom.browser.utils;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.lantalio.core.basectx.application.QApplication;

/**
 * Runtime permission check.
 */
public class PermissionUtils {

    /**
     * True when the application holds permission.
     */
    public static boolean hasPermission(String permission) {
        // Uses the application context from QApplication, so no activity is needed.
        return ContextCompat.checkSelfPermission(QApplication.getContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }
}
