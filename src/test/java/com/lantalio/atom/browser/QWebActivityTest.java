/*
 * Tests how QWebActivity serves a touch page that calls the app by navigating to wap-scheme urls.
 * Each test starts the activity on a touch url and takes its WebView as the first child of the
 * content view; go feeds a url to the WebViewClient's shouldOverrideUrlLoading as a page
 * navigation would. Replies are read from the scripts Page.Recorder kept, and started activities
 * and dialogs are awaited with Page.await because some answers arrive from background work. Tests
 * put the ids, cookies and gateway urls they rely on into the shared GlobalEnv instance first.
 */
package com.lantalio.atom.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.patch.model.TouchMessageInfo;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.gateway.GatewayServer;
import com.lantalio.patch.util.UCUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/** A touch page in QWebActivity calls the app through wap-scheme publicApi URLs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class QWebActivityTest {
    private final GlobalEnv env = GlobalEnv.getInstance();
    private QWebActivity act;
    private WebView wv;

    @Before
    public void start() {
        act = Robolectric.buildActivity(QWebActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                QWebActivity.class).putExtra("url", "http://touch." + QWebConstent.DOMAIN + "/t.html")).setup().get();
        wv = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page navigates to url (a bare name: a publicApi call). */
    private boolean go(String url) {
        // A url without a colon is a bare function name and gets the publicApi prefix, so
        // "closeme?resultCode=-1" becomes a publicApi call with a query; full urls pass unchanged.
        url = url.contains(":") ? url : "demoaphonewap://publicApi/" + url;
        return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
    }

    private JSONObject cb(String fn) {
        // A reply is head, then JSON, then two closing characters, so the JSON is cut from after
        // head to two characters before the end; the first matching script wins, so a function
        // answered twice shows only its first reply.
        String head = "qunarcb('" + fn + "' , ";
        for (String s : Page.of(wv).scripts) {
            if (s.startsWith(head)) {
                return JSON.parseObject(s.substring(head.length(), s.length() - 2));
            }
        }
        return null;
    }

    private String started() {
        Intent[] i = {null};
        // The one-element array lets the lambda hand out the intent it polled;
        // getNextStartedActivity consumes each start, so successive calls return later starts.
        Page.await(() -> (i[0] = shadowOf(act).getNextStartedActivity()) != null);
        return i[0].getDataString();
    }

    private AlertDialog dialogAfter(AlertDialog old) {
        AlertDialog[] d = {null};
        // getLatestAlertDialog keeps returning the last dialog shown, so the wait is for one
        // different from old.
        Page.await(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0] != old);
        return d[0];
    }

    @Test
    public void publicApiAnswersThePage() {
        env.put(GlobalEnv.KEY_UID, "u1");
        env.put(GlobalEnv.KEY_GID, "g1");
        env.put(GlobalEnv.KEY_PID, "p1");
        env.putUserResultJson("{\"data\":{\"uinfo\":{\"qcookie\":\"Q\",\"vcookie\":\"V\",\"tcookie\":\"T\"}}}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(39.5);
        loc.setLongitude(116.25);
        loc.setTime(1);
        shadowOf((LocationManager) act.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);

        // An ordinary http url is left to the WebView (false), while a publicApi call is consumed
        // (true).
        assertFalse(go("http://touch.example/next.html"));
        assertTrue(go("pushGetIds"));
        go("getLocation");
        go("loginInfo");
        go("diapatchMessage");
        // pushGetIds answers with the three ids, getLocation with the last GPS fix as strings, and
        // loginInfo with the three cookies from the stored user result.
        assertEquals(JSON.parse("{uid:'u1',gid:'g1',pid:'p1'}"), cb("pushGetIds"));
        assertEquals(JSON.parse("{latitude:'39.5',longitude:'116.25'}"), cb("getLocation"));
        assertEquals(JSON.parse("{qcookie:'Q',vcookie:'V',tcookie:'T'}"), cb("loginInfo"));
        // diapatchMessage leaves the queue-fetch script as the latest evaluation.
        assertEquals("QunarJSBridge._fetchQueue()", shadowOf(wv).getLastEvaluatedJavascript());

        go("toLogin");
        // toLogin starts the login page for result with request code 1.
        ShadowActivity.IntentForResult login = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(1, login.requestCode);
        assertTrue(login.intent.getDataString().startsWith("http://account.service.example/fastlogin?param="));
        // A wap-scheme url other than publicApi is consumed and started with the app scheme in its
        // place, keeping path and query.
        assertTrue(go("demoaphonewap://hotel/detail?id=1"));
        assertEquals("demoaphone://hotel/detail?id=1", started());

        // resultCode -1 equals Activity.RESULT_OK, which the finished activity reports.
        go("closeme?resultCode=-1");
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
    }

    @Test
    public void loginCookiesStayWithTheSitesPages() {
        env.putUserResultJson("{\"data\":{\"uinfo\":{\"qcookie\":\"Q\"}}}");
        // Once the WebView has loaded touch.example/t.html, the test expects loginInfo to get no
        // reply and the stored qcookie to remain Q after synLoginForTouch.
        wv.loadUrl("http://touch.example/t.html");
        go("loginInfo");
        go("synLoginForTouch?q=x");
        assertNull(cb("loginInfo"));
        assertEquals("Q", UCUtils.getInstance().getQcookie());
    }

    @Test
    public void synLoginForTouchHandlesEachAnswer() throws Exception {
        // A second gateway is started and stopped at once, giving a url nothing listens on for the
        // network-error case.
        GatewayServer gw = GatewayServer.start();
        GatewayServer dead = GatewayServer.start();
        dead.stop();
        try {
            env.put(GlobalEnv.KEY_HOTDOG_URL, gw.url("/hotdog"));
            // Users keyed by q value: code 0 logs in, 412 without a phone shows an activation
            // alert, 412 with a phone opens the verify page, 413 opens addphone, and an unknown q
            // is refused.
            gw.putUser("q0", 0, "13800000000");
            gw.putUser("q1", 412, null);
            gw.putUser("q2", 412, "13900000000");
            gw.putUser("q3", 413, null);
            go("synLoginForTouch?q=q0&t=t0&v=v0");
            // The login result is stored from background work, so the test polls for it before
            // reading its bstatus code.
            Page.await(() -> env.getUserResultJson() != null);
            assertEquals(0, JSON.parseObject(env.getUserResultJson()).getJSONObject("bstatus").getIntValue("code"));
            go("loginInfo");
            assertEquals(JSON.parse("{qcookie:'q0',vcookie:'v0',tcookie:'t0'}"), cb("loginInfo"));

            go("synLoginForTouch?q=q1");
            AlertDialog alert = dialogAfter(null);
            assertEquals("请您先到www.service.example激活账号", shadowOf(alert).getMessage());
            go("synLoginForTouch?q=q2");
            assertTrue(started().startsWith("http://account.service.example/verify?param="));
            go("synLoginForTouch?q=q3");
            assertTrue(started().startsWith("http://account.service.example/addphone?param="));
            go("synLoginForTouch?q=unknown");
            env.putUserResultJson("{}"); // stored meanwhile: the refusal clears it
            Page.await(() -> env.getUserResultJson() == null);

            env.put(GlobalEnv.KEY_HOTDOG_URL, dead.url("/hotdog"));
            go("synLoginForTouch?q=q0");
            AlertDialog error = dialogAfter(alert);
            assertEquals(act.getString(R.string.atom_browser_net_network_error), shadowOf(error).getMessage());
            // Pressing the error dialog's positive button retries; the retry fails the same way
            // and shows a new dialog with the same message.
            error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(shadowOf(error).getMessage(), shadowOf(dialogAfter(error)).getMessage());
        } finally {
            gw.stop();
        }
    }

    @Test
    public void sendMessageRoutesEachMessageOnce() {
        // One queue holds three messages: an image add that opens the source chooser, a share that
        // becomes a chooser intent, and a hotel call started as an app-scheme url.
        String queue = "[{func:'imageUpload_add',__callback_id:'7',params:{data:[]}},"
                + "{func:'share',params:{title:'T',desc:'D',url:'http://touch.example/s',type:'wxfriend'}},"
                + "{func:'hotel',params:{id:'1'}}]";
        go("sendMessage?scene=SCENE_FETCHQUEUE&data=" + Uri.encode(JSON.parseArray(queue).toJSONString()));

        assertEquals("从手机相册选择", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1]);
        List<Intent> sent = new ArrayList<>();
        // Drains every started intent; their order is not assumed, so the chooser is found by
        // action and the other sits at the remaining index via XOR 1 (0 gives 1, 1 gives 0).
        for (Intent i; (i = shadowOf(act).getNextStartedActivity()) != null; ) {
            sent.add(i);
        }
        assertEquals(2, sent.size());
        Intent chooser = sent.get(Intent.ACTION_CHOOSER.equals(sent.get(0).getAction()) ? 0 : 1);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share intent targets the package constant QWebActivity declares, with desc and url
        // joined by one space as its text.
        assertEquals(QWebActivity.WECHAT_PACKAGE, share.getPackage());
        assertEquals("T", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("D http://touch.example/s", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("demoaphone://hotel?id=1", sent.get(sent.indexOf(chooser) ^ 1).getDataString());
    }

    @Test
    public void shareInfoWithAnImageSerializes() throws Exception {
        TouchMessageInfo.TouchShareInfo info = new TouchMessageInfo.TouchShareInfo();
        info.img = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // Passes only if ObjectOutputStream accepts the share info while img holds a Bitmap.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(info);
    }
}
