/** Stand-in for the hybrid framework's web view state listener (outside code; see README). */
package com.lantalio.hy.hywebview;

public interface HyWebViewStateChangedListener {

    void onLoading();

    void onLoadingFinish(String url);

    void onLoadingError(int code, String words, String failingUrl);

    void onLoadingTimeout(String failopenUrl);
}
