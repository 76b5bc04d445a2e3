/*
 * Serializable holder carrying only an optional url; the fixed serialVersionUID keeps serialized
 * instances matching this class.
 */
package com.lantalio.atom.browser.model;

import java.io.Serializable;

/**
 * Present under TAG in a page's params when the page is shown the QWeb way (browser title bar,
 * QWebPatch). url, when set, is loaded instead of the page's url.
 */
public class QWebInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String TAG = "qwebinfo";

    public String url;
}
