/*
 * Robolectric test that starts HyWebBaseActivity with a JSON params extra. It checks the URL the
 * page's web view loaded and that the navigation title text appears in the visible title bar.
 */
package com.lantalio.atom.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.view.HyView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts HyWebBaseActivity the way the host app does and prints what the screen shows
 * (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class HyWebBaseActivityStartTest {

    @Test
    public void startsWithParamsAndShowsPageAndTitle() {
        JSONObject navigation = JSONObject.parseObject("{\"title\":{\"style\":\"text\",\"text\":\"Demo\"}}");
        JSONObject params = new JSONObject();
        params.put("url", "http://ued.example/hy/demo.html?hybridid=demo");
        params.put("name", "home");
        params.put("navigation", navigation);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HyWebBaseActivity.class);
        // The params go in as a single JSON string extra named params.
        intent.putExtra("params", params.toJSONString());

        // setup runs create, start, postCreate, resume and visible, so the page is attached before
        // the checks.
        HyWebBaseActivity activity = Robolectric.buildActivity(HyWebBaseActivity.class, intent).setup().get();
        Page.idleFor(1000);

        ViewGroup container = activity.findViewById(R.id.atom_browser_layout);
        // Relies on layout order: the HyView is the container's first child, and the title bar is
        // the HyView's first child.
        HyView page = (HyView) container.getChildAt(0);
        // The Robolectric shadow records the last loadUrl argument, which should be the params url
        // unchanged.
        String loaded = shadowOf(page.getHyPRWebView()).getLastLoadedUrl();
        List<String> titleBar = new ArrayList<>();
        texts(page.getChildAt(0), titleBar);
        System.out.println("loaded: " + loaded);
        System.out.println("title bar: " + titleBar);
        assertEquals("http://ued.example/hy/demo.html?hybridid=demo", loaded);
        // Demo comes from navigation.title.text, so this passes only if the parsed title reached a
        // view.
        assertTrue(titleBar.contains("Demo"));
    }

    /** The texts of the visible TextViews under view. */
    private static void texts(View view, List<String> out) {
        // Hidden subtrees are skipped, so a GONE right button adds no empty text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
