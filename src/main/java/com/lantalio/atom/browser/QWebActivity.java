/*
 * Hosts a single JavaScript-enabled WebView for a URL passed in the intent. Every navigation is
 * offered to a new QWebSchemaIntercepter, whose return value decides whether the WebView loads the
 * URL itself. Page-start events and activity results go to the QWebActivityHelper created after
 * the view. The public *4Touch methods and parseSchema handle messages from the page: sharing
 * builds a system share intent, and parseSchema turns a message into an app-scheme URI for
 * SchemeDispatcher.
 */
package com.lantalio.atom.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.Intercepter.QWebSchemaIntercepter;
import com.lantalio.atom.browser.patch.model.TouchMessageInfo;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.core.basectx.SchemeDispatcher;
import com.lantalio.tools.log.QLog;

import java.util.Map;

/**
 * Plain browser for touch pages, started with extra "url". Wap-scheme URLs the page navigates to
 * go to QWebSchemaIntercepter; its image, share and scheme messages come back here.
 */
public class QWebActivity extends QWebBaseActivity {

    public static final String EXTRA_URL = "url";
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    private WebView webView;
    private QWebActivityHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        // Without a URL the activity closes at once and webView and helper stay null, which is
        // what the later null checks cover.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A fresh intercepter is made for each navigation; returning true stops the
                // WebView from loading the URL.
                return new QWebSchemaIntercepter(QWebActivity.this).interceptUri(view, Uri.parse(url));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (helper != null) {
                    helper.onPageStarted(url);
                }
            }
        });
        setContentView(webView);
        // helper is created after setContentView and before loadUrl, so it exists when the first
        // page starts.
        helper = new QWebActivityHelper(this, webView);
        webView.loadUrl(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (helper != null) {
            helper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // helper is released before the WebView it was built with is destroyed.
        if (helper != null) {
            helper.destroy();
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    public void uploadImage4Touch(TouchMessageInfo info) {
        // Precondition: onCreate found a URL, so helper is set.
        helper.uploadImage4Touch(info);
    }

    /**
     * params {title, desc, url, type}: opens the system share chooser with the text; the WeChat
     * types (QWebConstent.SHARE_WXFRIEND / SHARE_WXTIMELINE) offer WeChat only.
     */
    public void shareInfo4Touch(TouchMessageInfo info) {
        try {
            // Anything that throws in this block, such as params that do not parse, is only logged
            // and nothing is shared.
            JSONObject params = JSONObject.parseObject(info.params);
            TouchMessageInfo.TouchShareInfo shareInfo = new TouchMessageInfo.TouchShareInfo();
            shareInfo.title = params.getString("title");
            shareInfo.desc = params.getString("desc");
            shareInfo.url = params.getString("url");
            String type = params.getString("type");

            // The text is desc and url joined by one space, or whichever one is present: desc "Hi"
            // and url "u" give "Hi u", and url alone gives "u".
            StringBuilder text = new StringBuilder();
            if (!TextUtils.isEmpty(shareInfo.desc)) {
                text.append(shareInfo.desc);
            }
            if (!TextUtils.isEmpty(shareInfo.url)) {
                text.append(text.length() > 0 ? " " : "").append(shareInfo.url);
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, shareInfo.title);
            send.putExtra(Intent.EXTRA_TEXT, text.toString());
            // For the two share types the intent is restricted to the package in WECHAT_PACKAGE;
            // any other type leaves every text-sharing app available.
            if (QWebConstent.SHARE_WXFRIEND.equals(type) || QWebConstent.SHARE_WXTIMELINE.equals(type)) {
                send.setPackage(WECHAT_PACKAGE);
            }
            // The share title is also used as the chooser's title.
            startActivity(Intent.createChooser(send, shareInfo.title));
        } catch (Exception e) {
            QLog.e(e);
        }
    }

    /**
     * Any other message becomes "&lt;app scheme&gt;://&lt;func&gt;?&lt;params' keys&gt;" for
     * SchemeDispatcher.
     */
    public void parseSchema(TouchMessageInfo info) {
        if (info == null || TextUtils.isEmpty(info.func)) {
            return;
        }
        try {
            // The message's func becomes the authority of a URI in the app's own scheme.
            Uri.Builder builder = new Uri.Builder().scheme(GlobalEnv.getInstance().getScheme())
                    .authority(info.func);
            if (!TextUtils.isEmpty(info.params)) {
                JSONObject params = JSONObject.parseObject(info.params);
                // Each params entry becomes a query parameter, using toString for values and an
                // empty string for null: func open with params {"id":5} gives <app
                // scheme>://open?id=5.
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    Object value = entry.getValue();
                    builder.appendQueryParameter(entry.getKey(), value == null ? "" : value.toString());
                }
            }
            // Invalid JSON or a failing dispatch is only logged.
            SchemeDispatcher.sendScheme(this, builder.build().toString());
        } catch (Exception e) {
            QLog.e(e);
        }
    }
}
