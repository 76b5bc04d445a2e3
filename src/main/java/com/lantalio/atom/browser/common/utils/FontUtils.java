/*
 * Caches Typeface objects by asset path in a static map guarded by the class lock, so each font
 * asset is read at most once per process when loading succeeds.
 */
package com.lantalio.atom.browser.common.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.lantalio.tools.log.QLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from the assets, loaded once per path.
 */
public class FontUtils {
    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    /** Returns null when the asset cannot be read. */
    public static synchronized Typeface getTypeface(Context context, String assetPath) {
        Typeface typeface = cache.get(assetPath);
        if (typeface == null) {
            try {
                // On failure nothing is cached, so a bad path is retried and logged again on every
                // call.
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                cache.put(assetPath, typeface);
            } catch (Exception e) {
                QLog.e(e);
            }
        }
        return typeface;
    }
}
