/*
 * Drives HyWebBaseActivity under Robolectric through its launch params and bridge messages,
 * checking what each page loads, receives and hands back. start builds the activity from a params
 * JSON extra, view and web pick the n-th page of the atom_browser_layout container, and send and
 * names wrap Page to post a message as a page and to list what a page has received. Every test
 * relies on the Page.Recorder shadow, because loads, posted bodies and received messages are all
 * read from it. Looper time only moves when a test calls Page.idleFor, so delayed work such as the
 * opening animation runs only when a test allows it.
 */
package com.lantalio.atom.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.model.PageInfo;
import com.lantalio.atom.browser.patch.SchemeTest;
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

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class HybridContainerTest {

    /**
     * A null params leaves the extra off entirely, which is how the finish-without-params case is
     * reached; settle advances the main looper by 1000 ms, so work the activity posts with up to
     * that delay has run before the caller looks.
     */
    static ActivityController<HyWebBaseActivity> start(String params, boolean settle) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HyWebBaseActivity.class);
        if (params != null) {
            intent.putExtra("params", params);
        }
        ActivityController<HyWebBaseActivity> c = Robolectric.buildActivity(HyWebBaseActivity.class, intent).setup();
        if (settle) {
            Page.idleFor(1000);
        }
        return c;
    }

    /**
     * Index 0 is the first page opened, and later pages follow in order; getChildAt returns null
     * past the last child, which lets a test see that a closed page is gone.
     */
    static HyView view(Activity a, int i) {
        return (HyView) ((ViewGroup) a.findViewById(R.id.atom_browser_layout)).getChildAt(i);
    }

    static HyPRWebView web(Activity a, int i) {
        return view(a, i).getHyPRWebView();
    }

    static JSONObject j(String json) {
        return JSON.parseObject(json);
    }

    /**
     * Posts {handlerName, data} as if page wv had sent it, then advances a second so that handlers
     * posting follow-up work to the main looper finish before assertions.
     */
    static void send(HyPRWebView wv, String handler, String data) {
        Page.post(wv, "handlerName", handler, "data", j(data));
        Page.idleFor(1000);
    }

    /**
     * Joined by List.toString, so a test can check that two handlers arrived back to back by
     * looking for "a, b" as a substring.
     */
    static String names(HyPRWebView wv) {
        List<String> out = new ArrayList<>();
        for (JSONObject m : Page.received(wv)) {
            out.add(m.getString("handlerName"));
        }
        return out.toString();
    }

    @Test
    public void opensPageAfterAnimationOnceWithInitDataMixedModeAndCookies() {
        GlobalEnv.getInstance().put(GlobalEnv.KEY_COOKIE_DOMAIN, ".h.example");
        GlobalEnv.getInstance().putUserResultJson("{'data':{'uinfo':{'qcookie':'Q1','vcookie':'V1','tcookie':'T1'}}}");
        HyWebBaseActivity act = start("{'url':'http://h.example/a?hybridid=t','name':'a','data':{'k':1},'mixedmode':'1'}", false).get();
        HyPRWebView wv = web(act, 0);
        // Straight after setup nothing is loaded: the load waits behind the opening animation, and
        // only after 2000 ms more of looper time does exactly one load of the url appear.
        assertEquals(List.of(), Page.of(wv).loads);
        Page.idleFor(2000);
        assertEquals(List.of("http://h.example/a?hybridid=t"), Page.of(wv).loads);
        // The params data object reaches the page as a JSON string through the HyBridge
        // interface's getInitData.
        assertEquals("{\"k\":1}", ((HyPRWebView.HyBridgeInterface) shadowOf(wv).getJavascriptInterface("HyBridge")).getInitData());
        // The params string '1' becomes mixed content mode 1 in the page's settings.
        assertEquals(1, wv.getSettings().getMixedContentMode());
        // The qcookie from the stored user result is set under the name _q for the configured
        // cookie domain, so it appears for a url on that host.
        assertTrue(CookieManager.getInstance().getCookie("http://h.example/a").contains("_q=Q1"));
    }

    @Test
    public void pageWithoutParamsBuildsAndLoads() {
        HyWebBaseActivity act = start("{'url':'http://h.example/1'}", true).get();
        // A HyView built by hand from a bare PageInfo must load a plain url and one with a
        // type=tran query exactly once and unchanged.
        for (String url : new String[]{"http://h.example/a", "http://h.example/b?type=tran"}) {
            PageInfo info = new PageInfo();
            info.url = url;
            HyView v = new HyView(act);
            v.build(info);
            v.loadUrl();
            assertEquals(List.of(url), Page.of(v.getHyPRWebView()).loads);
        }
    }

    @Test
    public void postsQueryIgnoresBadMixedModeAndFinishesWithoutParams() {
        // method '1' makes the page POST the query string as the body instead of calling loadUrl;
        // the unparsable mixedmode 'x' is checked against a second activity without mixedmode
        // rather than against a fixed number.
        HyPRWebView wv = web(start("{'url':'http://h.example/p','method':'1','query':'a=1&b=2','mixedmode':'x'}", true).get(), 0);
        assertEquals("http://h.example/p", Page.of(wv).postedUrl);
        assertEquals("a=1&b=2", new String(Page.of(wv).postedData));
        assertEquals(List.of(), Page.of(wv).loads);
        assertEquals(web(start("{'url':'http://h.example/q'}", true).get(), 0).getSettings().getMixedContentMode(),
                wv.getSettings().getMixedContentMode());
        // With no params extra at all, the activity finishes itself during setup.
        assertTrue(start(null, true).get().isFinishing());
    }

    @Test
    public void openBackWithDataAndResultOnLastPage() {
        HyWebBaseActivity act = start("{'url':'http://h.example/1','name':'one'}", true).get();
        HyPRWebView one = web(act, 0);
        // Opening page two adds it as child 1, hides child 0 and sends onHide to page one.
        send(one, "webview.open", "{'url':'http://h.example/2','name':'two'}");
        HyPRWebView two = web(act, 1);
        assertEquals(List.of("http://h.example/2"), Page.of(two).loads);
        assertEquals(View.GONE, view(act, 0).getVisibility());
        assertNotNull(Page.last(one, "webview.onHide"));

        // Back with data removes page two, then page one receives targetClosed followed directly
        // by onReceiveData carrying the data.
        send(two, "webview.back", "{'data':{'x':1}}");
        assertNull(view(act, 1));
        assertTrue(names(one).contains("webview.targetClosed, webview.onReceiveData"));
        assertEquals(j("{'x':1}"), Page.last(one, "webview.onReceiveData").get("data"));

        // posted as a page writes it: fastjson would drop the null
        ((HyPRWebView.HyBridgeInterface) shadowOf(one).getJavascriptInterface("HyBridge")).postMessage("{\"handlerName\":"
                + "\"webview.back\",\"data\":{\"data\":{\"i\":1,\"s\":\"a\",\"d\":1.5,\"b\":true,\"o\":{\"z\":1},\"n\":null}}}");
        Page.idleFor(1000);
        // Back from the only page finishes with RESULT_OK: each top-level field becomes an extra
        // of its own type, a nested object becomes its JSON string, the null still leaves its key,
        // and hydata holds the whole object without the null.
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        Bundle e = shadowOf(act).getResultIntent().getExtras();
        assertEquals(List.of(1, "a", 1.5, true, "{\"z\":1}"), List.of(e.get("i"), e.get("s"), e.get("d"), e.get("b"), e.get("o")));
        assertTrue(e.containsKey("n"));
        assertEquals(j("{'i':1,'s':'a','d':1.5,'b':true,'o':{'z':1}}"), j(e.getString("hydata")));
    }

    @Test
    public void namedBackInSameAndOlderActivity() {
        // Page one is named j2home and the middle page gets j2mid through webview.attribute after
        // being opened; a back by name from page three pops to j2mid, leaving two pages.
        ActivityController<HyWebBaseActivity> a = start("{'url':'http://h.example/1','name':'j2home'}", true);
        send(web(a.get(), 0), "webview.open", "{'url':'http://h.example/2'}");
        HyPRWebView mid = web(a.get(), 1);
        send(mid, "webview.attribute", "{'name':'j2mid'}");
        send(mid, "webview.open", "{'url':'http://h.example/3'}");
        send(web(a.get(), 2), "webview.back", "{'name':'j2mid','data':{'a':1}}");
        assertEquals(2, a.get().getSession().pages.size());
        assertEquals(j("{'a':1}"), Page.last(mid, "webview.onReceiveData").get("data"));

        // A second activity has no page named j2home, so a named back finishes it and starts an
        // intent; handing that intent to the first activity's newIntent must unwind it to j2home
        // and deliver the data there.
        HyWebBaseActivity b = start("{'url':'http://h.example/4'}", true).get();
        send(web(b, 0), "webview.back", "{'name':'j2home','data':{'c':2}}");
        assertTrue(b.isFinishing());
        a.newIntent(shadowOf(b).getNextStartedActivity());
        Page.idleFor(1000);
        assertFalse(a.get().isFinishing());
        assertEquals(1, a.get().getSession().pages.size());
        assertEquals(j("{'c':2}"), Page.last(web(a.get(), 0), "webview.onReceiveData").get("data"));
    }

    @Test
    public void backAsksThePageThenWebHistoryThenStack() {
        HyWebBaseActivity act = start("{'url':'http://h.example/1'}", true).get();
        send(web(act, 0), "webview.open", "{'url':'http://h.example/2','type':'navibar-none'}");
        HyPRWebView two = web(act, 1);
        shadowOf(two).pushEntryToHistory("http://h.example/2");
        shadowOf(two).pushEntryToHistory("http://h.example/2#b");

        // Each back press first asks the top page through navigation.click; answering the first
        // click with handled:true stops there, so nothing else happens.
        act.onBackPressed();
        Page.post(two, "responseId", Page.all(two, "navigation.click").get(0).getString("callbackId"), "data", j("{'handled':true}"));
        act.onBackPressed();
        act.onBackPressed();
        // The second click carries data {button:'left'} and a callbackId; the third, sent while
        // the second is still unanswered, carries none. Answering the second with an empty object
        // walks the web history back once, and both pages remain.
        List<JSONObject> clicks = Page.all(two, "navigation.click");
        assertEquals(3, clicks.size());
        assertEquals(j("{'button':'left'}"), clicks.get(1).get("data"));
        assertNull(clicks.get(2).get("callbackId"));
        Page.post(two, "responseId", clicks.get(1).getString("callbackId"), "data", new JSONObject());
        assertEquals(1, shadowOf(two).getGoBackInvocations());
        assertEquals(2, act.getSession().pages.size());

        // Child 2 of the page view is tapped as the left button; its click goes out with a
        // ValueCallback, and completing that callback with "false" lets the back close page two,
        // after which page one gets targetClosed.
        view(act, 1).getChildAt(2).performClick();
        assertEquals(4, Page.all(two, "navigation.click").size());
        List<ValueCallback<String>> callbacks = Page.of(two).callbacks;
        callbacks.get(callbacks.size() - 1).onReceiveValue("false");
        Page.idleFor(1000);
        assertEquals(1, act.getSession().pages.size());
        assertNotNull(Page.last(web(act, 0), "webview.targetClosed"));
    }

    @Test
    public void recreationRestoresPagesAndSessionsEnd() {
        ActivityController<HyWebBaseActivity> c = start("{'url':'http://h.example/1','name':'r1'}", true);
        send(web(c.get(), 0), "webview.open", "{'url':'http://h.example/2','name':'r2'}");
        String id = c.get().getSession().id;
        // recreate rebuilds the activity from saved state; both pages must come back with their
        // names and one load each, and the session must be the very object the manager holds under
        // the old id.
        c.recreate();
        Page.idleFor(1000);
        for (int i = 0; i < 2; i++) {
            assertEquals("r" + (i + 1), view(c.get(), i).getName());
            assertEquals(List.of("http://h.example/" + (i + 1)), Page.of(web(c.get(), i)).loads);
        }
        assertSame(c.get().getSession(), HySessionManager.getInstance().getSession(id));

        // A saved state whose _id matches no session makes a freshly built activity finish.
        Bundle saved = new Bundle();
        saved.putString("_id", "gone");
        assertTrue(Robolectric.buildActivity(HyWebBaseActivity.class).setup(saved).get().isFinishing());

        // Finishing and then destroying the activity removes its session, unlike the recreate
        // above, where the destroyed instance was not finishing.
        c.get().finish();
        c.pause().stop().destroy();
        assertNull(HySessionManager.getInstance().getSession(id));
    }

    @Test
    public void sampleHyUri() {
        Intent intent = new Intent();
        // SchemeTest.start fills the intent data with a sample hybrid uri; the test reads its
        // scheme and host, the page url, the title text inside the JSON navigation parameter, and
        // the animate, type and mixedmode parameters.
        SchemeTest.start(intent);
        Uri u = intent.getData();
        assertEquals("demoaphone://hy", u.getScheme() + "://" + u.getHost());
        assertEquals("http://ued.example/hy2/hysdk/demo/?hybridid=mob_unittest", u.getQueryParameter("url"));
        assertEquals("测试", j(u.getQueryParameter("navigation")).getJSONObject("title").getString("text"));
        assertEquals("moveFromBottom navibar-none 1",
                u.getQueryParameter("animate") + " " + u.getQueryParameter("type") + " " + u.getQueryParameter("mixedmode"));
    }
}
