/*
 * Handles the uploadImage call from a hybrid web page. It reads a local image id, server address,
 * extra form fields, field name and quality from the call's JSON, turns the id into a file path,
 * and posts the file as multipart/form-data. Images whose longer side exceeds 800 pixels are first
 * re-encoded as JPEG into a cache folder. The HTTP work runs on a new thread, and the result goes
 * back through the JSResponse as a serverId or the fixed error. Context and quality are fields set
 * by each call and read later during compression.
 */
package com.lantalio.atom.browser.patch.plugin.uploadpic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.utils.QWebUtil;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.util.HyWebSynCookieUtil;
import com.lantalio.storage.Storage;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class ImageUploadPlugin implements HyPlugin {
    public static final String DOMAIN = "tripsite.example";

    private static final String LINE_END = "\r\n";
    private static final String PREFIX = "--";
    // 定义BOUNDARY常量
    private static final String BOUNDARY = UUID.randomUUID().toString();

    private static final String CHARSET = "utf-8";
    private int readTimeOut = 30000;
    private int connectTimeout = 30000;
    private static final String TAG = "ImageUploadPlugin";

    private Context context;
    public static final String TEMP_DIR = "HyPhoto";

    private File mCacheFile = null;

    /**
     * Set by each receiveJsMsg call and read by checkImageSize through swithQuality; an empty
     * value means no quality was given.
     */
    private String quality = "";
    private int compressQuality = 0;
    private static int requestTime = 0;

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @PluginAnnotation(name = "uploadImage")
    public void receiveJsMsg(JSResponse response, String action) {
        ContextParam param = response.getContextParam();
        // A call without data gets no response at all, neither success nor error.
        if (param == null || param.data == null) {
            return;
        }

        context = param.hyView.getContext();

        Map<String, String> params = new HashMap<String, String>();
        String path = null;
        String url = null;
        String key = "file";
        try {
            JSONObject object = new JSONObject(param.data);
            Object paths = object.get("localId");
            // localId may be an array, of which only the first entry is uploaded, or a single
            // string.
            if (paths instanceof JSONArray) {
                path = (String) ((JSONArray) paths).get(0);
            } else {
                path = object.getString("localId");
            }

            // The id is URL-decoded before the identifier prefix is removed, so an encoded prefix
            // still matches.
            path = getOriginalUrl(response, URLDecoder.decode(path, "UTF-8"));
            url = URLDecoder.decode(object.getString("serverAddress"), "UTF-8");

            if (object.containsKey("serverParams")) {
                JSONObject serverParams = object.getJSONObject("serverParams");
                // Every serverParams entry becomes a text form field; a value that fails to read
                // as a string is kept as null under its key.
                Iterator<?> it = serverParams.keySet().iterator();
                while (it.hasNext()) {
                    String param_name = String.valueOf(it.next());
                    String param_value = null;
                    try {
                        param_value = serverParams.getString(param_name);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    params.put(param_name, param_value);
                }
            }
            if (object.containsKey("fileKey")) {
                key = object.getString("fileKey");
            } else {
                key = "file";
            }

            if (object.containsKey("quality")) {
                quality = object.getString("quality");
            } else {
                quality = "";
            }
        } catch (Exception e) {
            // Any parsing failure, such as a missing serverAddress or localId, ends in the error
            // response and no upload.
            sendErrorMessage(response);
            return;
        }
        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            sendErrorMessage(response);
            return;
        }
        // Cookies are looked up by the upload URL's host, so the request carries the cookies held
        // for that host.
        String cookie = HyWebSynCookieUtil.getCookie(u.getHost());
        uploadFile(response, path, key, url, params, cookie);
    }

    private String getIdentify(JSResponse response) {
        // Looks up the prefix that marks local resource ids in this web view; getOriginalUrl falls
        // back to a default when this is null.
        return response.getContextParam().hyView.getHyIWebViewV3().getData("hy_img_identifier:");
    }

    private String getOriginalUrl(JSResponse response, String path) {
        String identifier = getIdentify(response);
        if (identifier == null) {
            identifier = "hylocalresource:";
        }

        // Everything up to and including the first occurrence of the identifier is dropped, so
        // "hylocalresource:/sdcard/a.jpg" becomes "/sdcard/a.jpg". A path without the identifier
        // passes through unchanged.
        if (path != null)
            if (path.contains(identifier)) {
                int index = path.indexOf(identifier);
                path = path.substring(index + identifier.length());
            }

        return path;
    }

    private void uploadFile(JSResponse response, String path, final String key, String url,
            Map<String, String> params,
            String cookie) {
        // Only paths accepted by QWebUtil.isSharedImagePath are uploaded; others get the error and
        // a toast, as does any failure during resizing.
        if (path == null || !QWebUtil.isSharedImagePath(path)) {
            sendErrorMessage(response);
            Toast.makeText(context, "文件不存在", Toast.LENGTH_LONG).show();
            return;
        }
        try {
            // checkImageSize returns either a compressed copy or the original path, so the file
            // sent may not be the one named by localId.
            String newPath = checkImageSize(path);
            uploadFile(response, new File(newPath), key, url, params, cookie);
        } catch (Exception e) {
            sendErrorMessage(response);
            Toast.makeText(context, "文件不存在", Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void uploadFile(final JSResponse response, final File file, final String key, final String url,
            final Map<String, String> params, final String cookie) {
        if ((null == file) || (!file.exists())) {
            sendErrorMessage(response);
            Toast.makeText(context, "文件不存在", Toast.LENGTH_LONG).show();
            return;
        }
        // This plain thread has no pool or cancellation, and the response is answered from this
        // thread when the upload ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                toUploadFile(response, file, key, url, params, cookie);
            }
        }).start();

    }

    final void toUploadFile(JSResponse response, File file, String key, String url,
            Map<String, String> params,
            String cookie) {
        try {
            URL url1 = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) url1.openConnection();
            conn.setReadTimeout(readTimeOut);
            conn.setConnectTimeout(connectTimeout);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false); // Post 请求不能使用缓存
            // 设定请求的方法为"POST"，默认是GET
            conn.setRequestMethod("POST");
            // 设置参数类型是表单
            conn.setRequestProperty("Charset", CHARSET);
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
            // The boundary in this header must match the one written between parts below, which is
            // why both use BOUNDARY.
            conn.setRequestProperty("Content-Type", "multipart/form-data;"
                    + " boundary=" + BOUNDARY);
            if (!TextUtils.isEmpty(cookie)) {
                conn.setRequestProperty("Cookie", cookie);
            }
            DataOutputStream ds = new DataOutputStream(conn.getOutputStream());
            // For a field token=abc, this writes "--" and the boundary, a header naming token, an
            // empty line and then "abc", with every line ended by CRLF.
            if (params != null && params.size() > 0) {
                Iterator<String> it = params.keySet().iterator();
                while (it.hasNext()) {
                    StringBuffer sb = new StringBuffer();
                    String paramName = it.next();
                    String value = params.get(paramName);
                    sb.append(PREFIX);
                    sb.append(BOUNDARY);
                    sb.append(LINE_END);// 参数头设为属性字段 name是字段名,注意这里只有一个\r\n
                    sb.append("Content-Disposition: form-data; name=\"")
                            .append(paramName).append("\"")
                            .append(LINE_END);
                    sb.append(LINE_END);
                    sb.append(value).append(LINE_END);
                    byte[] data = sb.toString().getBytes();
                    ds.write(data);
                }
            }

            StringBuffer sb1 = new StringBuffer();
            sb1.append(PREFIX);
            sb1.append(BOUNDARY);
            sb1.append(LINE_END);
            // The file part uses the caller's key as the field name and the file's own name. That
            // is the hash-named cache file when the image was shrunk.
            sb1.append("Content-Disposition: form-data; "
                    + "name=\"" + key + "\"; filename=\""
                    + file.getName() + "\"" + LINE_END);
            // The part is always labelled image/jpeg, even when the original file is sent
            // unchanged.
            sb1.append("Content-Type: image/jpeg" + LINE_END);
            sb1.append(LINE_END);
            byte[] data1 = sb1.toString().getBytes();
            ds.write(data1);
            FileInputStream fis = new FileInputStream(file);
            int len = 0;
            byte[] buff = new byte[1024];

            while ((len = fis.read(buff)) != -1) {
                ds.write(buff, 0, len);
            }
            fis.close();

            // The CRLF ends the file bytes, and "--" boundary "--" is the closing delimiter the
            // multipart format requires after the last part.
            ds.write(LINE_END.getBytes());
            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes(); // 数据结束标志
            ds.write(end_data);
            ds.flush();
            conn.connect();

            // getResponseCode waits for the server reply; any status other than 200 is reported as
            // the same error.
            int res = conn.getResponseCode();
            if (res == 200) {
                InputStream is = conn.getInputStream();
                InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                StringBuffer sb2 = new StringBuffer();
                int ch = -1;
                while ((ch = reader.read()) != -1) {
                    sb2.append((char) ch);
                }
                String str = sb2.toString();

                String serverId = null;
                try {
                    // The body must parse as a JSON object. Its "data" field becomes serverId, and
                    // a body without "data" still succeeds with serverId null.
                    JSONObject jsonObject = JSONObject.parseObject(str);
                    if (jsonObject != null && !TextUtils.isEmpty(jsonObject.toString())) {
                        if (jsonObject.containsKey("data")) {
                            serverId = jsonObject.getString("data");
                        }
                        JSONObject object = new JSONObject();
                        object.put("serverId", serverId);

                        sendSuccessMessage(response, object);
                    } else {
                        sendErrorMessage(response);
                    }
                } catch (JSONException e) {
                    sendErrorMessage(response);
                }
            } else {
                sendErrorMessage(response);
            }
        } catch (MalformedURLException e) {
            sendErrorMessage(response);
        } catch (IOException e) {
            sendErrorMessage(response);
        }
    }

    private void sendErrorMessage(JSResponse response) {
        // Every failure path reports this one code and message, so the page cannot tell the causes
        // apart.
        response.error(20504, "上传图片失败！", null);
    }

    private void sendSuccessMessage(JSResponse response, JSONObject object) {
        response.success(object);
    }

    /**
     * Maps quality names to JPEG quality values: original 100, high 90, middle 60, low 40.
     */
    private void swithQuality(String quality) {
        if (TextUtils.isEmpty(quality)) {
            compressQuality = 60;
        } else {
            if (quality.equals("original")) {
                compressQuality = 100;
            } else if (quality.equals("high")) {
                compressQuality = 90;
            } else if (quality.equals("middle")) {
                compressQuality = 60;
            } else if (quality.equals("low")) {
                compressQuality = 40;
            }

        }
    }

    /**
     * 对图片进行压缩操作
     */
    private String checkImageSize(String path) {
        FileOutputStream fos = null;
        Bitmap bitmap = null;
        File origainFile = new File(path);
        String newPath = path;

        BitmapFactory.Options imageSize = QWebUtil.getImageSize(path);
        // Compression depends on the longer side: 1200x900 gives 1200, which is over 800, so the
        // image is shrunk, while 800x600 is sent as it is.
        int compressSize = Math.max(imageSize.outHeight, imageSize.outWidth);
        if (compressSize > 800) {
            try {
                // The source is decoded through getThumbnail with 800 as its size argument, and
                // the result is always re-encoded as JPEG.
                bitmap = QWebUtil.getThumbnail(origainFile, 800);
                mCacheFile = new File(Storage.getFileDir(context), TEMP_DIR);

                // The cache name comes from hashing the source path, so uploading the same path
                // again overwrites the earlier copy.
                File cacheFile = new File(mCacheFile,
                        QWebUtil.hashKeyForDisk(path) + ".jpg");

                // If the cache folder cannot be created, or anything throws, newPath stays the
                // original path and the full-size file is uploaded.
                if (mCacheFile.exists() || mCacheFile.mkdirs()) {
                    fos = new FileOutputStream(cacheFile);
                    // swithQuality sets a named level, or 60 for none; another name keeps 90.
                    compressQuality = 90;
                    swithQuality(quality);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, fos);
                    newPath = cacheFile.getAbsolutePath();
                }
            } catch (Exception e) {
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
        return newPath;
    }

}
