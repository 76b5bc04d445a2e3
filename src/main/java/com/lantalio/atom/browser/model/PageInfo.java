/*
 * Serializable value object for one page; all fields are public, nullable strings set by whoever
 * opens the page.
 */
package com.lantalio.atom.browser.model;

import java.io.Serializable;

/**
 * One page of a hybrid window: the JSON params it was opened with, its url, the hybrid id taken
 * from the url, and its name (used by back-to-name navigation).
 */
public class PageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String params;
    public String url;
    public String hybridId;
    public String name;
}
