/*
 * Checks uploadImage and uploadImage.v1 against a local GatewayServer; setUp gives each test a
 * fresh server, a fresh page and a 1600x1200 JPEG on external storage, and tearDown stops the
 * server. upload posts the image's local id, the server address, serverParams and fileKey, then
 * waits for the reply. uploadImage's serverId is a URL on the gateway, while uploadImage.v1
 * returns the server's whole reply as serverId, and v1Url reads the URL from it. Image sizes are
 * checked by fetching the uploaded files back from the gateway.
 */
package com.lantalio.atom.browser.patch.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.Page;
import com.lantalio.gateway.GatewayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Recorder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadPluginsTest extends PluginPage {
    GatewayServer gw;
    String image;

    @Before
    public void setUp() throws Exception {
        gw = GatewayServer.start();
        start();
        // 1600x1200 gives the scaling checks a known starting size.
        image = jpeg(new File(Environment.getExternalStorageDirectory(), "p.jpg"), 1600, 1200).getPath();
    }

    @After
    public void tearDown() {
        gw.stop();
    }

    JSONObject upload(String handler, String id, String address, String more) {
        // more is spliced inside the JSON object before its closing brace, so it must start with a
        // comma, e.g. ",\"maxPixel\":400".
        call(handler, id, "{\"localId\":\"" + ID + image + "\",\"serverAddress\":\"" + gw.url(address)
                + "\",\"serverParams\":{\"kind\":\"room\"},\"fileKey\":\"photo\"" + more + "}");
        return await(id);
    }

    /** uploadImage answers the server's data; uploadImage.v1 the server's whole answer. */
    static String serverId(JSONObject answer) {
        return answer.getJSONObject("data").getString("serverId");
    }

    static String v1Url(JSONObject answer) {
        // Here serverId is itself JSON text, and its data field holds the uploaded file's URL.
        return JSONObject.parseObject(serverId(answer)).getString("data");
    }

    @Test
    public void uploadImagePostsTheImageScaledDown() throws Exception {
        String serverId = serverId(upload("uploadImage", "c1", "/upload", ""));
        assertTrue(serverId, serverId.startsWith(gw.url("/files/")));
        // Plain uploadImage stores the 1600x1200 image as 800x600.
        assertEquals("800x600", size(serverId));
        // A bare path with no ID prefix and no server address answers 20504 at once.
        assertEquals(20504, call("uploadImage", "c2", "{\"localId\":\"" + image + "\"}").getIntValue("errcode"));
        // An address the gateway does not serve answers 20504 once the request ends.
        assertEquals(20504, upload("uploadImage", "c3", "/no-such-service", "").getIntValue("errcode"));
        // A file under the app's own files directory is refused: uploadImage answers 20504 and
        // uploadImage.v1 errcode 1.
        image = jpeg(new File(act.getFilesDir(), "own.jpg"), 10, 10).getPath();
        assertEquals(20504, upload("uploadImage", "c4", "/upload", "").getIntValue("errcode"));
        assertEquals(1, upload("uploadImage.v1", "c5", "/upload", "").getIntValue("errcode"));
    }

    @Test
    public void uploadImageV1ScalesToMaxPixelWithItsQuality() throws Exception {
        String lowUrl = v1Url(upload("uploadImage.v1", "c1", "/upload", ",\"maxPixel\":400,\"quality\":\"low\""));
        String bestUrl = v1Url(upload("uploadImage.v1", "c2", "/upload", ",\"maxPixel\":400,\"quality\":100"));
        // A maxPixel of 400 on 1600x1200 sets the long side to 400 and the short side to 300.
        assertEquals("400x300", size(lowUrl));
        // Same dimensions, but the low quality file has fewer bytes than the one saved at quality
        // 100.
        assertTrue(bytes(lowUrl) < bytes(bestUrl));
        // Without maxPixel or quality, v1 uploads at the full 1600x1200.
        assertEquals("1600x1200", size(v1Url(upload("uploadImage.v1", "c3", "/upload", ""))));

        // A quality of 101 and a maxPixel of 0 are both rejected synchronously with 10002.
        assertEquals(10002, call("uploadImage.v1", "c4", "{\"localId\":\"" + image + "\",\"serverAddress\":\""
                + gw.url("/upload") + "\",\"quality\":101}").getIntValue("errcode"));
        assertEquals(10002, call("uploadImage.v1", "c5", "{\"localId\":\"" + image + "\",\"serverAddress\":\""
                + gw.url("/upload") + "\",\"maxPixel\":0}").getIntValue("errcode"));
        // Overwrites the image with text, so it can no longer be decoded.
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write("not an image".getBytes());
        }
        call("uploadImage.v1", "c6", "{\"localId\":\"" + image + "\",\"serverAddress\":\"" + gw.url("/upload") + "\"}");
        // Read with answer rather than await, so the errcode 1 for the undecodable file must
        // already be recorded when call returns.
        assertEquals(1, answer("c6").getIntValue("errcode"));
    }

    static int bytes(String url) throws Exception {
        // Reads the whole response body; only its length is used.
        return new URL(url).openStream().readAllBytes().length;
    }
}
