/*
 * Base for the plug-in tests: start opens HyWebBaseActivity with a page URL in its params and
 * keeps the activity and the page's WebView. call posts a bridge message from that WebView, and
 * answer or await read the latest recorded reply for a callback id. jpeg and size create and
 * measure test images; size strips the ID prefix from local ids. start must run before any other
 * instance method, since act and wv are set only there.
 */
package com.lantalio.atom.browser.patch.plugin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.HyWebBaseActivity;
import com.lantalio.atom.browser.Page;
import com.lantalio.atom.browser.R;
import com.lantalio.atom.browser.view.HyView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/** A hybrid page in HyWebBaseActivity started as the host app starts it, calling plug-ins. */
abstract class PluginPage {
    /**
     * Prefix of local image ids; size strips exactly this many characters before opening the file.
     */
    static final String ID = "hylocalresource:";
    HyWebBaseActivity act;
    WebView wv;

    void start() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), HyWebBaseActivity.class)
                .putExtra("params", "{\"url\":\"http://ued.example/hy/p.html?hybridid=demo\",\"name\":\"p\"}");
        act = Robolectric.buildActivity(HyWebBaseActivity.class, i).setup().get();
        // Lets the page load for a second of scheduled time before the WebView is looked up and
        // messages are posted.
        Page.idleFor(1000);
        // The WebView is taken from the HyView that is the first child of atom_browser_layout.
        wv = ((HyView) ((ViewGroup) act.findViewById(R.id.atom_browser_layout)).getChildAt(0)).getHyPRWebView();
    }

    /** The page calls handler; its answer's responseData if one came at once. */
    JSONObject call(String handler, String id, String data) {
        // data is parsed from the given JSON text, so the callers' strings must be valid JSON
        // objects.
        Page.post(wv, "handlerName", handler, "callbackId", id, "data", JSONObject.parseObject(data));
        return answer(id);
    }

    JSONObject answer(String id) {
        JSONObject m = Page.last(wv, id);
        // Returns null while no reply has been recorded for this id.
        return m == null ? null : m.getJSONObject("responseData");
    }

    JSONObject await(String id) {
        // Waits until a reply for the id is recorded, for plug-ins that answer after network or
        // background work.
        Page.await(() -> answer(id) != null);
        return answer(id);
    }

    /** A w x h JPEG of noisy pixels. */
    static File jpeg(File f, int w, int h) throws Exception {
        int[] px = new int[w * h];
        for (int i = 0; i < px.length; i++) {
            // Pixels vary with i so that the JPEG carries real content and its byte size depends
            // on quality; the OR makes every pixel fully opaque.
            px[i] = i * 0x9E3779B1 | 0xFF000000;
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** "WxH" of the image at a local id or URL. */
    static String size(String image) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // Strings starting with http are fetched from the network; anything else must carry the ID
        // prefix, e.g. "hylocalresource:/x/p.jpg" opens /x/p.jpg.
        try (InputStream in = image.startsWith("http") ? new java.net.URL(image).openStream()
                : new FileInputStream(image.substring(ID.length()))) {
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no bitmap
            // is kept.
            BitmapFactory.decodeStream(in, null, o);
        }
        return o.outWidth + "x" + o.outHeight;
    }
}
