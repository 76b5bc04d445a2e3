/*
 * Keeps the orientation tag read from one image file and turns it into a rotation angle for the
 * caller.
 */
package com.lantalio.atom.browser.patch.plugin.photo.utils;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Reads the EXIF orientation of a photo: createInFile, then readExifData, then getOrientation.
 */
public class ExifHelper {

    private ExifInterface inFile;
    private int orientation = ExifInterface.ORIENTATION_NORMAL;

    public void createInFile(String filePath) throws IOException {
        // Must run before readExifData, which would otherwise dereference a null inFile. An
        // unreadable path throws IOException here.
        inFile = new ExifInterface(filePath);
    }

    public void readExifData() {
        // A file without the tag counts as normal, so getOrientation then gives 0.
        orientation = inFile.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
    }

    /**
     * The clockwise rotation the photo needs, in degrees: 0, 90, 180 or 270.
     */
    public int getOrientation() {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                // Mirrored orientations, such as the flip and transpose values, also end here and
                // give 0.
                return 0;
        }
    }

    /**
     * After the pixels were rotated: the orientation read is normal again (the file is left as it
     * is).
     */
    public void resetOrientation() {
        orientation = ExifInterface.ORIENTATION_NORMAL;
    }
}
