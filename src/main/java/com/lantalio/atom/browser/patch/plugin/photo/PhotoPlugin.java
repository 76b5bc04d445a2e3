/*
 * Serves three page actions: choosing images from the camera or album, previewing images, and
 * saving an image given as base64 data or a server id. For chooseImage, receiveJsMsg installs a
 * new MyPhotoPluginStatusListener. Its constructor calls chooseImage, which rebuilds selectedList
 * from incoming localIds and checks count and source. addImage then opens the camera, the album,
 * or a dialog offering both. Camera shots go to a MediaStore URI kept in mCapturePath, which the
 * listener reads when the result arrives; it also calls the EXIF rotation and thumbnail helpers
 * here. destory deletes the camera cache and thumbnail directories.
 */
package com.lantalio.atom.browser.patch.plugin.photo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.R;
import com.lantalio.atom.browser.patch.MultiPhotoChooserFragment;
import com.lantalio.atom.browser.patch.mpermission.OnPermissionCallBackListener;
import com.lantalio.atom.browser.patch.mpermission.PermissionCallBackManager;
import com.lantalio.atom.browser.patch.plugin.photo.activity.ImgPreviewQFragment;
import com.lantalio.atom.browser.patch.plugin.photo.utils.ExifHelper;
import com.lantalio.atom.browser.utils.PermissionUtils;
import com.lantalio.atom.browser.utils.QWebUtil;
import com.lantalio.atom.browser.patch.plugin.photo.utils.SaveImageTask;
import com.lantalio.core.basectx.activity.QFragmentActivity;
import com.lantalio.framework.view.AlertDialog;
import com.lantalio.hy.context.HyStatusListener;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.util.PathTool;
import com.lantalio.storage.Storage;
import com.lantalio.tools.log.QLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import lombok.SneakyThrows;

public class PhotoPlugin implements HyPlugin {
    public static final String TAG = PhotoPlugin.class.getSimpleName();

    /**
     * Refreshed from the web view on every receiveJsMsg call. The picker paths cast it to
     * Activity, and preview casts it to QFragmentActivity.
     */
    Context context;
    /**
     * Paths already chosen in the current request. chooseImage replaces it, it is handed to the
     * album chooser, and the camera result appends to it.
     */
    ArrayList<String> selectedList = new ArrayList();
    /**
     * Upper bound for count; a request for 10 is rejected with 10004.
     */
    public static final int MAX_IMAGE_NUM = 9;
    /**
     * Content URI of the pending camera shot, written by startCamera and read by the listener when
     * the result arrives.
     */
    Uri mCapturePath;
    /**
     * Created in startCamera. Rotated camera copies are written into it, and destory deletes it.
     */
    private File mCacheDir;

    private static final String TEMP_DIR = "HyPhoto";
    private static final String THUMBLENAIL_DIR = "hy_chooseimg_thumbnail";

    /**
     * Directory of the last thumbnail written; destory deletes it only if one was set.
     */
    private File thumbnailFile = null;
    /**
     * The listener of the latest chooseImage call. Only it handles activity results, so an earlier
     * call is not answered again and does not add to selectedList.
     */
    private HyStatusListener statusListener;
    /**
     * new Handler() binds to the Looper of the thread that builds the plugin. The listener posts
     * its prefix resets here.
     */
    Handler handler = new Handler();

    /**
     * Used both as the requestPermissions code and as the key of the stored permission callback.
     */
    private static final int PERMISSION_REQUEST_CODE_CAMERA = 230;

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {
        destory();
    }

    @PluginAnnotation(name = "chooseImage | previewImage | downloadImage")
    public void receiveJsMsg(JSResponse jsResponse, String action) {
        ContextParam hc = jsResponse.getContextParam();

        // Later callbacks such as addImage and getThumbnailImagePath rely on this value from the
        // most recent action.
        context = hc.hyView.getContext();

        if ("chooseImage".equals(action)) {
            // 注册一个图片选择成功的回调，监听选择图片的结果
            hc.hyView.getIBaseContext().unregisterActivityStatusListener(statusListener);
            // The constructor already launches the camera, album or dialog, and registration
            // follows right after it returns.
            statusListener = new MyPhotoPluginStatusListener(this, jsResponse);
            hc.hyView.getIBaseContext().registerActivityStatusListener(statusListener);

        } else if ("previewImage".equals(action)) {
            previewImage(hc, jsResponse);
        } else if ("downloadImage".equals(action)) {
            downloadImage(hc, jsResponse);
        }
    }

    /*
     * hybrid.chooseImage({ //最多可以选择的图片张数 默认为9张，可以根据需要控制input 的定义 int count,
     * //可以指定来源相册 album\camera 或者两个都可以， 默认为全部 Array sourceType, }, function(result) {
     * result.localIds //localId的列表，是一个数组，其中每一个item都是图片的唯一标识Id }
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    final void chooseImage(final JSResponse jsResponse, ContextParam hc, HyStatusListener statusListener) {
        // Exceptions here are logged and answered with 10002.
        try {
            // Applies when the options have no count key.
            int count = MAX_IMAGE_NUM; // 默认可以同时选择9张图片
            String sourceType = "all";// album 相册; camera 拍照; all 两个都有
            // 从业务方传递初始化的数据
            ArrayList<String> list = new ArrayList();
            // A present but empty options object prints as "{}", so this branch runs whenever data
            // exists. A null data throws and is answered with 10002.
            if (!TextUtils.isEmpty(hc.data.toString())) {
                JSONObject data = hc.data;

                if (data.containsKey("localIds")) {
                    JSONArray localIds = data.getJSONArray("localIds");
                    if (localIds != null) {
                        for (int i = 0; i < localIds.size(); i++) {
                            String url = localIds.getString(i);
                            if (url != null) {
                                // Strips the page prefix so the chooser and listener work with
                                // bare paths; null entries are skipped.
                                String path = getOriginalUrl(jsResponse, url);
                                list.add(path);
                            }
                        }
                    }
                }

                if (data.containsKey("count")) {
                    count = data.getIntValue("count");
                    // Only 1 to 9 is accepted. For example, 0 or 10 reports 10004 and opens
                    // nothing.
                    if (count <= 0 || count > MAX_IMAGE_NUM) {
                        jsResponse.error(10004, "参数错误", null);
                        return;
                    }
                }

                if (data.containsKey("sourceType")) {
                    JSONArray arr = data.getJSONArray("sourceType");
                    // Only a one-element array picks a single source. ["album","camera"], an empty
                    // array or an unknown value keeps "all".
                    if (arr.size() == 1 && arr.contains("album")) {
                        sourceType = "album";
                    } else if (arr.size() == 1 && arr.contains("camera")) {
                        sourceType = "camera";
                    }
                }
            }
            selectedList = list;

            // With count 3 and three incoming localIds, 3 < 3 fails, so 20502 is reported and no
            // picker opens.
            if (selectedList.size() < count) {
                addImage(count, jsResponse, statusListener, sourceType);
            } else {
                jsResponse.error(20502, "已达到选择图片数上限", null);
            }
        } catch (Exception e) {
            QLog.e(e);
            jsResponse.error(10002, "参数异常", null);
        }
    }

    /**
     * 预览图片
     */
    public void previewImage(ContextParam hc, JSResponse response) {
        if (hc != null) {
            try {
                JSONObject data = hc.data;
                // A missing urls array makes the loop throw, which is answered with 20509.
                String current = data.getString("current");
                JSONArray jsonArr = data.getJSONArray("urls");
                ArrayList<String> imgUrls = new ArrayList<String>(MAX_IMAGE_NUM);
                for (int i = 0; i < jsonArr.size(); i++) {
                    String url = jsonArr.getString(i);
                    imgUrls.add(url);
                }

                Intent intent = new Intent();
                Bundle args = new Bundle();
                args.putString("current", current);
                args.putStringArrayList("urls", imgUrls);
                intent.putExtras(args);
                // The preview opens as a fragment in the hosting activity. Success is sent as soon
                // as it starts, not when it closes.
                QFragmentActivity baseActivity = (QFragmentActivity)context;
                baseActivity.startFragment(ImgPreviewQFragment.class, args);
                response.success(null);
            } catch (Exception e) {
                response.error(20509, "预览图片失败", null);
                QLog.e(e);
            }
        }
    }

    /**
     * 下载图片(支持serverID，base64String)
     */
    public void downloadImage(ContextParam hc, JSResponse response) {
        if (hc != null) {
            try {
                JSONObject data = hc.data;
                // When both fields are present, base64 data takes precedence over serverId.
                String base64Data = data.getString("base64DataString");
                String serverId = data.getString("serverId");

                // 保存图片到本地
                if (!TextUtils.isEmpty(base64Data)) {
                    File saveFile = new File(Storage.getFileDir(context), "HyPhoto");
                    if (!saveFile.exists()) {
                        saveFile.mkdirs();
                    }
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
                    // The name is the date in yyyy_MM_dd form, an underscore, a random UUID and
                    // ".jpg", so repeated saves on one day get distinct names.
                    File tmpFile = new File(saveFile, sdf.format(new Date()) + "_" + UUID.randomUUID() + ".jpg");
                    FileOutputStream fos = new FileOutputStream(tmpFile);
                    try {
                        // Base64.decode throws IllegalArgumentException on malformed input, which
                        // the outer catch answers with 20510.
                        fos.write(Base64.decode(base64Data, Base64.DEFAULT));
                    } finally {
                        fos.close();
                    }
                } else if (!TextUtils.isEmpty(serverId)) {
                    // SaveImageTask answers once the download has ended.
                    new SaveImageTask(context, serverId, response).execute();
                    return;
                }
            } catch (Exception e) {
                response.error(20510, "下载图片失败", null);
                QLog.e(e);
                return;
            }
            // Reached after a base64 save and also when both fields are empty, in which case
            // nothing is saved but success is still sent.
            response.success(null);
        }
    }

    public void destory() {
        // mCacheDir is checked for existence first; thumbnailFile is only checked for null.
        if (null != mCacheDir && mCacheDir.exists()) {
            QWebUtil.deleteDir(mCacheDir);
        }
        if (null != thumbnailFile) {
            QWebUtil.deleteDir(thumbnailFile);
        }
    }

    @SuppressLint("InlinedApi")
    private void addImage(int count, final JSResponse jsResponse, HyStatusListener statusListener, String sourceType) {

        // The context must be an Activity. A failed cast is caught and answered in chooseImage.
        final Activity activity = (Activity) context;

        // Only the exact values "camera" and "album" skip the dialog, and chooseImage produces no
        // others.
        if ("camera".equals(sourceType)) {
            openCamera(activity, jsResponse);
        } else if ("album".equals(sourceType)) {
            photoAlbum(count, jsResponse);
        } else {

            // Item index 0 opens the camera and index 1 the album, matching which in onClick
            // below.
            CharSequence[] items = new CharSequence[]{"拍照", "从手机相册选择"};
            if (activity != null && !activity.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Passing -1 as the checked item leaves no item preselected.
                builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (which == 0) {
                            openCamera(activity, jsResponse);
                        } else if (which == 1) {
                            photoAlbum(count, jsResponse);
                        }
                    }
                }).setNegativeButton(R.string.atom_browser_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Android calls onCancel for the back key, a touch outside the dialog and the
                    // Cancel button, which cancels. Item clicks call dismiss, which does not
                    // trigger this listener.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        jsResponse.error(20501, "用户取消！", null);
                    }
                }).create().show();
            }

        }
    }

    final void openCamera(final Activity activity, JSResponse jsResponse) {

        // 6.0权限判断
        boolean hasPermission = PermissionUtils.hasPermission(Manifest.permission.CAMERA);
        // With the permission held, the camera starts at once. Otherwise it starts only from the
        // callback below, after a grant.
        if (hasPermission) {
            startCamera(activity);
        } else {

            // This is true after an earlier denial, so the toast explains the request before the
            // system prompt.
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);
            if (shouldShowRequestPermissionRationale) {
                Toast.makeText(activity, "使用相机需要开启相机权限", Toast.LENGTH_LONG).show();
            }

            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                    PERMISSION_REQUEST_CODE_CAMERA);

            // Stored under the same code 230 passed to requestPermissions. If the first grant
            // result is not PERMISSION_GRANTED, the callback does nothing.
            PermissionCallBackManager.getInstance().put(PERMISSION_REQUEST_CODE_CAMERA, new OnPermissionCallBackListener() {
                @Override
                public void onRequestPermissionsBackResult(int requestCode, String[] permissions, int[] grantResults) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startCamera(activity);
                    }
                }
            });
        }
    }

    final void startCamera(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        mCacheDir = new File(PathTool.getInstance().getExternalPath(), TEMP_DIR);
        // If the directory neither exists nor can be created, the camera is not launched.
        if (mCacheDir.exists() || mCacheDir.mkdirs()) {
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // The insert creates an image entry whose URI is passed as EXTRA_OUTPUT. The listener
            // therefore reads the photo from mCapturePath, not from the result intent.
            mCapturePath = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturePath);
            activity.startActivityForResult(intent, QPhotoConstent.REQUEST_CODE_OPEN_CAMERA);
        }
    }

    final void photoAlbum(int count, JSResponse jsResponse) {
        // Hands the current selection and the count limit to the chooser under request code 1002.
        openPhotoAlbum(jsResponse, selectedList, count, QPhotoConstent.REQUEST_CODE_OPEN_PHOTO_ALBUM);
    }


    public static void openPhotoAlbum(JSResponse jsResponse, ArrayList<String> selectedList, int count, int requestCode) {
        MultiPhotoChooserFragment.openPhotoAlbum(jsResponse.getContextParam().hyView, selectedList, count, requestCode, jsResponse);
    }

    final String getIdentify(JSResponse jsResponse) {
        // Reads the prefix the listener stored. It may be null if nothing was set yet, which
        // getOriginalUrl replaces with "hylocalresource:".
        String identify = jsResponse.getContextParam().hyView.getHyIWebViewV3().getData("hy_img_identifier:");
        return identify;
    }

    private String getOriginalUrl(JSResponse jsResponse, String imgUrl) {
        String identify = getIdentify(jsResponse);
        if (identify == null) {
            identify = "hylocalresource:";
        }

        // Everything up to and including the first occurrence of the prefix is removed. For
        // example, "hylocalresource:/sdcard/a.jpg" becomes "/sdcard/a.jpg", and a URL without the
        // prefix is returned unchanged.
        if (null != imgUrl && imgUrl.contains(identify)) {
            int pos = imgUrl.indexOf(identify);
            imgUrl = imgUrl.substring(pos + identify.length());
        }
        return imgUrl;
    }

    /**
     * 生成略缩图的路径
     */
    final String getThumbnailImagePath(Context context, String oraginalImgPath, int maxPixel, int quality) {
        File file = new File(oraginalImgPath);

        // Only the outHeight and outWidth of the returned options are read.
        BitmapFactory.Options options = QWebUtil.getImageSize(oraginalImgPath);
        // The shorter side is compared with maxPixel. An 800x600 image with maxPixel 1000 is
        // returned unchanged; with 500 it goes through getThumbnail. With -1, any image with a
        // positive side passes and the full decode is re-encoded.
        if (Math.min(options.outHeight, options.outWidth) > maxPixel) {

            Bitmap bitmap = null;
            FileOutputStream bos = null;
            try {
                if (-1 == maxPixel) {
                    bitmap = BitmapFactory.decodeFile(oraginalImgPath);
                } else {
                    bitmap = QWebUtil.getThumbnail(file, maxPixel);
                }
                // 如果sdcard存在，则保持在sdcard
                String state = Environment.getExternalStorageState();

                PathTool pt = PathTool.getInstance();

                // External storage must be mounted. Otherwise a toast asks for an SD card and null
                // is returned, not the original path.
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    String thumbsPath = pt.getExternalPath() + File.separator + THUMBLENAIL_DIR;
                    thumbnailFile = new File(thumbsPath);
                } else {
                    Toast.makeText(context, "请插入SD卡", Toast.LENGTH_LONG).show();
                    return null;
                }
                String orginalImgName = file.getName();
                // Only the part before the first dot is kept, so "a.b.png" becomes "a.jpg". A
                // thumbnail with that name is deleted and overwritten.
                String[] split = orginalImgName.split("\\.");

                File file2 = new File(thumbnailFile, split[0] + ".jpg");
                if (!thumbnailFile.exists()) {
                    thumbnailFile.mkdirs();
                }

                if (file2.exists()) {
                    file2.delete();
                }

                bos = new FileOutputStream(file2);
                // The thumbnail is always JPEG at the listener's quality, whatever the source
                // format.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                return file2.getAbsolutePath();
            } catch (Exception e) {
                // 生成失败时返回原图路径
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                    }
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
        // Reached when the shorter side is not above maxPixel, or when thumbnail creation threw.
        return oraginalImgPath;
    }

    /**
     * 对相机拍照返回的图片进行旋转
     */
    @SneakyThrows
    final String processResultFromCamera(String path) {
        // Orientation stays 0 if the EXIF read fails, and then the path comes back unchanged.
        // @SneakyThrows lets IOException from file creation escape unchecked; the listener catches
        // it and keeps the original path.
        int res = 0;
        ExifHelper exifHelper = new ExifHelper();
        try {
            exifHelper.createInFile(path);
            exifHelper.readExifData();
            res = exifHelper.getOrientation();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (res != 0) {

            Bitmap resizeBitmap = BitmapFactory.decodeFile(path);

            resizeBitmap = getRotatedBitmap(res, resizeBitmap, exifHelper);

            // Named by the current time in milliseconds in the directory startCamera set, and
            // written as JPEG at quality 95.
            File outFile = new File(mCacheDir, System.currentTimeMillis() + "_rotation.jpg");
            if (outFile.exists()) {
                outFile.delete();
            }
            outFile.createNewFile();

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(outFile);
                resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
            path = outFile.getAbsolutePath();
        }
        return path;
    }

    private Bitmap getRotatedBitmap(int res, Bitmap resizeBitmap, ExifHelper exifHelper) {
        // Rotates by the EXIF angle in degrees, for example 90. On OutOfMemoryError the unrotated
        // bitmap is returned and the helper's orientation is not reset.
        Matrix matrix = new Matrix();
        if (res == 180) {
            matrix.setRotate(res);
        } else {
            matrix.setRotate(res, (float) resizeBitmap.getWidth() / 2, (float) resizeBitmap.getHeight() / 2);
        }
        try {
            resizeBitmap = Bitmap.createBitmap(resizeBitmap, 0, 0, resizeBitmap.getWidth(), resizeBitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError o) {
            o.printStackTrace();
            return resizeBitmap;
        }

        try {
            exifHelper.resetOrientation();
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        }
        return resizeBitmap;
    }
}
