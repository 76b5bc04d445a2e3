/*
 * Common interface of the title bar variants: a host adds getTitleView, sets a listener and pushes
 * navigation JSON through refresh.
 */
package com.lantalio.atom.browser.view.title;

import android.view.View;

import com.alibaba.fastjson.JSONObject;

/**
 * A hybrid page's title bar.
 */
public interface ITitleView {
    /** The bar's view, or null when the page has no bar. */
    View getTitleView();

    void setTitleListener(ITitleListener listener);

    /** Applies a navigation JSON (left, title, right, colours) to the bar. */
    void refresh(JSONObject navigation);
}
