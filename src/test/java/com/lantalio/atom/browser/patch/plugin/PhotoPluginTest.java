/*
 * Runs the chooseImage, previewImage and downloadImage plug-ins as a page would call them, with
 * the test acting as camera, album chooser and user. For camera calls, the test reads the
 * MediaStore row the plug-in put in EXTRA_OUTPUT, writes a JPEG to that row's file with file and
 * jpeg, and then returns a result to the activity. Replies are read through answer, and Page.all
 * counts how many replies a callback id received. Album calls drive the chooser activity built
 * from the started intent and feed its result back to the host activity. Downloads by serverId go
 * through a local GatewayServer that is started first and stopped at the end.
 */
package com.lantalio.atom.browser.patch.plugin;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.Page;
import com.lantalio.atom.browser.R;
import com.lantalio.core.basectx.activity.QFragmentActivity;
import com.lantalio.gateway.GatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPluginTest extends PluginPage {

    /** The file of a MediaStore row, where the camera or the album keeps its image. */
    File file(Uri row) {
        // Reads the row's _data column, the file path MediaStore keeps for it; when the row has no
        // entry, the path falls back to "/none".
        Cursor c = act.getContentResolver().query(row, new String[]{"_data"}, null, null, null);
        File f = new File(c.moveToFirst() ? c.getString(0) : "/none");
        c.close();
        // Creates the parent directories so that the FileOutputStream in jpeg can open the file.
        f.getParentFile().mkdirs();
        return f;
    }

    @Test
    public void chooseImageFromCameraAsksPermissionThenRotatesAndThumbnails() throws Exception {
        // Reports external storage as mounted for the camera flow, whose output goes through a
        // MediaStore row.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        // CAMERA is not granted yet, so this call gets no reply and requests the permission with
        // code 230.
        assertNull(call("chooseImage", "c1", "{\"sourceType\":[\"camera\"],\"adjustAngle\":true,"
                + "\"thumbnail\":{\"maxPixel\":50,\"quality\":\"low\"}}"));
        assertEquals(230, shadowOf(act).getLastRequestedPermission().requestCode);
        // The shadow also records the permission request as a started ACTION_REQUEST_PERMISSIONS
        // intent; consuming it here makes the next started activity the camera.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(act).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // Granting the permission and forwarding result 0 resumes the call, which then starts the
        // image-capture intent.
        act.onRequestPermissionsResult(230, new String[]{CAMERA}, new int[]{0});
        Intent camera = shadowOf(act).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes its photo, EXIF-tagged as turned 90 degrees, to the MediaStore row it was given
        ExifInterface exif = new ExifInterface(jpeg(file(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 400, 200).getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        shadowOf(act).receiveResult(camera, Activity.RESULT_OK, null);
        JSONObject data = answer("c1").getJSONObject("data");
        // the localId (identifier prefix + path) is the photo turned upright
        String first = data.getJSONArray("localIds").getString(0);
        // The photo was written as 400x200 with orientation 90, and because adjustAngle is true
        // the localId decodes as 200x400.
        assertEquals("200x400", size(first));
        // A maxPixel of 50 on the upright 200x400 photo scales the long side to 50 and the short
        // side to 25, giving 25x50.
        assertEquals("25x50", size(data.getJSONArray("thumbnails").getString(0)));

        // a second call on the page: only it is answered, with its localIds and the new photo
        call("chooseImage", "c2", "{\"sourceType\":[\"camera\"],\"localIds\":[\"" + first + "\"]}");
        Intent second = shadowOf(act).getNextStartedActivity();
        jpeg(file(second.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 30, 20);
        shadowOf(act).receiveResult(second, Activity.RESULT_OK, null);
        JSONArray ids = answer("c2").getJSONObject("data").getJSONArray("localIds");
        // The id passed in keeps its place ahead of the new photo; the new photo has no EXIF
        // orientation, so it stays 30x20.
        assertEquals(Arrays.asList(first, "30x20"), Arrays.asList(ids.getString(0), size(ids.getString(1))));
        assertEquals(2, ids.size());
        // Each callback id is answered exactly once, so finishing the second camera trip did not
        // reply to c1 again.
        assertEquals(1, Page.all(wv, "c1").size());
        assertEquals(1, Page.all(wv, "c2").size());

        call("chooseImage", "c3", "{\"sourceType\":[\"camera\"]}");
        Intent again = shadowOf(act).getNextStartedActivity();
        Uri row = again.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Cancelling the camera answers 20501, and the MediaStore row made for the photo is
        // removed, so querying it returns no rows.
        shadowOf(act).receiveResult(again, Activity.RESULT_CANCELED, null);
        assertEquals(20501, answer("c3").getIntValue("errcode"));
        try (Cursor c = act.getContentResolver().query(row, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void chooseImageFromAlbumListsTheDevicesImages() throws Exception {
        start();
        String[] paths = new String[3];
        // Three album images, each a MediaStore row with date_added set to 0, 1 and 2 by a later
        // update, and a 60x60 JPEG at its _data path.
        for (int i = 0; i < 3; i++) {
            ContentValues v = new ContentValues();
            v.put("_display_name", i + ".jpg");
            Uri row = act.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            v.put("date_added", i);
            act.getContentResolver().update(row, v, null, null);
            paths[i] = jpeg(file(row), 60, 60).getPath();
        }
        // Count 2, with paths[0] already chosen (its ID-prefixed local id); the call gets no
        // immediate reply and starts the album chooser.
        assertNull(call("chooseImage", "c1", "{\"sourceType\":[\"album\"],\"count\":2,"
                + "\"localIds\":[\"" + ID + paths[0] + "\"]}"));
        Intent album = shadowOf(act).getNextStartedActivity();
        QFragmentActivity chooser = Robolectric.buildActivity(QFragmentActivity.class, album).setup().get();
        GridView grid = chooser.findViewById(R.id.atom_browser_photo_grid);
        // The grid lists images newest first by date_added: paths[2], paths[1], paths[0].
        assertEquals(Arrays.asList(paths[2], paths[1], paths[0]),
                Arrays.asList(grid.getAdapter().getItem(0), grid.getAdapter().getItem(1), grid.getAdapter().getItem(2)));
        // Because paths[0] arrives preselected, clicking paths[2] reaches the limit of 2 and the
        // click on paths[1] is not added, as the done label and the result show.
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        TextView done = chooser.findViewById(R.id.atom_browser_photo_done);
        assertEquals("完成(2/2)", done.getText().toString());
        done.performClick();
        assertTrue(chooser.isFinishing());
        // Hands the chooser's result code and intent back to the host activity, as the system
        // would on its return.
        shadowOf(act).receiveResult(album, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The reply keeps the preselected id first, followed by the newly picked image, both with
        // the ID prefix.
        assertEquals(JSONArray.parseArray("[\"" + ID + paths[0] + "\",\"" + ID + paths[2] + "\"]"),
                answer("c1").getJSONObject("data").getJSONArray("localIds"));
    }

    @Test
    public void chooseImageErrors() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        start();
        // A count of 10 answers 10004, a quality of 101 answers 10002, and a count of 1 with one
        // localId already given answers 20502, all synchronously.
        assertEquals(10004, call("chooseImage", "c1", "{\"count\":10}").getIntValue("errcode"));
        assertEquals(10002, call("chooseImage", "c2", "{\"thumbnail\":{\"quality\":101}}").getIntValue("errcode"));
        assertEquals(20502, call("chooseImage", "c3", "{\"count\":1,\"localIds\":[\"/a.jpg\"]}").getIntValue("errcode"));
        // With no sourceType an alert dialog is shown; cancelling it answers 20501 only after the
        // main looper runs.
        call("chooseImage", "c4", "{}");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Page.idle();
        assertEquals(20501, answer("c4").getIntValue("errcode"));
        call("chooseImage", "c5", "{\"sourceType\":[\"camera\"]}");
        Intent camera = shadowOf(act).getNextStartedActivity();
        // the photo's MediaStore row is gone when the camera returns
        act.getContentResolver().delete(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null);
        shadowOf(act).receiveResult(camera, Activity.RESULT_OK, null);
        // A camera result whose row has disappeared answers 20503.
        assertEquals(20503, answer("c5").getIntValue("errcode"));
        call("chooseImage", "c6", "{\"sourceType\":[\"album\"]}");
        // An OK album result with an empty selectedList answers 20512.
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("selectedList", new ArrayList<String>()));
        assertEquals(20512, answer("c6").getIntValue("errcode"));
    }

    @Test
    public void chooseImageCancelButtonAnswers20501() {
        start();
        call("chooseImage", "c1", "{}");
        // The negative button leads to the same 20501 reply as cancelling the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Page.idle();
        assertEquals(20501, answer("c1").getIntValue("errcode"));
    }

    @Test
    public void previewImageShowsTheUrlsOnCurrent() {
        start();
        String urls = "[\"file:///p/1.jpg\",\"file:///p/2.jpg\",\"file:///p/3.jpg\"]";
        // current is the second of three URLs, so the preview opens on page index 1 and the
        // indicator shows 2/3.
        assertEquals(true, call("previewImage", "c1", "{\"current\":\"file:///p/2.jpg\",\"urls\":" + urls + "}")
                .getBoolean("ret"));
        QFragmentActivity preview = Robolectric.buildActivity(QFragmentActivity.class,
                shadowOf(act).getNextStartedActivity()).setup().get();
        assertEquals("2/3", ((TextView) preview.findViewById(R.id.atom_browser_txIndicator)).getText().toString());
        assertEquals(1, ((ViewPager) preview.findViewById(R.id.atom_browser_web_image_pager)).getCurrentItem());
        // A current with no urls list answers 20509 at once.
        assertEquals(20509, call("previewImage", "c2", "{\"current\":\"x\"}").getIntValue("errcode"));
    }

    @Test
    public void downloadImageSavesUnderHyPhoto() throws Exception {
        GatewayServer gw = GatewayServer.start();
        start();
        // Downloaded images are saved in HyPhoto under the app's files directory.
        File dir = new File(act.getFilesDir(), "HyPhoto");
        File img = jpeg(new File(Environment.getExternalStorageDirectory(), "d.jpg"), 80, 60);
        byte[] bytes = Files.readAllBytes(img.toPath());
        String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
        assertEquals(true, call("downloadImage", "c1", "{\"base64DataString\":\"" + base64 + "\"}").getBoolean("ret"));
        // The single saved file must match the original JPEG byte for byte.
        assertArrayEquals(bytes, Files.readAllBytes(dir.listFiles()[0].toPath()));
        // Uploading the image to the gateway gives a serverId, which the next download fetches.
        call("uploadImage", "c2", "{\"localId\":\"" + img + "\",\"serverAddress\":\"" + gw.url("/upload") + "\"}");
        String serverId = await("c2").getJSONObject("data").getString("serverId");
        // a serverId download answers once it has ended: success with the file saved, or 20510
        call("downloadImage", "c3", "{\"serverId\":\"" + serverId + "\"}");
        assertEquals(true, await("c3").getBoolean("ret"));
        // The serverId download adds a second file, and both files hold the original bytes.
        assertEquals(2, dir.list().length);
        for (File f : dir.listFiles()) {
            assertArrayEquals(bytes, Files.readAllBytes(f.toPath()));
        }
        call("downloadImage", "c4", "{\"serverId\":\"" + gw.url("/files/none.jpg") + "\"}");
        assertEquals(20510, await("c4").getIntValue("errcode"));
        // A missing file on the gateway answers 20510 exactly once.
        assertEquals(1, Page.all(wv, "c4").size());
        // A base64DataString that is too short to decode answers 20510 synchronously.
        assertEquals(20510, call("downloadImage", "c5", "{\"base64DataString\":\"A\"}").getIntValue("errcode"));
        gw.stop();
    }
}
