/*
 * Robolectric tests that start HyWebBaseActivity with a params extra and check the title bar it
 * builds and its answers to calls from the page. Page.Recorder is installed as a shadow. Page.post
 * sends a message as the page would, Page.last and Page.all read what went back to the web view,
 * and Page.idleFor moves the clock. start must run first in each test, since it sets act and
 * returns the HyView that bar and item walk by child index.
 */
package com.lantalio.atom.browser.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.HyWebBaseActivity;
import com.lantalio.atom.browser.Page;
import com.lantalio.atom.browser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/** The title types and the page commands, through HyWebBaseActivity started with params. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class TitleBarTest {
    /**
     * The url member in the single-quote form; tests put it inside the braces of a params object.
     */
    private static final String URL = "url:'http://h.example/p.html'";
    private HyWebBaseActivity act;

    /** Starts the activity as the host app does; params written with ' for ". */
    private HyView start(String params) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HyWebBaseActivity.class);
        // Every single quote is swapped, so a value in a test's params cannot hold an apostrophe.
        intent.putExtra("params", params.replace('\'', '"'));
        // setup() takes the activity through create, start and resume, so its views exist when
        // get() returns.
        act = Robolectric.buildActivity(HyWebBaseActivity.class, intent).setup().get();
        Page.idleFor(1000);
        return (HyView) ((ViewGroup) act.findViewById(R.id.atom_browser_layout)).getChildAt(0);
    }

    private static ViewGroup bar(HyView v) {
        // Child 0 of the HyView holds the header, and the bar is its child 0. With navibar-none
        // that holder is empty, so this helper is only for pages with a bar.
        return (ViewGroup) ((ViewGroup) v.getChildAt(0)).getChildAt(0);
    }

    private static TextView item(HyView v, int i) {
        // Index 0 is the title, 1 the left button and 2 the right button.
        return (TextView) bar(v).getChildAt(i);
    }

    /** The page calls handler with a callbackId; the answer's responseData, or null before it. */
    private static JSONObject call(HyView v, String handler, String id, String data) {
        Page.post(v.webView, "handlerName", handler, "callbackId", id, "data", JSON.parseObject(data));
        Page.idleFor(20); // one frame: lets a layout the call asked for run
        JSONObject m = Page.last(v.webView, id);
        // A deferred answer, such as that of an animated display, has not arrived yet, so the
        // caller gets null.
        return m == null ? null : m.getJSONObject("responseData");
    }

    /**
     * Only for calls answered at once, since a deferred answer makes call return null. The tests
     * expect 0 for done, 10012 while an animation runs and 10004 for bad arguments.
     */
    private static int display(HyView v, String id, String data) {
        return call(v, "navigation.display", id, data).getIntValue("errcode");
    }

    /**
     * Reads data.status of the answer: showed, hidden, hiding or showing in these tests.
     */
    private static String status(HyView v, String id) {
        return call(v, "navigation.displayStatus", id, null).getJSONObject("data").getString("status");
    }

    @Test
    public void noneTypeShowsCloseButtonUntilHideLoadView() {
        HyView v = start("{" + URL + ",type:'navibar-none'}");
        // navibar-none builds no bar, so the header holder stays empty.
        assertEquals(0, ((ViewGroup) v.getChildAt(0)).getChildCount());
        assertEquals(3, v.getChildCount());
        assertEquals(View.VISIBLE, v.btnClose.getVisibility());
        // With no header, displayStatus is answered at once with errcode -1 and an errmsg instead
        // of data.
        JSONObject r = call(v, "navigation.displayStatus", "s", null);
        assertEquals(-1, r.getIntValue("errcode"));
        assertEquals("没有Header", r.getString("errmsg"));

        // Counts the onShow messages so far, so the check below needs exactly one more.
        long shows = Page.all(v.webView, "webview.onShow").size();
        Page.post(v.webView, "handlerName", "webview.hideLoadView");
        assertEquals(View.GONE, v.btnClose.getVisibility());
        assertEquals(shows + 1, Page.all(v.webView, "webview.onShow").size());
        assertTrue(shadowOf(v.webView).getLastEvaluatedJavascript().endsWith("viewStatus='show');"));
    }

    @Test
    public void transparentBarLiesOverThePageInItsOwnLayer() {
        // Two routes to the same layout: the type member, or type=tran in the url's query.
        for (String p : new String[]{"{" + URL + ",type:'navibar-transparent'}",
                "{url:'http://h.example/p.html?type=tran'}"}) {
            HyView v = start(p);
            // The header holder takes no height, so the page starts at the top, under the bar.
            assertEquals(0, v.getChildAt(0).getHeight());
            // The bar is moved into a FrameLayout that is the HyView's last child.
            ViewGroup layer = (ViewGroup) v.getChildAt(v.getChildCount() - 1);
            assertTrue(layer instanceof FrameLayout);
            View bar = layer.getChildAt(0);
            assertTrue(bar.isShown() && bar.getHeight() > 0);
            assertEquals(Color.TRANSPARENT, ((ColorDrawable) bar.getBackground()).getColor());
        }
    }

    @Test
    public void browserTitleOptionMenuFollowsRmenuAndCommands() {
        // With rmenu:'1' the right menu shows from the start. Without it the menu is INVISIBLE,
        // keeping its space, until showOptionMenu.
        assertEquals(View.VISIBLE, start("{" + URL + ",type:'browser',rmenu:'1'}")
                .findViewById(R.id.browser_right).getVisibility());
        HyView v = start("{" + URL + ",type:'browser'}");
        View menu = bar(v).findViewById(R.id.browser_right);
        assertEquals(View.INVISIBLE, menu.getVisibility());
        Page.post(v.webView, "handlerName", "showOptionMenu");
        assertEquals(View.VISIBLE, menu.getVisibility());
        Page.post(v.webView, "handlerName", "hideOptionMenu");
        assertEquals(View.INVISIBLE, menu.getVisibility());
    }

    @Test
    public void barFollowsNavigationAndRefreshAndItsButtonsReachThePage() {
        // textColor is the bar's default text color. right.color.textColor overrides it for that
        // item only.
        HyView v = start("{" + URL + ",navigation:{backgroundColor:'#FF112233',textColor:'#FF445566',"
                + "left:{style:'text',text:'Back'},title:{text:'Hello'},"
                + "right:{style:'text',text:'More',color:{textColor:'#FF00FF00'}}}}");
        TextView title = item(v, 0), left = item(v, 1), right = item(v, 2);
        assertEquals(0xFF112233, ((ColorDrawable) bar(v).getBackground()).getColor());
        // Unlike the transparent type, the header holder is exactly as tall as the bar.
        assertTrue(bar(v).getHeight() > 0 && v.getChildAt(0).getHeight() == bar(v).getHeight());
        assertEquals("Back", left.getText().toString());
        assertEquals(0xFF445566, left.getCurrentTextColor());
        assertEquals("Hello", title.getText().toString());
        assertEquals("More", right.getText().toString());
        assertEquals(0xFF00FF00, right.getCurrentTextColor());

        right.performClick();
        assertNotNull(Page.last(v.webView, "title.right.click"));

        // refresh gives no left member, so the left item falls back to its default text while the
        // title and right item take the new values.
        call(v, "navigation.refresh", "r", "{title:{text:'New'},right:{style:'text',text:'Go'}}");
        assertEquals("New", title.getText().toString());
        assertEquals("Go", right.getText().toString());
        assertEquals("\uf07d", left.getText().toString());

        // A left click only asks the page: it sends navigation.click with data.button left and a
        // callbackId.
        left.performClick();
        JSONObject click = Page.last(v.webView, "navigation.click");
        assertEquals("left", click.getJSONObject("data").getString("button"));
        // The activity finishes once the page answers that callbackId, here with empty data.
        Page.post(v.webView, "responseId", click.getString("callbackId"), "data", new JSONObject());
        assertTrue(act.isFinishing());
    }

    @Test
    public void badNavigationJsonGivesTheDefaultBar() {
        // navigation is a string that is not valid JSON, and the bar is built as if none had been
        // given.
        HyView v = start("{" + URL + ",navigation:'{bad'}");
        TextView left = item(v, 1);
        assertEquals("\uf07d", left.getText().toString());
        assertNotNull(left.getTypeface());
        assertNotSame(Typeface.DEFAULT, left.getTypeface());
        assertTrue(left.isShown());
        // With no right member the right item is GONE, unlike the browser menu, which is
        // INVISIBLE.
        assertEquals(View.GONE, item(v, 2).getVisibility());
    }

    @Test
    public void displayShowsAndHidesAtOnceAndAnimated() {
        // Frames come only as the clock moves (else Robolectric's frames run an animation out at once).
        ShadowChoreographer.setPaused(true);
        HyView v = start("{" + URL + "}");
        View bar = bar(v);
        // Without a navigation member the bar still exists and starts as showed.
        assertEquals("showed", status(v, "s1"));
        // Without animate, a hide is done at once: errcode 0 and the bar already GONE.
        assertEquals(0, display(v, "d1", "{action:'hide'}"));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("hidden", status(v, "s2"));
        assertEquals(0, display(v, "d2", "{action:'show',animate:'none'}"));
        assertEquals(View.VISIBLE, bar.getVisibility());

        // An animated hide is answered only when it ends, so call gets null. Its time is 0.2, and
        // the 300 ms wait below outlasts it.
        assertNull(call(v, "navigation.display", "a1", "{action:'hide',animate:'movetop',time:0.2}"));
        assertEquals("hiding", status(v, "s3"));
        // A second display during an animation is refused at once with 10012, and the first one
        // keeps running.
        assertEquals(10012, display(v, "busy", "{action:'show'}"));
        assertNull(Page.last(v.webView, "a1"));
        Page.idleFor(300);
        assertTrue(Page.last(v.webView, "a1").getJSONObject("responseData").getBooleanValue("ret"));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("hidden", status(v, "s4"));

        // An animated show makes the bar VISIBLE at once and reports showing until the animation
        // ends.
        assertNull(call(v, "navigation.display", "a2", "{action:'show',animate:'moveFromTop'}"));
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("showing", status(v, "s5"));
        Page.idleFor(500);
        assertTrue(Page.last(v.webView, "a2").getJSONObject("responseData").getBooleanValue("ret"));
        assertEquals("showed", status(v, "s6"));
    }

    @Test
    public void displayRejectsBadCallsWith10004() {
        HyView v = start("{" + URL + "}");
        // Refused cases: an unknown action, no action, an animate value the bar does not know, and
        // no data at all.
        assertEquals(10004, display(v, "e1", "{action:'toggle'}"));
        assertEquals(10004, display(v, "e2", "{animate:'none'}"));
        assertEquals(10004, display(v, "e3", "{action:'hide',animate:'fade'}"));
        assertEquals(10004, display(v, "e4", null));
        // None of the refused calls changed the bar.
        assertEquals(View.VISIBLE, bar(v).getVisibility());
    }
}
