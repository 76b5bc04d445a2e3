/*
 * Hooks a HyView to its QWebBaseActivity host. The constructor registers a URL filter and wires
 * the title's back button, and the activity then forwards its lifecycle calls here. Links whose
 * scheme equals the environment's wap scheme go to QWebSchemaIntercepter, and every other URL goes
 * on to normal loading. onDestroy takes the filter off again, and a finished login request reloads
 * the page.
 */
package com.lantalio.atom.browser.patch;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.lantalio.atom.browser.Intercepter.QWebSchemaIntercepter;
import com.lantalio.atom.browser.QWebBaseActivity;
import com.lantalio.atom.browser.R;
import com.lantalio.atom.browser.model.QWebInfo;
import com.lantalio.atom.browser.view.HyView;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.util.QunarWebResourceResponse;

/**
 * Runs a hybrid page the QWeb way: loads the QWebInfo url, owns the web view's back, lifecycle
 * and login result, and sends wap-scheme URLs to QWebSchemaIntercepter.
 */
public class QWebPatch {
    /** Request code of the login started by the publicApi toLogin call. */
    public static final int REQUEST_CODE_LOGIN = 1;

    private final HyView hyView;
    private final QWebInfo qWebInfo;
    private final IFilter schemaFilter = new IFilter() {
        @Override
        public boolean shouldOverrideUrlLoading(View webView, String url) {
            Uri uri = Uri.parse(url);
            // Any other scheme returns false, so this filter leaves the URL to the rest of the
            // filter chain and the web view.
            if (!GlobalEnv.getInstance().getSchemeWap().equals(uri.getScheme())) {
                return false;
            }
            // A new intercepter is built for each matching URL. The host context must be a
            // QWebBaseActivity, or the cast throws ClassCastException.
            return new QWebSchemaIntercepter((QWebBaseActivity) hyView.getContext()).interceptUri((WebView) webView, uri);
        }

        @Override
        public QunarWebResourceResponse shouldInterceptRequest(View webView, String url, String filterName) {
            // Null means this filter never replaces a resource.
            return null;
        }
    };

    public QWebPatch(HyView hyView, QWebInfo qWebInfo) {
        this.hyView = hyView;
        this.qWebInfo = qWebInfo;
        hyView.addFilter(schemaFilter);
        // The browser title HyView inflated for this page: its back button goes back like the back key.
        hyView.findViewById(R.id.browser_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((QWebBaseActivity) hyView.getContext()).onBackPressed();
            }
        });
    }

    private HyPRWebView webView() {
        return hyView.getHyPRWebView();
    }

    public void doOpenUrl() {
        // An empty QWebInfo url falls back to the url HyView already holds.
        webView().loadUrl(TextUtils.isEmpty(qWebInfo.url) ? hyView.getUrl() : qWebInfo.url);
    }

    public boolean canGoBack() {
        return webView().canGoBack();
    }

    public void onResume() {
        webView().onResume();
    }

    public void onPause() {
        webView().onPause();
    }

    public void onDestroy() {
        hyView.removeFilter(schemaFilter);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_LOGIN) {
            // resultCode is not checked, so the page reloads after any return from the login
            // request, whether the login was cancelled or not.
            webView().reload();
        }
    }
}
