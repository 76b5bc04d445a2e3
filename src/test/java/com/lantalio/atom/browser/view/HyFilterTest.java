/*
 * Checks the WebViewClient on HyWebBaseActivity's page: which URLs it hands to another activity as
 * ACTION_VIEW intents instead of loading, and which hylocalresource: requests it serves from disk.
 * The test starts the activity with a page URL, takes the HyPRWebView and its client, and calls
 * shouldOverrideUrlLoading and shouldInterceptRequest directly. A chooseImage call with resType
 * remote then changes how local images are served.
 */
package com.lantalio.atom.browser.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.lantalio.atom.browser.HyWebBaseActivity;
import com.lantalio.atom.browser.Page;
import com.lantalio.atom.browser.R;
import com.lantalio.hy.hywebview.HyPRWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HyFilterTest {

    @Test
    public void routesLinksAndServesLocalFiles() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), HyWebBaseActivity.class)
                .putExtra("params", "{'url':'http://h.example/f'}");
        HyWebBaseActivity act = Robolectric.buildActivity(HyWebBaseActivity.class, start).setup().get();
        HyPRWebView wv = ((HyView) ((ViewGroup) act.findViewById(R.id.atom_browser_layout)).getChildAt(0)).getHyPRWebView();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // Each of these is overridden and sent as ACTION_VIEW with the same data string, except
        // that the demoaphonewap: scheme is rewritten to demoaphone:.
        String[] urls = {"http://ditu.google.cn/maps?q=1", "weixin://dl/chat",
                "http://h.example/x?hybrid_back_to_origin=true", "demoaphonewap://publicApi/closeme?a=1"};
        for (String url : urls) {
            assertTrue(url, client.shouldOverrideUrlLoading(wv, url));
            Intent sent = app.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, sent.getAction());
            assertEquals(url.replace("demoaphonewap:", "demoaphone:"), sent.getDataString());
        }
        // An ordinary link on the page's host is left to the WebView and starts nothing.
        assertFalse(client.shouldOverrideUrlLoading(wv, "http://h.example/next"));
        assertNull(app.getNextStartedActivity());

        File file = File.createTempFile("img", ".png", Environment.getExternalStorageDirectory());
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // A file on external storage is served with its bytes and a MIME type from its .png
        // extension.
        WebResourceResponse r = client.shouldInterceptRequest(wv, "hylocalresource:" + file.getPath());
        assertEquals("image/png", r.getMimeType());
        assertArrayEquals(new byte[]{1, 2, 3}, r.getData().readAllBytes());
        // A missing file and a file under the app's own files directory both get null, leaving the
        // request to the WebView.
        assertNull(client.shouldInterceptRequest(wv, "hylocalresource:" + file.getPath() + ".gone"));
        File own = new File(act.getFilesDir(), "own.png");
        Files.write(own.toPath(), new byte[]{1});
        assertNull(client.shouldInterceptRequest(wv, "hylocalresource:" + own.getPath()));

        Page.post(wv, "handlerName", "chooseImage", "callbackId", "c1", "data", JSON.parseObject("{'resType':'remote'}"));
        assertNotNull(client.shouldInterceptRequest(wv, "http://imghy" + file.getPath()));
        assertNull(client.shouldInterceptRequest(wv, "hylocalresource:" + file.getPath()));
    }
}
