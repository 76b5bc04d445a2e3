/*
 * Exercises the image add and upload calls a touch page in QWebActivity sends through its message
 * queue. Album serves MediaStore image rows from a static path list, png writes small 8 by 6
 * images, send wraps one queue message into a sendMessage url, and answer pulls the reply for a
 * callback id out of the recorded scripts. run steps the main looper one task at a time so
 * short-lived progress dialogs can be seen between tasks, while uploads post back from background
 * threads.
 */
package com.lantalio.atom.browser;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.framework.utils.dlg.QProgressDialogFragment;
import com.lantalio.gateway.GatewayServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** imageUpload_add and imageUpload_upload of a touch page in QWebActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
public class TouchImageTest {
    /**
     * Replies to queued messages are recorded as this call with one JSON argument and a closing
     * parenthesis.
     */
    private static final String CB = "QunarJSBridge._handleMessageFromClient(";
    private QWebActivity act;
    private WebView wv;

    /** The device's MediaStore images. */
    public static class Album extends ContentProvider {
        /**
         * Static so a test can set rows before the activity queries the provider; an empty list
         * gives an empty cursor.
         */
        static List<String> paths = new ArrayList<>();

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Projection, selection and order are ignored: every query returns one DATA column
            // with one row per path.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            paths.forEach(path -> c.addRow(new Object[]{path}));
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void start() {
        Robolectric.setupContentProvider(Album.class, MediaStore.AUTHORITY);
        act = Robolectric.buildActivity(QWebActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                QWebActivity.class).putExtra("url", "http://touch.example/t.html")).setup().get();
        wv = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String png(String path) throws Exception {
        // Relative paths land in the activity's files dir; absolute ones, such as a camera output
        // path, are used as given.
        File f = new File(path).isAbsolute() ? new File(path) : new File(act.getFilesDir(), path);
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getPath();
    }

    /** The page sends one message of its queue: func with params {data:[{ext}...]}. */
    private void send(String func, String id, String... exts) {
        JSONArray data = new JSONArray();
        for (String ext : exts) {
            data.add(new JSONObject().fluentPut("ext", ext));
        }
        JSONObject m = new JSONObject().fluentPut("func", func).fluentPut("__callback_id", id)
                .fluentPut("params", new JSONObject().fluentPut("data", data));
        // Idles first so work from an earlier message or result has run before this one arrives.
        Page.idle();
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "demoaphonewap://publicApi/sendMessage"
                + "?scene=SCENE_FETCHQUEUE&data=" + Uri.encode(new JSONArray().fluentAdd(m).toJSONString()));
    }

    private JSONArray answer(String id) {
        JSONArray data = null;
        for (String s : Page.of(wv).scripts) {
            // Scripts not starting with CB parse as an empty object and never match; the trailing
            // ')' is cut off, the last matching reply wins, and __params is itself a JSON string
            // holding the data array.
            JSONObject m = JSON.parseObject(s.startsWith(CB) ? s.substring(CB.length(), s.length() - 1) : "{}");
            if (id.equals(m.getString("__callback_id"))) {
                data = JSON.parseObject(m.getString("__params")).getJSONArray("data");
            }
        }
        return data;
    }

    private ShadowActivity.IntentForResult chooseFromAlbum(String id, String... pageHas) {
        send("imageUpload_add", id, pageHas);
        // Item 1 of the source chooser is the album; item 0 is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return shadowOf(act).getNextStartedActivityForResult();
    }

    /** Runs the main looper task by task until done; returns the progress messages shown. */
    private List<String> run(BooleanSupplier done) throws Exception {
        List<String> seen = new ArrayList<>();
        // Fails once ten seconds of wall time pass; when idle it sleeps so background work can
        // post, otherwise it runs one task and flushes fragment transactions so a new progress
        // dialog is found at once.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
                act.getSupportFragmentManager().executePendingTransactions();
            }
            String msg = progress();
            // Each distinct message is kept once, in order of first sight.
            if (msg != null && !seen.contains(msg)) {
                seen.add(msg);
            }
        }
        return seen;
    }

    private String progress() {
        QProgressDialogFragment f = (QProgressDialogFragment) act.getSupportFragmentManager()
                .findFragmentByTag(QWebActivityHelper.PROGRESS_DIALOG_TAG);
        // Null when no progress dialog fragment is attached under the helper's tag.
        return f == null ? null : f.getMessage();
    }

    private BooleanSupplier alert(String message) {
        return () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void addFromCameraReturnsTheNewImage() throws Exception {
        send("imageUpload_add", "7", "/page/has.png");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(asList("拍照", "从手机相册选择"), asList(shadowOf(chooser).getItems()));
        shadowOf(chooser).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(act).getNextStartedActivityForResult();
        // The camera request uses code 1001 and the album 1002; the output file must not exist
        // yet, because the camera app writes it.
        assertEquals(1001, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        String path = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        assertFalse(new File(path).exists());
        png(path); // the camera app writes the photo
        shadowOf(act).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // The reply carries the photo path as ext and the file's bytes in Base64 without line
        // breaks.
        JSONObject image = answer("7").getJSONObject(0);
        assertEquals(path, image.getString("ext"));
        assertEquals(Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP),
                image.getString("image"));

        // With three images already on the page, no new chooser is shown: the latest dialog is
        // still the first one.
        send("imageUpload_add", "8", "a", "b", "c");
        assertSame(chooser, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void albumGridTogglesUpToTheLimitAndReturnsNewImages() throws Exception {
        Album.paths = asList(png("a.png"), png("b.png"), png("c.png"), png("d.png"));
        String a = Album.paths.get(0);
        ShadowActivity.IntentForResult album = chooseFromAlbum("9", a);
        assertEquals(1002, album.requestCode);
        Parcel parcel = Parcel.obtain(); // the intent crosses to the chooser as a copy, as on a device
        album.intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MultiPhotoChooserActivity grid = Robolectric.buildActivity(MultiPhotoChooserActivity.class,
                Intent.CREATOR.createFromParcel(parcel)).setup().get();
        GridView view = grid.findViewById(R.id.atom_browser_photo_grid);
        for (int tap : new int[]{1, 2, 3, 2}) { // b, c, d refused at 3, c again
            view.getAdapter().getView(tap, null, view).performClick();
        }
        // a is already on the page and counts toward the limit of 3: b and c fill it, d is refused
        // with a toast, and c again deselects it, leaving a and b, shown as 2 of 3.
        assertEquals("最多只能选择3张图片", ShadowToast.getTextOfLatestToast());
        Button done = grid.findViewById(R.id.atom_browser_photo_done);
        assertEquals("完成(2/3)", done.getText().toString());
        done.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(grid).getResultCode());
        Intent result = shadowOf(grid).getResultIntent();
        assertEquals(asList(a, Album.paths.get(1)), result.getStringArrayListExtra("selectedList"));

        // Only images not already on the page come back: a is dropped, so b is the single reply.
        shadowOf(act).receiveResult(album.intent, Activity.RESULT_OK, result);
        JSONArray images = answer("9");
        assertEquals(1, images.size());
        assertEquals(Album.paths.get(1), images.getJSONObject(0).getString("ext"));
    }

    @Test
    public void uploadPostsEachChosenImageWithProgress() throws Exception {
        GatewayServer gw = GatewayServer.start();
        try {
            GlobalEnv.getInstance().put(GlobalEnv.KEY_UPLOAD_PIC_URL, gw.url("/hotdog"));
            String a = png("a.png"), b = png("b.png");
            ShadowActivity.IntentForResult album = chooseFromAlbum("1");
            shadowOf(act).receiveResult(album.intent, Activity.RESULT_OK,
                    new Intent().putStringArrayListExtra("selectedList", new ArrayList<>(asList(a, b))));

            // Only a and b were chosen, so the third path is skipped: two progress steps, 1 of 2
            // then 2 of 2, and two results, each a url under the gateway's /files/.
            send("imageUpload_upload", "2", a, b, "/not/chosen.png");
            assertEquals(asList("正在上传1/2张图", "正在上传2/2张图"), run(() -> answer("2") != null));
            assertEquals(2, answer("2").size());
            for (Object r : answer("2")) {
                assertTrue(asList(a, b).contains(((JSONObject) r).getString("ext")));
                assertTrue(((JSONObject) r).getString("data").startsWith(gw.url("/files/")));
            }

            // With b deleted only a uploads; the alert reports one failure, and after b is written
            // back, confirming retries just that image, seen as step 2 of 2, and the reply again
            // lists both.
            new File(b).delete();
            send("imageUpload_upload", "3", a, b);
            assertEquals(asList("正在上传1/2张图"), run(alert("您的图片有1张发布失败，是否重新上传失败图片？")));
            Page.idle();
            png(b);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(asList("正在上传2/2张图"), run(() -> answer("3") != null));
            assertEquals(2, answer("3").size());

            // Against a stopped server the first upload fails with a network alert; after it no
            // progress dialog remains and id 4 never gets a reply.
            GatewayServer dead = GatewayServer.start();
            dead.stop();
            GlobalEnv.getInstance().put(GlobalEnv.KEY_UPLOAD_PIC_URL, dead.url("/hotdog"));
            send("imageUpload_upload", "4", a, b);
            assertEquals(asList("正在上传1/2张图"), run(alert("服务中断：由于网络原因，本次上传失败，请您重新提交。")));
            Thread.sleep(300);
            Page.idle();
            assertNull(progress());
            assertNull(answer("4"));
        } finally {
            gw.stop();
        }
    }
}
