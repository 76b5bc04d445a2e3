/*
 * Intercepts navigation and resource loads for a HyView's web view. shouldOverrideUrlLoading hands
 * some URLs to the system or the app and reports them handled: map links, back-to-app links, the
 * weixin scheme, and the publicApi host under the app's wap scheme. shouldInterceptRequest serves
 * local files for URLs that carry a marker prefix, opening them through readLocalImage. Returning
 * false or null lets the web view load normally.
 */
package com.lantalio.atom.browser.view;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.lantalio.atom.browser.common.utils.PublicApiHandler;
import com.lantalio.atom.browser.patch.plugin.photo.utils.HyMimeTypeUtils;
import com.lantalio.atom.browser.utils.QWebUtil;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.core.basectx.SchemeDispatcher;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.util.LogTool;
import com.lantalio.hy.util.QunarWebResourceResponse;
import com.lantalio.tools.log.QLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;

/**
 * Registered by HyView.init. It keeps its owner so it can read the marker prefix from the owner's
 * web view data.
 */
class HyFilter implements IFilter {
    final HyView hyView;

    HyFilter(HyView hyView) {
        this.hyView = hyView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(View webView, String url) {
        try {
            Uri uri = Uri.parse(url);
            // The branches are checked in order. The first match consumes the URL and returns
            // true, so the web view does not load it.
            if (url.indexOf("ditu.google") > 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                webView.getContext().startActivity(intent);
                return true;
            } else if ("true".equalsIgnoreCase(uri.getQueryParameter("hybrid_back_to_origin"))) {
                // 跳回app
                SchemeDispatcher.sendScheme(webView.getContext(), url, true);
                return true;
            } else if ("weixin".equals(uri.getScheme())) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                webView.getContext().startActivity(intent);
                return true;
            } else if (GlobalEnv.getInstance().getSchemeWap()
                    .equals(uri.getScheme())
                    && "publicApi".equalsIgnoreCase(uri.getHost())) {
                new PublicApiHandler(uri);
                return true;
            }
        } catch (Exception e) {
            // Any failure, for example no activity able to handle the intent, lands here and falls
            // through to false, so the web view loads the URL itself.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public QunarWebResourceResponse shouldInterceptRequest(View webView, String url, String filterName) {
        // The marker is read from the web view's data on every request. When it is unset (null),
        // the default prefix is used.
        String startStr = hyView.webView.getHyIWebViewV3().getData("hy_img_identifier:");
        if (startStr == null)
            startStr = "hylocalresource:";
        if (url != null && url.contains(startStr)) {
            int startIndex = url.indexOf(startStr);
            // Everything after the first occurrence of the marker is taken as the path. For
            // example, with the default prefix, a URL ending in hylocalresource:%2Fsdcard%2Fa.png
            // yields %2Fsdcard%2Fa.png, which readLocalImage decodes to /sdcard/a.png.
            String filepath = url.substring(startIndex + startStr.length());
            InputStream inputstream = readLocalImage(filepath);
            if (inputstream != null) {
                // The MIME type is derived from the whole URL, not from the path. The stream is
                // passed into the response and is not closed here.
                return new QunarWebResourceResponse(HyMimeTypeUtils.obtainMimeType(url), "utf-8", inputstream);
            }
        }
        // Returning null means no interception, so the web view fetches the URL normally.
        return null;
    }

    private InputStream readLocalImage(String filepath) {
        InputStream is = null;
        try {
            filepath = URLDecoder.decode(filepath, "UTF-8");
            LogTool.i("TEST", "File path = " + filepath);
            File file = new File(filepath);
            // Only paths that QWebUtil accepts are opened. For any other path, is stays null, and
            // the request is not intercepted.
            if (QWebUtil.isSharedImagePath(filepath)) {
                is = new FileInputStream(file);
            }
        } catch (Exception e) {
            // A bad encoding or a missing file ends here, and the method returns null.
            e.printStackTrace();
            QLog.e(e);
        }
        return is;
    }
}
