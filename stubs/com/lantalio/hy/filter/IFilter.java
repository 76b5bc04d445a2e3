/** Stand-in for the hybrid framework's URL filter (outside code; see README). */
package com.lantalio.hy.filter;

import android.view.View;

import com.lantalio.hy.util.QunarWebResourceResponse;

/**
 * Asked by HyPRWebView's WebViewClient, in the order the filters were added.
 */
public interface IFilter {

    /**
     * @return true when the filter handled the url and the web view must not load it
     */
    boolean shouldOverrideUrlLoading(View webView, String url);

    /**
     * @return the response to serve for url, or null to let the next filter (or the network) answer
     */
    QunarWebResourceResponse shouldInterceptRequest(View webView, String url, String filterName);
}
