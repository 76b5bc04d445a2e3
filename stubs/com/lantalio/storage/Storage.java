/** Stand-in for the host app's storage helper (outside code; see README). */
package com.lantalio.storage;

import android.content.Context;

import java.io.File;

public class Storage {

    /** The app's private file directory, created when missing. */
    public static File getFileDir(Context context) {
        File dir = context.getFilesDir();
        dir.mkdirs();
        return dir;
    }
}
