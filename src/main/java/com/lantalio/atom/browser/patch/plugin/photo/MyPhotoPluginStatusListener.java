/*
 * Carries one chooseImage request from its options to its reply. The constructor reads the
 * thumbnail, quality and angle options, stores a path prefix on the web view, and asks PhotoPlugin
 * to open the camera or album. onActivityResult turns the result into a JSON reply through
 * getImgPathJSON, which puts the stored prefix on each path and can add thumbnails. It reads
 * selectedList, mCapturePath, context and handler from PhotoPlugin, so a camera photo is appended
 * to the paths chosen earlier in the same request.
 */
package com.lantalio.atom.browser.patch.plugin.photo;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.patch.plugin.photo.utils.MediaScannerClient;
import com.lantalio.atom.browser.utils.UriUtils;
import com.lantalio.hy.context.HyStatusListener;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.tools.log.QLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 监听相册选择后的回调
 */
class MyPhotoPluginStatusListener implements HyStatusListener {

    /**
     * The response that receives the reply. Each handled branch of onActivityResult calls error or
     * success on it exactly once.
     */
    JSResponse jsRes = null;
    final PhotoPlugin photoPlugin;

    /**
     * Set whenever the options contain a thumbnail key, even an empty object, and then every reply
     * carries a thumbnails array.
     */
    private boolean hasThumbnail = false;
    /**
     * Thumbnail size limit in pixels. The value -1 means none was given, and getThumbnailImagePath
     * then re-encodes the full image.
     */
    private int maxPixel = -1;
    /**
     * JPEG quality from 0 to 100, used only when writing thumbnails.
     */
    private int quality = 100;
    /**
     * When true, camera photos are rotated by their EXIF orientation before being returned; album
     * picks are left as they are.
     */
    private boolean adjustAngle = false;

    // 初始化需要用到的参数
    public MyPhotoPluginStatusListener(PhotoPlugin photoPlugin, JSResponse jsRes) {
        // The constructor parses the options, sets the identifier and only then starts
        // chooseImage. Any parsing exception reports 10002 and returns before chooseImage,
        // although receiveJsMsg still registers this listener.
        this.photoPlugin = photoPlugin;
        this.jsRes = jsRes;
        try {
            // If data is null, the first containsKey throws, and the catch below answers with
            // 10002.
            JSONObject data = jsRes.getContextParam().data;

            if (data.containsKey("adjustAngle")) {
                adjustAngle = data.getBoolean("adjustAngle");
            }

            if (data.containsKey("thumbnail")) {
                hasThumbnail = true;
                JSONObject obj = data.getJSONObject("thumbnail");

                if (obj.containsKey("maxPixel")) {
                    maxPixel = obj.getInteger("maxPixel");
                }

                if (obj.containsKey("quality")) {
                    // The quality option may be a keyword string or an integer. Any other JSON
                    // type, such as a boolean, takes the error branch.
                    Object property = obj.get("quality");

                    if (property instanceof String) {
                        quality = parseQuality((String) property);
                    } else if (property instanceof Integer) {// 数值型
                        quality = (int) property;
                        // Both 0 and 100 are accepted; -1 or 101 is rejected with 10002.
                        if (quality < 0 || quality > 100) {
                            jsRes.error(10002, "quality 参数异常", null);
                            return;
                        }
                    } else {
                        jsRes.error(10002, "quality 参数异常", null);
                        return;
                    }
                }
            }

            // The prefix chosen here is put before every returned path and is stripped from
            // incoming localIds by getOriginalUrl. "remote" selects "//imghy"; any other value, or
            // no key, selects "hylocalresource:".
            if (data.containsKey("resType")) {
                String resType = data.getString("resType");
                if ("remote".equals(resType)) {
                    jsRes.getContextParam().hyView.getHyIWebViewV3().setData("hy_img_identifier:",
                            "//imghy");
                } else {
                    jsRes.getContextParam().hyView.getHyIWebViewV3().setData("hy_img_identifier:",
                            "hylocalresource:");
                }
            } else {
                jsRes.getContextParam().hyView.getHyIWebViewV3().setData("hy_img_identifier:",
                        "hylocalresource:");
            }

        } catch (Exception e) {
            e.printStackTrace();
            this.jsRes.error(10002, "参数异常", null);
            return;
        }
        photoPlugin.chooseImage(jsRes, jsRes.getContextParam(), this);
    }

    public void onBeforeShow() {

    }

    public void onShow() {

    }

    public void onBeforeHide() {

    }

    public void onHide() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == QPhotoConstent.REQUEST_CODE_OPEN_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // startCamera sets mCapturePath only after the cache directory exists or was
                // created, so null here means no capture URI was made.
                if (photoPlugin.mCapturePath != null) {
                    String imgPath = UriUtils.getPath(photoPlugin.mCapturePath);
                    // The early return skips the reset posted further down, so the prefix is reset
                    // here as well.
                    if (null == imgPath) {
                        jsRes.error(20503, "相机拍照返回失败", null);
                        jsRes.getContextParam().hyView.getHyIWebViewV3().setData("hy_img_identifier:",
                                "//imghy");
                        return;
                    }
                    // A rotated copy replaces imgPath. If rotation throws, the unrotated path is
                    // kept and the reply still succeeds.
                    if (adjustAngle) {
                        try {
                            imgPath = photoPlugin.processResultFromCamera(imgPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (null != photoPlugin.context) {
                        new MediaScannerClient(photoPlugin.context, imgPath, "image/jpeg");
                    }

                    // The list already holds the paths rebuilt from incoming localIds. For
                    // example, two localIds plus one new shot give three localIds in the reply.
                    photoPlugin.selectedList.add(imgPath);

                    try {
                        JSONObject json = getImgPathJSON(jsRes, photoPlugin.selectedList, hasThumbnail, maxPixel, quality);
                        jsRes.success(json);
                    } catch (JSONException e) {
                        jsRes.error(20503, "相机拍照返回失败", null);
                        QLog.e(e);
                    }
                } else {
                    jsRes.error(20503, "相机拍照失败！", null);
                }
            } else {
                // Any result other than RESULT_OK reports 20501 and removes the MediaStore entry
                // that startCamera inserted. Any failure of that delete is only logged.
                jsRes.error(20501, "用户取消！", null);
                try {
                    jsRes.getContextParam().hyView.getContext().getContentResolver()
                            .delete(photoPlugin.mCapturePath, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs after the reply for every outcome of the camera request and restores the prefix
            // to "//imghy" on the handler's thread.
            photoPlugin.handler.post(new Runnable() {
                @Override
                public void run() {
                    jsRes.getContextParam().hyView.getHyIWebViewV3().setData("hy_img_identifier:",
                            "//imghy");
                }
            });
        } else if (requestCode == QPhotoConstent.REQUEST_CODE_OPEN_PHOTO_ALBUM) {
            if (resultCode == Activity.RESULT_OK) {

                // The album chooser returns its picks in the "selectedList" extra. A null or empty
                // list is answered with 20512.
                ArrayList<String> selecedPaths = data.getStringArrayListExtra("selectedList");
                if (selecedPaths != null && selecedPaths.size() > 0) {
                    try {
                        JSONObject json = getImgPathJSON(jsRes, selecedPaths, hasThumbnail, maxPixel, quality);
                        jsRes.success(json);
                    } catch (JSONException e) {
                        jsRes.error(20512, "选择相册图片失败！", null);
                        QLog.e(e);
                    }
                } else {
                    jsRes.error(20512, "选择相册图片失败！", null);
                }
            } else {
                jsRes.error(20501, "用户取消！", null);
            }
            photoPlugin.handler.post(new Runnable() {
                @Override
                public void run() {
                    jsRes.getContextParam().hyView.getHyIWebViewV3().setData("hy_img_identifier:",
                            "//imghy");
                }
            });
        }
    }

    /**
     * Builds {"localIds": [...]} and, when thumbnails were asked for, a "thumbnails" array of the
     * same length and order. With prefix "hylocalresource:" and path /a/b.jpg, the entry is
     * "hylocalresource:/a/b.jpg".
     */
    @SuppressWarnings("unchecked")
    private JSONObject getImgPathJSON(JSResponse jsResponse, List<String> selectedImgList,
                                      boolean gettThumbnail, int maxPixel, int quality) {
        String identify = photoPlugin.getIdentify(jsResponse);
        JSONObject jsonResult = new JSONObject();
        JSONArray imgPathList = new JSONArray();
        JSONArray thumbnailPathList = null;
        if (gettThumbnail) {
            thumbnailPathList = new JSONArray();
        }
        for (String imgPath : selectedImgList) {
            imgPathList.add(identify + imgPath);
            if (gettThumbnail) {
                // One thumbnail is produced per image, so the work grows with the number of picks.
                // The original path comes back when the image is small enough or thumbnail
                // creation fails.
                String thumbnailPath = photoPlugin.getThumbnailImagePath(photoPlugin.context, imgPath, maxPixel, quality);
                thumbnailPathList.add(identify + thumbnailPath);
            }
        }
        jsonResult.put("localIds", imgPathList);
        if (gettThumbnail) {
            jsonResult.put("thumbnails", thumbnailPathList);
        }
        return jsonResult;
    }

    /**
     * Maps original or empty to 100, high to 90, middle to 70 and low to 50. Any other string,
     * such as "best", also gives 100 instead of an error.
     */
    private int parseQuality(String property) {
        int quality = 100;
        if (TextUtils.isEmpty(property) || property.equals("original")) {
            quality = 100;
        } else if (property.equals("high")) {
            quality = 90;
        } else if (property.equals("middle")) {
            quality = 70;
        } else if (property.equals("low")) {
            quality = 50;
        }
        return quality;
    }
}
