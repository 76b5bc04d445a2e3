/** Stand-in for the hybrid framework's offline package listener (outside code; see README). */
package com.lantalio.hy.res.Listener;

public interface QpDownloadListener {

    void onReady(String hybridId);
}
