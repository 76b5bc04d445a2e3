/*
 * Ties a page's delayed load to its hybrid package download. A listener registered with
 * QpDownloadManager posts view.loadUrl on the given handler once the package is ready. onPageExit
 * cancels that post by using the interned url as the message token.
 */
package com.lantalio.atom.browser.core.util;

import android.os.Handler;
import android.os.SystemClock;

import com.lantalio.atom.browser.view.HyView;
import com.lantalio.hy.res.Listener.QpDownloadListener;
import com.lantalio.hy.res.Listener.QpDownloadManager;
import com.lantalio.hy.util.URLHelper;

/**
 * Loads a page opened by openPage once its hybrid package is ready, after its open animation.
 */
public class PageNavigator {

    /**
     * Registers for the package of the url's hybrid id; when it is ready the view's loadUrl is
     * posted on handler, duration ms later, once. Returns the registration id.
     */
    public static String registerDownloadListener(final String url, final Handler handler, final HyView view,
                                                  final int duration) {
        String hybridId = URLHelper.getHybridId(url);
        return QpDownloadManager.getInstance().registerQpDownloadListener(hybridId, new QpDownloadListener() {
            private boolean posted = false;

            @Override
            public synchronized void onReady(String hybridId) {
                // onReady may be called more than once; the posted flag and the synchronized
                // method let only the first call post.
                if (posted) {
                    return;
                }
                posted = true;
                // The url is the token onPageExit removes by; equal urls share one interned token.
                handler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        view.loadUrl();
                    }
                }, url.intern(), SystemClock.uptimeMillis() + duration);
            }
        });
    }

    /** Drops a load still pending for the page of url. */
    public static void onPageExit(Handler handler, String url) {
        if (url != null) {
            // Removes by the same interned string, so pending loads for any page with an equal url
            // are dropped together.
            handler.removeCallbacksAndMessages(url.intern());
        }
    }
}
