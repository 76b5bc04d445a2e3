/*
 * Handles two page requests that arrive as TouchMessageInfo. "imageUpload_add" lets the user take
 * a photo or pick from the album and sends the new images back to the page as base64.
 * "imageUpload_upload" uploads a page-supplied list of those images one at a time. Replies reach
 * the page as a JavaScript callback carrying the callbackId stored for that request. uploadImage
 * starts a task, the task callbacks post to the activity handler, onMsgResult records the result
 * under extPath, and uploadImageEnd advances currentIndex until it either offers a retry or sends
 * all results. Only paths previously returned to the page, kept in chosenPaths, are accepted for
 * upload.
 */
package com.lantalio.atom.browser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lantalio.atom.browser.patch.model.TouchMessageInfo;
import com.lantalio.atom.browser.patch.model.param.TouchImageUploadParam;
import com.lantalio.atom.browser.patch.model.response.TouchImageUploadResult;
import com.lantalio.atom.browser.patch.plugin.photo.QPhotoConstent;
import com.lantalio.atom.browser.patch.plugin.photo.utils.MediaScannerClient;
import com.lantalio.atom.browser.utils.QWebUtil;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.core.basectx.application.QApplication;
import com.lantalio.framework.utils.dlg.QDlgFragBuilder;
import com.lantalio.framework.utils.dlg.QProgressDialogFragment;
import com.lantalio.framework.view.AlertDialog;
import com.lantalio.json.JsonUtils;
import com.lantalio.libtask.AbsConductor;
import com.lantalio.libtask.ChiefGuard;
import com.lantalio.libtask.FormPart;
import com.lantalio.libtask.HotdogConductor;
import com.lantalio.libtask.TaskCallback;
import com.lantalio.libtask.Ticket;
import com.lantalio.storage.Storage;
import com.lantalio.tools.log.QLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class QWebActivityHelper implements TaskCallback {

    public final static String TAG = "QWebActivityHelper";

    /**
     * The add dialog only opens while the page holds fewer than this many images, and the album
     * chooser gets the same cap.
     */
    public static final int MAX_IMAGE_NUM = 3;
    public static String IMAGEUPLOAD_ADD = "imageUpload_add";
    public static String IMAGEUPLOAD_UPLOAD = "imageUpload_upload";

    public static final String PROGRESS_DIALOG_TAG = "QWebActivityHelperProgressDialog";

    private WebView webView;
    /**
     * During an add request this holds the paths the page already has. During an upload request it
     * holds the filtered list being sent in order.
     */
    private ArrayList<String> selectedList = new ArrayList<>();
    private QWebActivity webActivity;
    /**
     * The file URI the camera is told to write to, read back in onActivityResult.
     */
    private Uri mCapturePath;
    private int currentIndex = 0;
    private String progressMessage;
    /**
     * The original path of the image in flight. Results are keyed by it, so the page gets back its
     * own path even when a compressed copy was sent.
     */
    private String extPath;
    /**
     * The latest message for each func name, kept so a later reply can use its callbackId.
     */
    private HashMap<String, TouchMessageInfo> touchMessageInfoHashMap = new HashMap<>();
    /**
     * Successful uploads keyed by original path. Its size compared with selectedList gives the
     * number of failures.
     */
    private HashMap<String, TouchImageUploadResult> uploadResults = new HashMap<>();
    // 已通过拍照或相册选择交给页面的图片路径，上传时只接受这些路径
    private HashSet<String> chosenPaths = new HashSet<>();
    private File mCacheDir;

    public QWebActivityHelper(QWebActivity webActivity, WebView webView) {
        this.webActivity = webActivity;
        this.webView = webView;
    }

    public void uploadImage4Touch(TouchMessageInfo touchMessageInfo) {
        if (touchMessageInfo == null || touchMessageInfo.func == null) {
            return;
        }

        if (IMAGEUPLOAD_ADD.equalsIgnoreCase(touchMessageInfo.func)) {
            touchMessageInfoHashMap.put(IMAGEUPLOAD_ADD, touchMessageInfo);
            try {
                // params must be a JSON object whose "data" array holds objects with an "ext"
                // path. Parse errors are logged below and no reply is sent.
                final JSONArray jsonArray = JSONObject.parseObject(touchMessageInfo.params).getJSONArray("data");
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    final JSONObject obj = jsonArray.getJSONObject(i);
                    String path = obj.getString("ext");
                    list.add(path);
                }
                selectedList = list;
                // For example, a page holding 2 images gets the camera/album dialog, while one
                // holding 3 does not.
                if (selectedList.size() < MAX_IMAGE_NUM) {
                    addImage();
                }
            } catch (Exception e) {
                QLog.e(e);
            }
        } else if (IMAGEUPLOAD_UPLOAD.equalsIgnoreCase(touchMessageInfo.func)) {
            touchMessageInfoHashMap.put(IMAGEUPLOAD_UPLOAD, touchMessageInfo);
            try {
                // Cleared per upload request, because uploadImage skips any path already present
                // here; within one request, that is what lets a retry resend only the failures.
                uploadResults.clear();
                final JSONArray jsonArray = JSONObject.parseObject(touchMessageInfo.params).getJSONArray("data");
                ArrayList<String> list = new ArrayList<>();
                for (int i = 0; i < jsonArray.size(); i++) {
                    final JSONObject obj = jsonArray.getJSONObject(i);
                    String path = obj.getString("ext");
                    // Paths never handed out by this helper are dropped silently. For example, a
                    // page that sends [a, x] after only a was returned uploads just a.
                    if (path != null && chosenPaths.contains(path)) {
                        list.add(path);
                    }
                }
                selectedList = list;
                currentIndex = 0;
                // An empty filtered list starts nothing and sends no reply.
                if (currentIndex < selectedList.size()) {
                    final String path = selectedList.get(currentIndex);
                    uploadImage(path);
                }
            } catch (Exception e) {
                QLog.e(e);
            }
        }
    }

    /**
     * Resets per-page upload state; chosenPaths and the stored messages are kept.
     */
    public void onPageStarted(String url) {
        selectedList.clear();
        currentIndex = 0;
        uploadResults.clear();
    }

    private void addImage() {
        // The item order must match the switch below: index 0 opens the camera and index 1 opens
        // the album.
        final CharSequence[] items = {"拍照", "从手机相册选择"};
        new AlertDialog.Builder(webActivity).
                setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case 0:
                                openCamera();
                                break;
                            case 1:
                                photoAlbum();
                                break;
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.atom_browser_cancel, null).create().show();
    }

    private void openCamera() {
        final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The photo goes into a subfolder of the app's file directory; if the folder can neither
        // be found nor created, the camera is not started.
        final File photoDir = new File(Storage.getFileDir(webActivity), "qunarPhoto");
        if (photoDir.exists() || photoDir.mkdirs()) {
            // A millisecond timestamp gives each capture its own file name.
            final File imgFile = new File(photoDir, System.currentTimeMillis() + "_origin.jpg");
            mCapturePath = Uri.fromFile(imgFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturePath);
            // The camera and album request codes must match the checks in onActivityResult.
            webActivity.startActivityForResult(cameraIntent, QPhotoConstent.REQUEST_CODE_OPEN_CAMERA);
        }
    }

    private void photoAlbum() {
        // Passes the page's current paths and the cap; onActivityResult reads the returned list
        // from the "selectedList" extra.
        MultiPhotoChooserActivity.openPhotoAlbum(webActivity, selectedList, MAX_IMAGE_NUM,
                QPhotoConstent.REQUEST_CODE_OPEN_PHOTO_ALBUM);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // status stays 1 unless a result list is built. A reply is sent only when status is 0, the
        // data is non-empty and an add request is on record.
        int status = 1;
        JSONArray callBackData4Touch = null;
        if (requestCode == QPhotoConstent.REQUEST_CODE_OPEN_CAMERA) {
            if (resultCode == Activity.RESULT_OK && mCapturePath != null) {
                final String path = mCapturePath.getPath();
                final MediaScannerClient msc = new MediaScannerClient(webActivity, mCapturePath.getPath(), "image/jpeg");
                // A photo the page already has ends handling with no reply.
                if (selectedList.contains(path)) {
                    return;
                }
                ArrayList<String> tempList = new ArrayList<>();
                tempList.add(path);
                status = 0;
                callBackData4Touch = getCallBackData4Touch(tempList);
            }
        } else if (requestCode == QPhotoConstent.REQUEST_CODE_OPEN_PHOTO_ALBUM) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<String> pathList = data.getStringArrayListExtra("selectedList");
                if (pathList != null) {
                    ArrayList<String> tempList = new ArrayList<>();
                    for (String path : pathList) {
                        // Only album picks the page does not already have are returned. For
                        // example, if the page has [a] and the album returns [a, b], only b is
                        // sent.
                        if (!selectedList.contains(path)) {
                            tempList.add(path);
                        }
                    }
                    status = 0;
                    callBackData4Touch = getCallBackData4Touch(tempList);
                }
            }
        }

        TouchMessageInfo addImageInfo = touchMessageInfoHashMap.get(IMAGEUPLOAD_ADD);
        if (status == 0 && callBackData4Touch.size() > 0 && addImageInfo != null) {
            callBack4Touch(status, callBackData4Touch, addImageInfo.callbackId);
        }
    }

    /**
     * Each path is encoded with QWebUtil.imageToBase64. Paths that yield null are skipped and
     * never enter chosenPaths, so they cannot be uploaded later.
     */
    private JSONArray getCallBackData4Touch(ArrayList<String> pathList) {
        JSONArray objectArray = new JSONArray();
        for (String path : pathList) {
            String dataStr = QWebUtil.imageToBase64(path);
            if (dataStr != null) {
                chosenPaths.add(path);
                JSONObject object = new JSONObject();
                object.put("ext", path);
                object.put("image", dataStr);
                objectArray.add(object);
            }
        }
        return objectArray;
    }

    /**
     * Builds the callback envelope. __params holds the status/data object as a JSON string nested
     * inside the outer JSON.
     */
    private void callBack4Touch(int status, JSONArray jsonData, String callbackId) {
        JSONObject jsonObjectCallBackParams = new JSONObject();
        jsonObjectCallBackParams.put("status", status);
        jsonObjectCallBackParams.put("data", jsonData);

        JSONObject jsonObjectCallBack = new JSONObject();
        jsonObjectCallBack.put("__msg_type", "callback");
        jsonObjectCallBack.put("__callback_id", callbackId);
        jsonObjectCallBack.put("__params", jsonObjectCallBackParams.toJSONString());

        String js = "QunarJSBridge._handleMessageFromClient(" + jsonObjectCallBack.toJSONString() + ")";
        QWebUtil.runJS(webView, js);
    }

    /**
     * Returns the path to upload. That is the original when the longest side is at most 800 or
     * compression fails; otherwise it is an 800-pixel thumbnail saved as JPEG at quality 80. For
     * example, 1200x900 is compressed, while 800x600 is sent as is.
     */
    private String checkImageSize(String path) {
        File file = new File(path);
        BitmapFactory.Options options = QWebUtil.getImageSize(path);
        int fileSize = Math.max(options.outHeight, options.outWidth);
        // 图片最长边大于800时，压缩图片
        if (fileSize > 800) {
            FileOutputStream bos = null;
            Bitmap bitmap = null;
            try {
                bitmap = QWebUtil.getThumbnail(file, 800);
                mCacheDir = Storage.getFileDir(webActivity);
                // The name derives from the source path, so uploading the same image again
                // overwrites its earlier cached copy.
                File cache = new File(mCacheDir, QWebUtil.hashKeyForDisk(path) + ".jpg");
                if (mCacheDir.exists() || mCacheDir.mkdirs()) {
                    bos = new FileOutputStream(cache);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                    path = cache.getAbsolutePath();
                }
            } catch (Exception e) {
                QLog.e(e);
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        QLog.e(e);
                    }
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
        return path;
    }

    /**
     * The most recent upload task; the progress dialog's cancel listener cancels it.
     */
    private HotdogConductor conductor;

    /**
     * Drops the activity and view references. The handler callbacks and progress methods check
     * webActivity for null before using it.
     */
    public void destroy() {
        webView = null;
        webActivity = null;
    }

    private void uploadImage(String path) {
        // An image already uploaded in this request moves straight on to the next one.
        TouchImageUploadResult result = uploadResults.get(path);
        if (result != null) {
            uploadImageEnd();
            return;
        }

        File file = new File(path);
        // A missing file records no result, so it counts as a failure, and the sequence moves on.
        if (!file.exists()) {
            uploadImageEnd();
            return;
        }

        final TouchImageUploadParam touchImageUploadParam = new TouchImageUploadParam();
        // The task reads these parameters by position: upload URL, service name, JSON body, header
        // map, cache key, HTTP headers and the form parts added below.
        List<Object> param = new ArrayList<>(3);
        final String domain = GlobalEnv.getInstance().getHotelUploadPicUrl();
        param.add(domain);
        param.add("h_hcomplain_upload");
        param.add(JSON.toJSONString(touchImageUploadParam,
                SerializerFeature.WriteTabAsSpecial));
        Map<String, String> header = new HashMap<>(0);
        param.add(header);
        param.add(touchImageUploadParam.newCacheKey());
        Map<String, String> httpHeaders = new HashMap<>(0);
        param.add(httpHeaders);

        // For example, the second of three images shows "正在上传2/3张图".
        progressMessage = "正在上传" + (currentIndex + 1) + "/" + selectedList.size() + "张图";
        // Set before compression so the result is keyed by the page's path rather than the cache
        // copy.
        extPath = path;
        String newPath = checkImageSize(path);
        List<FormPart> list = new ArrayList<>();
        FormPart formPart = new FormPart("file", newPath, null);
        list.add(formPart);
        param.add(list);

        conductor = new HotdogConductor(this);
        conductor.setParams(param.toArray());
        ChiefGuard.getInstance().addTask(QApplication.getContext(), conductor, new Ticket(
                Ticket.RequestFeature.CANCELABLE, Ticket.RequestFeature.ADD_CANCELSAMET));
    }

    /**
     * Runs after each image, whether it succeeded or failed, and either starts the next image or
     * finishes the request.
     */
    private void uploadImageEnd(){
        currentIndex++;
        if (currentIndex < selectedList.size()) {
            final String path = selectedList.get(currentIndex);
            uploadImage(path);
        } else {
            // Failures are the selected count minus the results. For example, with 3 selected and
            // 2 results, the dialog reports 1 failure, and a retry restarts at index 0 where the 2
            // done images are skipped.
            if (selectedList.size() > uploadResults.size()
                    && webActivity != null) {
                onCloseProgress();
                // Choosing "取消" only closes the dialog, and the page gets no reply.
                QDlgFragBuilder.newInstance(webActivity, webActivity.getString(R.string.atom_browser_notice),
                        "您的图片有" + (selectedList.size() - uploadResults.size()) + "张发布失败，是否重新上传失败图片？",
                        "取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                dialog.dismiss();

                            }
                        },
                        "重新上传", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                dialog.dismiss();
                                currentIndex = 0;
                                final String path = selectedList.get(currentIndex);
                                uploadImage(path);
                            }
                        }).show();
            } else {
                // When every image succeeded, the results are sent in HashMap iteration order,
                // which need not match the order of selection.
                try {
                    TouchMessageInfo succInfo = touchMessageInfoHashMap.get(IMAGEUPLOAD_UPLOAD);
                    JSONArray jsonArray = new JSONArray();
                    for(Map.Entry<String, TouchImageUploadResult> entry : uploadResults.entrySet()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("ext", entry.getKey());
                        jsonObject.put("data", entry.getValue().data);
                        jsonArray.add(jsonObject);
                    }
                    callBack4Touch(0, jsonArray, succInfo.callbackId);
                } catch (Exception e) {
                    QLog.e(e);
                }
                onCloseProgress();
            }
        }
    }

    @Override
    public void onMsgRequest(AbsConductor absConductor, boolean b) {
        QLog.d(TAG, "onMsgRequest" + b);
    }

    /**
     * Runs the parsing on the activity handler. The response bytes are read as UTF-8 JSON, and
     * only a bstatus code of 0 is stored as success.
     */
    @Override
    public void onMsgResult(final AbsConductor absConductor, boolean b) {
        QLog.d(TAG, "onMsgResult" + b);
        if (QWebBaseActivity.mHandler != null) {
            QWebBaseActivity.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    byte[] result = (byte[]) absConductor.getResult();
                    TouchImageUploadResult touchImageUploadResult = null;
                    if (result != null) {
                        try {
                            String respStr = new String(result, "utf-8");
                            touchImageUploadResult = JsonUtils
                                    .parseObject(respStr, TouchImageUploadResult.class);
                        } catch (UnsupportedEncodingException e) {
                            QLog.e(TAG, "parse result json error");
                        }
                    }
                    if (touchImageUploadResult != null && touchImageUploadResult.bstatus.code == 0) {
                        uploadResults.put(extPath, touchImageUploadResult);
                    }
                    uploadImageEnd();
                }
            });
        }
    }

    /**
     * On a network error the alert is shown and progress closed, but uploadImageEnd is not called,
     * so the remaining images are not tried and no reply is sent.
     */
    @Override
    public void onMsgError(AbsConductor absConductor, boolean b) {
        QLog.d(TAG, "onMsgError" + absConductor.getError() + " " + b);
        if (QWebBaseActivity.mHandler != null) {
            QWebBaseActivity.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (webActivity != null) {
                        webActivity.qShowAlertMessage(R.string.atom_browser_notice, "服务中断：由于网络原因，本次上传失败，请您重新提交。");
                    }
                    onCloseProgress();
                }
            });
        }
    }

    @Override
    public void onMsgProgress(AbsConductor absConductor, boolean b) {
        QLog.d(TAG, "onMsgProgress" + b);


    }

    /**
     * Called as each image's task starts, so the dialog message advances through the count.
     */
    @Override
    public void onMsgStart(AbsConductor absConductor, boolean b) {
        QLog.d(TAG, "onMsgStart" + b);
        if (QWebBaseActivity.mHandler != null) {
            QWebBaseActivity.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onShowProgress();
                }
            });
        }
    }

    @Override
    public void onMsgEnd(AbsConductor absConductor, boolean b) {
        QLog.d(TAG, "onMsgEnd" + b);
    }

    @Override
    public void onMsgCancel(AbsConductor absConductor, boolean b) {
        QLog.d(TAG, "onMsgCancel" + b);
    }

    @Override
    public void onMsgCacheHit(AbsConductor absConductor, boolean b) {
        QLog.d(TAG, "onMsgCacheHit" + b);
    }

    /**
     * Reuses any dialog already shown under PROGRESS_DIALOG_TAG, updating its message and
     * listener, so one dialog spans the whole sequence.
     */
    public void onShowProgress() {
        if (webActivity != null) {
            final FragmentManager fm = webActivity.getSupportFragmentManager();
            QProgressDialogFragment dialog = (QProgressDialogFragment) fm.findFragmentByTag(PROGRESS_DIALOG_TAG);
            DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    conductor.cancel();
                }
            };
            if (dialog == null) {
                dialog = QProgressDialogFragment.newInstance(
                        progressMessage, true, listener);
                dialog.show(fm, PROGRESS_DIALOG_TAG);
            } else {
                dialog.setMessage(progressMessage);
                dialog.setCancelable(true);
                dialog.setCancelListener(listener);
            }
        }
    }

    /**
     * The dismiss is wrapped because a dismiss can throw, for example after the activity's state
     * was saved; the error is logged.
     */
    public void onCloseProgress() {
        if (webActivity != null) {
            final FragmentManager fm = webActivity.getSupportFragmentManager();
            QProgressDialogFragment dialog = (QProgressDialogFragment) fm.findFragmentByTag(PROGRESS_DIALOG_TAG);
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    QLog.e(e);
                }
            }
        }
    }
}
