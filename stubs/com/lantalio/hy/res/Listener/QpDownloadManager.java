/** Stand-in for the hybrid framework's offline package manager (outside code; see README). */
package com.lantalio.hy.res.Listener;

/**
 * The stand-in has no offline packages: every package counts as ready, so a listener hears
 * onReady at once and nothing stays registered.
 */
public class QpDownloadManager {

    private static final QpDownloadManager INSTANCE = new QpDownloadManager();

    private int lastId;

    public static QpDownloadManager getInstance() {
        return INSTANCE;
    }

    public String registerQpDownloadListener(String hybridId, QpDownloadListener listener) {
        String id;
        synchronized (this) {
            id = String.valueOf(++lastId);
        }
        listener.onReady(hybridId);
        return id;
    }

    /**
     * Nothing is pending in the stand-in; any id (null too) is accepted.
     */
    public void unRegisterQpDownloadListener(String id) {
    }
}
