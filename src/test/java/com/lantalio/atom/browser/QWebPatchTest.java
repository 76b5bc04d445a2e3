/*
 * Checks that a HyWebBaseActivity page whose params carry a QWebInfo.TAG object behaves like the
 * touch container: it shows a title bar, loads the nested url in place of the outer one and
 * answers publicApi calls. The single test then walks login, back navigation and pausing through
 * the same WebView, so each step depends on the state the previous one left.
 */
package com.lantalio.atom.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.model.QWebInfo;
import com.lantalio.atom.browser.view.HyView;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.hy.hywebview.HyPRWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** A hybrid page whose params hold QWebInfo.TAG runs through QWebPatch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class QWebPatchTest {

    @Test
    public void qwebPageRunsThroughQWebPatch() {
        GlobalEnv.getInstance().put(GlobalEnv.KEY_UID, "u7");
        JSONObject params = new JSONObject().fluentPut("url", "http://touch.example/hy.html").fluentPut("name", "q")
                .fluentPut(QWebInfo.TAG, new JSONObject().fluentPut("url", "http://touch.example/qweb.html"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HyWebBaseActivity.class)
                .putExtra("params", params.toJSONString());
        ActivityController<HyWebBaseActivity> controller = Robolectric.buildActivity(HyWebBaseActivity.class, intent)
                .setup();
        HyWebBaseActivity act = controller.get();
        Page.idleFor(1000);
        HyView page = (HyView) ((ViewGroup) act.findViewById(R.id.atom_browser_layout)).getChildAt(0);
        HyPRWebView wv = page.getHyPRWebView();

        assertNotNull(page.findViewById(R.id.browser_title));
        // The url inside the QWebInfo.TAG object is what gets loaded, not the outer params url.
        assertEquals("http://touch.example/qweb.html", shadowOf(wv).getLastLoadedUrl());
        assertTrue(shadowOf(wv).wasOnResumeCalled());

        WebViewClient client = shadowOf(wv).getWebViewClient();
        // The page's own WebViewClient consumes publicApi calls and answers with a script carrying
        // the uid set above.
        assertTrue(client.shouldOverrideUrlLoading(wv, "demoaphonewap://publicApi/pushGetIds"));
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().startsWith("qunarcb('pushGetIds' , {"));
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("\"uid\":\"u7\""));

        client.shouldOverrideUrlLoading(wv, "demoaphonewap://publicApi/toLogin");
        ShadowActivity.IntentForResult login = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(1, login.requestCode);
        // A RESULT_OK answer to the login request, code 1, reloads the page exactly once.
        shadowOf(act).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(wv).getReloadInvocations());

        shadowOf(wv).pushEntryToHistory("http://touch.example/qweb.html");
        shadowOf(wv).pushEntryToHistory("http://touch.example/next.html");
        // With two history entries, the left button first asks the page through navigation.click;
        // answering without data goes back in web history once instead of finishing the activity.
        page.findViewById(R.id.browser_left).performClick();
        Page.post(wv, "responseId", Page.last(wv, "navigation.click").getString("callbackId"));
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertFalse(act.isFinishing());

        // Pausing and stopping the activity must pause the WebView as well.
        controller.pause().stop();
        assertTrue(shadowOf(wv).wasOnPauseCalled());
    }
}
