/** Stand-in for the hybrid framework's path helper (outside code; see README). */
package com.lantalio.hy.util;

import android.content.Context;

import com.lantalio.core.basectx.application.QApplication;

import java.io.File;

public class PathTool {

    private static final PathTool INSTANCE = new PathTool();

    public static PathTool getInstance() {
        return INSTANCE;
    }

    /**
     * The app's external files dir (its internal files dir when there is no external storage).
     */
    public String getExternalPath() {
        Context context = QApplication.getContext();
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }
}
