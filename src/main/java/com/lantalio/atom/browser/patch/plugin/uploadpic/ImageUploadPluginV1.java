/*
 * Handles the JavaScript bridge action uploadImage.v1, which uploads a local image to a server
 * address given by the page. receiveJsMsg parses the JSON payload into a path, target address,
 * extra form fields, form key, JPEG quality and pixel limit. It passes them to the path-based
 * uploadFile, which checks the image, lets checkImageSize re-encode it when needed, and hands the
 * resulting File to the multipart uploadFile. The multipart upload posts asynchronously on the
 * client built in onCreate, so onCreate must run before any call. The context field is overwritten
 * on every call and read later for toasts and the cache directory.
 */
package com.lantalio.atom.browser.patch.plugin.uploadpic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.utils.QWebUtil;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.util.HyWebSynCookieUtil;
import com.lantalio.storage.Storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ImageUploadPluginV1 implements HyPlugin {
    /**
     * Stays null until onCreate builds it; every upload reuses this one client.
     */
    private OkHttpClient client = null;
    /**
     * Reassigned on every resize to the cache directory under the app file dir.
     */
    private File mCacheFile = null;
    private Context context;
    public static final String TEMP_DIR = "HyPhoto";
    public static final String DOMAIN = "travel-app.example";

    @Override
    public void onCreate() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(30, TimeUnit.SECONDS);//读取超时
        builder.writeTimeout(10, TimeUnit.SECONDS);//写超时
        builder.connectTimeout(10, TimeUnit.SECONDS);//设置连接超时时间
        client = builder.build();
    }

    @Override
    public void onDestory() {

    }

    /**
     * Parse failures reply with code 1, while an out-of-range quality or maxPixel replies with
     * 10002; a missing context param or data returns with no reply at all.
     */
    @PluginAnnotation(name = "uploadImage.v1")
    public void receiveJsMsg(JSResponse response, String action) {
        ContextParam contextParam = response.getContextParam();
        if (contextParam == null || contextParam.data == null) {
            return;
        }
        context = contextParam.hyView.getContext();
        String localId;
        String serverAddress;
        Map<String, String> mapPairs = new HashMap<String, String>();
        // -1 means no pixel limit, and quality 100 means no re-encode unless a resize is
        // triggered.
        int maxPixel = -1;
        int quality = 100;
        String fileKey = "file";
        try {
            JSONObject jsonObject = new JSONObject(contextParam.data);
            String localPath = jsonObject.getString("localId");
            // The path is URL-decoded first and then stripped of its identifier prefix, e.g.
            // "hylocalresource:/sdcard/a.png" becomes "/sdcard/a.png".
            localId = getOriginalUrl(response, URLDecoder.decode(localPath, "UTF-8"));
            serverAddress = URLDecoder.decode(jsonObject.getString("serverAddress"), "UTF-8");
            if (jsonObject.containsKey("serverParams")) {
                JSONObject serverParams = jsonObject.getJSONObject("serverParams");
                for (Object key : serverParams.keySet()) {
                    String paramName = String.valueOf(key);
                    // If reading the value throws, the key is still added, with a null value.
                    String value = null;
                    try {
                        value = serverParams.getString(paramName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mapPairs.put(paramName, value);
                }
            }
            if (jsonObject.containsKey("fileKey")) {
                fileKey = jsonObject.getString("fileKey");
            }
            if (jsonObject.containsKey("quality")) {
                Object qualityObj = jsonObject.get("quality");
                // Named levels go through swithQuality, while integers must lie within 0 to 100.
                if (qualityObj instanceof String) {
                    quality = swithQuality((String) qualityObj);
                } else if (qualityObj instanceof Integer) {
                    quality = (Integer) qualityObj;
                    if (quality < 0 || quality > 100) {
                        response.error(10002, "quality 参数异常", null);
                        return;
                    }
                } else {
                    response.error(10002, "quality 参数异常", null);
                    return;
                }
            }
            if (jsonObject.containsKey("maxPixel")) {
                // A value that cannot be read as an integer throws and ends in the outer catch
                // below.
                maxPixel = jsonObject.getInteger("maxPixel");
                if (maxPixel <= 0) {
                    response.error(10002, "quality 参数异常", null);
                    return;
                }
            }
        } catch (Exception e) {
            // Any exception here, including a missing localId or serverAddress, gives the generic
            // code 1 error.
            sendErrorMessage(response);
            return;
        }

        uploadFile(response, localId, fileKey, serverAddress, mapPairs, maxPixel, quality);
    }

    private void uploadFile(JSResponse jsResponse, String url, String fileKey, String serverAddress, Map<String, String> mapPairs, int maxPixel, int quality) {
        // On a null path only a toast is shown and the page gets no reply.
        if (url == null) {
            Toast.makeText(context, "文件不存在", Toast.LENGTH_LONG).show();
        } else {
            try {
                // Both checks must pass: the path must decode to positive dimensions and be
                // accepted by QWebUtil.isSharedImagePath.
                if (!isImageFile(url) || !QWebUtil.isSharedImagePath(url)) {
                    sendErrorMessage(jsResponse);
                    return;
                }
                // This is either the original path or the path of a re-encoded JPEG copy in the
                // cache directory.
                String newPath = checkImageSize(url, maxPixel, quality);
                uploadFile(jsResponse, new File(newPath), fileKey, serverAddress, mapPairs);
            } catch (Exception e) {
                sendErrorMessage(jsResponse);
                Toast.makeText(context, "文件不存在", Toast.LENGTH_LONG).show();
            }
        }
    }

    /* 上传文件 */
    private void uploadFile(JSResponse jsResponse, File file, String fileKey, String serverAddress, Map<String, String> mapPairs) {
        /* 判断文件是否存在 */
        if (file == null || !file.exists()) {
            // A missing file only shows a toast, so the page never receives success or error.
            Toast.makeText(context, "文件不存在", Toast.LENGTH_LONG).show();
        } else {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            // 循环加入各个参数
            if (mapPairs != null && mapPairs.size() > 0) {
                for (String key : mapPairs.keySet()) {
                    // Extra fields are added before the file part, in HashMap order, which is
                    // unspecified.
                    builder.addFormDataPart(key, mapPairs.get(key));
                }
            }
            builder.addFormDataPart(fileKey, file.getName(), RequestBody.create(MEDIA_TYPE_IMAGE, file));
            MultipartBody requestBody = builder.build();
            // Cookies stored for the target address are attached, so the upload shares the web
            // session.
            String cookie = HyWebSynCookieUtil.getCookie(serverAddress);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(serverAddress);
            if (cookie != null) {
                requestBuilder.addHeader("Cookie", cookie);
            }
            requestBuilder.post(requestBody);
            Request request = requestBuilder.build();
            // Callbacks run on an OkHttp worker thread, and the page is answered from there.
            this.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    sendErrorMessage(jsResponse);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        JSONObject js = new JSONObject();
                        // The whole response body becomes serverId, e.g. a body of "abc123" gives
                        // {"serverId":"abc123"}; string() also consumes and closes the body.
                        js.put("serverId", response.body().string());
                        sendSuccessMessage(jsResponse, js);
                    } else {
                        // Closing here releases the connection, since the body is never read on
                        // this branch.
                        response.close();
                        sendErrorMessage(jsResponse);
                    }

                }
            });
        }
    }

    private static final MediaType MEDIA_TYPE_IMAGE = MediaType
            .parse("image/*");

    private boolean isImageFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return false;
        }
        BitmapFactory.Options options = QWebUtil.getImageSize(path);
        // A null result or a non-positive width or height means the file is not treated as an
        // image.
        return options != null && options.outWidth > 0 && options.outHeight > 0;
    }

    private String getIdentify(JSResponse jsResponse) {
        ContextParam contextParam = jsResponse.getContextParam();
        // The page may set its own prefix under this key; getOriginalUrl falls back to the default
        // when this returns null.
        return contextParam.hyView.getHyIWebViewV3().getData("hy_img_identifier:");
    }

    private String getOriginalUrl(JSResponse jsResponse, String localId) {
        String replaceStr = getIdentify(jsResponse);
        if (replaceStr == null) {
            replaceStr = "hylocalresource:";
        }
        // The prefix need not be at the start: everything after its first occurrence is kept, e.g.
        // "x/hylocalresource:/a.jpg" gives "/a.jpg".
        if (localId == null || !localId.contains(replaceStr)) {
            return localId;
        } else {
            int index = localId.indexOf(replaceStr);
            return localId.substring(index + replaceStr.length());
        }
    }

    final void sendErrorMessage(JSResponse jsResponse) {
        // Every upload failure uses code 1 with the same message.
        jsResponse.error(1, "上传图片失败！", null);
    }

    final void sendSuccessMessage(JSResponse jsResponse, JSONObject jsonObject) {
        jsResponse.success(jsonObject);
    }

    private int swithQuality(String quality) {
        // Null, empty and unknown strings all map to 100, e.g. "middle" gives 70 and "foo" gives
        // 100.
        if (TextUtils.isEmpty(quality) || quality.equals("original")) {
            return 100;
        }
        if (quality.equals("high")) {
            return 90;
        }
        if (quality.equals("middle")) {
            return 70;
        }
        if (quality.equals("low")) {
            return 50;
        }
        return 100;
    }

    /** 通过设置一定的缩放比，将图片转换成一定大小 */
    private String checkImageSize(String imgpath, int maxPixel, int quality) {
        String newUrl = imgpath;
        File bmpFile = new File(imgpath);
        FileOutputStream stream = null;
        Bitmap thumbBmp = null;
        // 获得图片的宽，高
        BitmapFactory.Options options = QWebUtil.getImageSize(imgpath);
        // Since && binds tighter than ||, a re-encode happens when quality is below 100, or when a
        // limit is set and the longest side exceeds it. For example, 4000x3000 with maxPixel 1080
        // is resized, while quality 100 with maxPixel -1 returns the original path.
        if (quality < 100 || maxPixel != -1 && Math.max(options.outHeight, options.outWidth) > maxPixel) {
            try {
                thumbBmp = QWebUtil.getThumbnail(bmpFile, maxPixel);
                mCacheFile = new File(Storage.getFileDir(context), TEMP_DIR);
                // The name is a hash of the source path, so re-encoding the same source overwrites
                // its earlier copy.
                File imageFile = new File(mCacheFile, QWebUtil.hashKeyForDisk(imgpath) + ".jpg");
                // If the directory cannot be created, newUrl keeps the original path and the
                // bitmap is still recycled.
                if (mCacheFile.exists() || mCacheFile.mkdirs()) {
                    stream = new FileOutputStream(imageFile);
                    thumbBmp.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                    newUrl = imageFile.getAbsolutePath();
                }
            } catch (Exception e) {
                // Any failure while re-encoding falls back to the original path, and the finally
                // block still closes the stream.
                return newUrl;
            } finally {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {
                }
                if (thumbBmp != null) {
                    // The bitmap is only needed for compress, so it is freed here on every path.
                    thumbBmp.recycle();
                }
            }
        }
        return newUrl;
    }
}
