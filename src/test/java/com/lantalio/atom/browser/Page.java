/*
 * Records and replays bridge traffic on Robolectric WebViews. Recorder replaces the WebView shadow
 * to keep every evaluated script with its callback, every loadUrl and the last postUrl, and of
 * fetches it for a given view. post builds a message and hands it to the HyBridge interface as a
 * page would, while received, all and last parse the native-to-page messages back out of the
 * recorded scripts. idle, idleFor and await move the main looper, which must run before any reply
 * or load shows up.
 */
package com.lantalio.atom.browser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.hywebview.HyPRWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A test's view of a page: what it posts through the bridge and what reaches it. Tests using it
 * run with {@code @Config(shadows = Page.Recorder.class)}.
 */
public final class Page {
    /**
     * The prefix that opens a native-to-page message in a recorded script; received takes the JSON
     * between it and the closing "),true):false".
     */
    private static final String NATIVE_CALL = "WebViewJavascriptBridge._handleMessageFromNative(";

    private Page() {
    }

    /** Keeps every script evaluated and every postUrl, where Robolectric keeps only the last script. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();
        /**
         * Kept in step with scripts index for index, so a test can complete the callback of a
         * given evaluation by calling onReceiveValue itself.
         */
        final List<ValueCallback<String>> callbacks = new ArrayList<>();
        String postedUrl;
        byte[] postedData;

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            callbacks.add(callback);
        }

        /** Every loadUrl, in order. */
        final List<String> loads = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            loads.add(url);
        }

        @Implementation
        protected void postUrl(String url, byte[] data) {
            // The superclass is not called: only the last url and body are kept, and a POST never
            // shows up in loads.
            postedUrl = url;
            postedData = data;
        }
    }

    public static Recorder of(WebView webView) {
        return (Recorder) Shadow.extract(webView);
    }

    /** The page posts a message through HyBridge.postMessage; the main looper then runs it. */
    public static void post(WebView webView, Object... keyValues) {
        JSONObject message = new JSONObject();
        // keyValues alternates names and values; an odd count throws
        // ArrayIndexOutOfBoundsException and a non-String name a ClassCastException, failing the
        // test.
        for (int i = 0; i < keyValues.length; i += 2) {
            message.put((String) keyValues[i], keyValues[i + 1]);
        }
        ((HyPRWebView.HyBridgeInterface) shadowOf(webView).getJavascriptInterface("HyBridge"))
                .postMessage(message.toJSONString());
        idle();
    }

    /** The bridge messages the page has received, oldest first. */
    public static List<JSONObject> received(WebView webView) {
        List<JSONObject> messages = new ArrayList<>();
        for (String script : of(webView).scripts) {
            int start = script.indexOf(NATIVE_CALL);
            if (start >= 0) {
                // A script with the prefix but without the closing text gives end -1, so substring
                // throws instead of returning a partial message.
                int end = script.indexOf("),true):false", start);
                messages.add(JSON.parseObject(script.substring(start + NATIVE_CALL.length(), end)));
            }
        }
        return messages;
    }

    /** The messages the page received for handlerName (or answering responseId), oldest first. */
    public static List<JSONObject> all(WebView webView, String name) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : received(webView)) {
            // Replies to a page's own call carry responseId and no handlerName, so passing a
            // callbackId as name finds the answers to that call.
            if (name.equals(m.getString("handlerName")) || name.equals(m.getString("responseId"))) {
                found.add(m);
            }
        }
        return found;
    }

    /** The last of {@link #all}, or null. */
    public static JSONObject last(WebView webView, String name) {
        List<JSONObject> found = all(webView, name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until condition holds (work on other threads posts back to it). */
    public static void await(BooleanSupplier condition) {
        // Polls every 20 ms of wall time for up to ten seconds, idling the looper each round so
        // results posted back from background threads run; a condition already true returns at
        // once without sleeping.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }
}
