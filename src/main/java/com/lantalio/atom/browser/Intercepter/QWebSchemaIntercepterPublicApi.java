/*
 * Serves the functions that pages call through the publicApi authority, matching the function name
 * case-insensitively. Some requests are answered at once by running a callback script in the
 * WebView. Others finish later: a location fix, the login page opened for a result, or a network
 * task. For that task this class is also the TaskCallback, and it handles the user lookup result
 * on the activity's shared handler. The conductor field ties the sync-login request to the retry
 * button in onMsgError, so a retry resends the same request. Functions that read or replace login
 * cookies run only for pages that pass isSitePage.
 */
package com.lantalio.atom.browser.Intercepter;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.QWebActivity;
import com.lantalio.atom.browser.QWebBaseActivity;
import com.lantalio.atom.browser.QWebConstent;
import com.lantalio.atom.browser.R;
import com.lantalio.atom.browser.patch.QWebPatch;
import com.lantalio.atom.browser.patch.model.GetUserByCookie;
import com.lantalio.atom.browser.patch.model.TouchMessageInfo;
import com.lantalio.atom.browser.patch.model.uc.UserResult;
import com.lantalio.atom.browser.utils.QWebUtil;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.core.basectx.SchemeDispatcher;
import com.lantalio.core.basectx.application.QApplication;
import com.lantalio.framework.view.AlertDialog;
import com.lantalio.json.JsonUtils;
import com.lantalio.libtask.AbsConductor;
import com.lantalio.libtask.ChiefGuard;
import com.lantalio.libtask.HotdogConductor;
import com.lantalio.libtask.TaskCallback;
import com.lantalio.libtask.Ticket;
import com.lantalio.patch.util.UCUtils;
import com.lantalio.tools.log.QLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import qunar.sdk.location.LocationFacade;
import qunar.sdk.location.QLocation;
import qunar.sdk.location.QunarGPSLocationListener;

/**
 *
 * @description:h5中的 getIds等接口调用的拦截
 *
 */
public class QWebSchemaIntercepterPublicApi implements QWebSchemaIntercepter.OnSchemaInterceptListener, TaskCallback {
    public  static final String TAG="QWebSchemaInterceptPublicApi";
    public static final String PROGRESS_DIALOG_TAG = TAG + "ProgressDialog";
    private final QWebBaseActivity mContext;
    /**
     * Set only by the synLoginForTouch branch and reused by the retry button in onMsgError.
     */
    private HotdogConductor conductor;

    public QWebSchemaIntercepterPublicApi(QWebBaseActivity context) {
        this.mContext=context;
    }

    /**
     * Function names that match no branch are ignored without any reply to the page. The params
     * lookups assume a non-null map, as built by the intercepter.
     */
    @Override
    public void interceptUri(final WebView webView , final String funcion , final Map<String ,String> params){
        if ("pushGetIds".equalsIgnoreCase(funcion)) {
            String uid = GlobalEnv.getInstance().getUid();
            String gid = GlobalEnv.getInstance().getGid();
            String pid = GlobalEnv.getInstance().getPid();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid" , uid);
            jsonObject.put("gid" , gid);
            jsonObject.put("pid" , pid);
            String json = jsonObject.toJSONString();
            //拼装返回数据，并回调到webview中的方法
            String js = "qunarcb('" + funcion + "' , " + json + ");";
            QLog.d(js);
            QWebUtil.runJS(webView, js);

            //回调get location 接口
        } else if ("getLocation".equalsIgnoreCase(funcion)) {
            // The listener fires after this method has returned, which is why webView and funcion
            // are final captures used from inside it.
            new LocationFacade(QApplication.getContext(), new QunarGPSLocationListener() {
                @Override
                public void onReceiveLocation(QLocation loc) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("latitude", String.valueOf(loc.getLatitude()));
                    jsonObject.put("longitude", String.valueOf(loc.getLongitude()));
                    String json = jsonObject.toJSONString();
                    String js = "qunarcb('" + funcion + "' , " + json + ");";


                    QLog.d(js);
                    QWebUtil.runJS(webView, js);
                }
            }, null).startQunarGPSLocation();

            //回调登录 cookie
        } else if ("loginInfo".equalsIgnoreCase(funcion) && isSitePage(webView)) {
            String qcookie = UCUtils.getInstance().getQcookie();
            String vcookie = UCUtils.getInstance().getVcookie();
            String tcookie = UCUtils.getInstance().getTcookie();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("qcookie", qcookie);
            jsonObject.put("vcookie", vcookie);
            jsonObject.put("tcookie", tcookie);
            String json = jsonObject.toJSONString();
            String js = "qunarcb('" + funcion + "' , " + json + ");";

            // 不打印 cookie
            QLog.d(funcion);
            QWebUtil.runJS(webView, js);

        } else if ("toLogin".equalsIgnoreCase(funcion)) {
            try {
                JSONObject jo4login = new JSONObject();
                // The param is the JSON {"loginT":0} URL-encoded as %7B%22loginT%22%3A0%7D; the
                // outcome comes back to the activity under QWebPatch.REQUEST_CODE_LOGIN.
                jo4login.put("loginT", 0);
                String encodeparam = URLEncoder.encode(jo4login.toJSONString(), "utf-8");
                SchemeDispatcher.sendSchemeForResult(mContext, "http://account.service.example/fastlogin?param=" +
                                encodeparam,
                        QWebPatch.REQUEST_CODE_LOGIN);
            } catch (Exception e) {
                QLog.e(e);
            }

        } else if ("synLoginForTouch".equalsIgnoreCase(funcion) && isSitePage(webView)) {
            GetUserByCookie ucUserParam = new GetUserByCookie();
            // Only the q, t and v params that are present set fields; absent ones keep the
            // GetUserByCookie defaults.
            if (params.containsKey("q")) {
                ucUserParam.qcookie = params.get("q");
            }
            if (params.containsKey("t")) {
                ucUserParam.tcookie = params.get("t");
            }
            if (params.containsKey("v")) {
                ucUserParam.vcookie = params.get("v");
            }

            // Stored cookies are cleared before the lookup is sent, so result handling starts with
            // none.
            UCUtils.getInstance().removeCookie();

            String bParam = JsonUtils.toJsonString(ucUserParam);
            // A new conductor replaces any earlier one, so a retry always resends the latest
            // request.
            conductor = new HotdogConductor(this);
            conductor.setParams(GlobalEnv.getInstance().getHotDogUrl(),"p_ucGetUserByCookie", bParam);
            //hotdog, p_ucGetUserByCookie
            ChiefGuard.getInstance().addTask(mContext.getApplicationContext(), conductor, new Ticket());
        } else if ("closeme".equalsIgnoreCase(funcion)) {
            try {
                String resultCode = params.get("resultCode");
                // Only resultCode "-1" sets RESULT_OK; any other or missing value leaves the
                // result untouched before the activity finishes.
                if ("-1".equalsIgnoreCase(resultCode)) {
                    mContext.setResult(Activity.RESULT_OK);
                }
                mContext.finish();
            } catch (Throwable e) {
            }
        } else if ("sendMessage".equalsIgnoreCase(funcion)) {
            String cmd = params.get("scene");//SCENE_FETCHQUEUE:
            // Only the SCENE_FETCHQUEUE scene is handled; other scenes do nothing.
            if ("SCENE_FETCHQUEUE".equalsIgnoreCase(cmd)) {
                String msgInfoJson = params.get("data");
                HashMap<String, TouchMessageInfo> messages =
                        new HashMap<String, TouchMessageInfo>();
                if (!TextUtils.isEmpty(msgInfoJson)) {
                    try {
                        // Each element is re-serialized and parsed as an object, keyed by its
                        // index string. A parse error ends the loop, but messages parsed before it
                        // are kept and still dispatched below.
                        JSONArray array = JSONArray.parseArray(msgInfoJson);
                        for (int i = 0; i < array.size(); ++i) {
                            TouchMessageInfo message = new TouchMessageInfo();
                            JSONObject json = JSONObject.parseObject(array.get(i).toString());
                            message.func = json.getString("func");
                            message.msgType = json.getString("__msg_type");
                            message.callbackId = json.getString("__callback_id");
                            message.params = json.getString("params");

                            messages.put(String.valueOf(i), message);
                        }
                    } catch (Exception e) {
                        QLog.e(e.getMessage());
                    }
                }

                // HashMap iteration order is unspecified, so messages may be handled in a
                // different order than the array, e.g. with keys "0" to "10".
                for (Iterator<Map.Entry<String, TouchMessageInfo>> iter =
                     messages.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry<String, TouchMessageInfo> entry = iter.next();
                    String func = entry.getValue().func;
                    TouchMessageInfo value = entry.getValue();

                    // Routes by func prefix: "imageUpload…" goes to upload, "share…" to share, and
                    // everything else, including a null func, goes to parseSchema.
                    if (func != null && func.startsWith("imageUpload")) {
                        ((QWebActivity) mContext).uploadImage4Touch(value);
                    } else if (func != null && func.startsWith("share")) {
                        ((QWebActivity) mContext).shareInfo4Touch(value);
                    } else {
                        ((QWebActivity) mContext).parseSchema(value);
                    }
                }
            }
        } else if ("diapatchMessage".equalsIgnoreCase(funcion)) {
            // Runs the page bridge's queue-fetch function; nothing is sent back from this branch.
            QWebUtil.runJS(webView, "QunarJSBridge._fetchQueue()");
        }
    }


    @Override
    public void onMsgRequest(AbsConductor absConductor, boolean b) {
        QLog.d(TAG, "onMsgRequest");
    }

    @Override
    public void onMsgResult(final AbsConductor absConductor, boolean b) {
        QLog.d(TAG, "onMsgResult");
        // Result handling runs on the shared handler; if it is null, the result is dropped without
        // notice.
        if (QWebBaseActivity.mHandler != null) {
            QWebBaseActivity.mHandler.post(new Runnable() {

                public void run() {
                    // The result is read as UTF-8 JSON bytes; null data leaves user null and goes
                    // to the log branch.
                    byte[] data = (byte[]) absConductor.getResult();
                    UserResult user = null;
                    if (data != null) {
                        try {
                            user = JsonUtils.parseObject(new String(data, "utf-8"), UserResult.class);
                        } catch (UnsupportedEncodingException e) {
                            QLog.e(TAG, "parse result json error");
                        }

                    }

                    // Branches on bstatus.code. Code 0 clears cookies and stores the user JSON.
                    // Codes 412 or -5 show an alert or open verification, depending on the phone
                    // field. Codes 413 or -6 store the user and open the add-phone page. Any other
                    // code clears the cookies.
                    if (user == null) {
                        QLog.d(TAG, "userResult is null!");
                    } else if (user.bstatus.code == 0) { //登录成功
                        //清除uc接口中保存的cookie
                        UCUtils.getInstance().removeCookie();
                        GlobalEnv.getInstance().putUserResultJson(JsonUtils.toJsonString(user));

                    } else if (user.bstatus.code == 412 || user.bstatus.code == -5) {
                        if (user.data != null && user.data.getUser() != null) {
                            if (TextUtils.isEmpty(user.data.getUser().phone)) {//如果手机号码为空提示激活账号
                                mContext.qShowAlertMessage(getString(R.string.atom_browser_notice), "请您先到www.service.example激活账号");
                            } else {//如果手机号不为空跳转到验证手机号的页面
                                try {
                                    GlobalEnv.getInstance().putUserResultJson(JsonUtils.toJsonString(user));
                                    // The same user JSON is both stored globally and passed
                                    // URL-encoded in the query.
                                    SchemeDispatcher.sendScheme(mContext, "http://account.service.example/verify?param=" + URLEncoder.encode(JsonUtils.toJsonString(user), "utf-8"));
                                } catch (Exception e) {
                                    QLog.e(e);
                                }
                            }

                        } else {
                            // Reached when a 412 or -5 status arrives without user data.
                            mContext.qShowAlertMessage(getString(R.string.atom_browser_notice), getString(R.string.atom_browser_net_service_error));
                        }

                    } else if (user.bstatus.code == 413 || user.bstatus.code == -6) {

                        try {
                            GlobalEnv.getInstance().putUserResultJson(JsonUtils.toJsonString(user));
                            SchemeDispatcher.sendScheme(mContext, "http://account.service.example/addphone?param=" + URLEncoder.encode(JsonUtils.toJsonString(user), "utf-8"));
                        } catch (Exception e) {
                            QLog.e(e);
                        }

                    } else {
                        //清除uc接口中保存的cookie
                        UCUtils.getInstance().removeCookie();
                    }
                }
            });
        }
    }

    @Override
    public void onMsgError(final AbsConductor absConductor, boolean b) {
        QLog.d(TAG, "onMsgError");
        // Same rule as onMsgResult: with no shared handler, the error is neither shown nor
        // retried.
        if (QWebBaseActivity.mHandler != null) {
            QWebBaseActivity.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    //清除uc接口中保存的cookie
                    UCUtils.getInstance().removeCookie();
                    // Error code -2 selects the network-error text; any other code selects the
                    // service-error text.
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.atom_browser_notice)
                            .setMessage(absConductor.getError() == -2 ? R.string.atom_browser_net_network_error :
                                    R.string.atom_browser_net_service_error)
                            .setPositiveButton(R.string.atom_browser_retry, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Retry resubmits the conductor held in the field with a fresh
                                    // Ticket.
                                    ChiefGuard.getInstance().addTask(mContext.getApplicationContext(), conductor, new Ticket());

                                }
                            }).setNegativeButton(R.string.atom_browser_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });
        }
    }

    @Override
    public void onMsgProgress(AbsConductor absConductor, boolean b) {
        QLog.d(TAG, "onMsgProgress");
    }

    @Override
    public void onMsgStart(AbsConductor absConductor, boolean b) {
        QLog.d(TAG, "onMsgStart");
    }

    @Override
    public void onMsgEnd(AbsConductor absConductor, boolean b) {
        QLog.d(TAG, "onMsgEnd");
    }

    @Override
    public void onMsgCancel(AbsConductor absConductor, boolean b) {
        QLog.d(TAG, "onMsgCancel");
    }

    @Override
    public void onMsgCacheHit(AbsConductor absConductor, boolean b) {
        QLog.d(TAG, "onMsgCacheHit");
    }

    /**
     * Only pages of the site's own domain read or replace the login cookies.
     */
    private static boolean isSitePage(WebView webView) {
        // A null URL, or one without a host, returns false.
        String url = webView.getUrl();
        String host = url == null ? null : Uri.parse(url).getHost();
        // Accepts the domain exactly or as a subdomain. With domain d, "m.d" passes but "xd"
        // fails, thanks to the leading dot.
        return host != null && (host.equals(QWebConstent.DOMAIN) || host.endsWith("." + QWebConstent.DOMAIN));
    }

    /**
     * Resolves strings through the activity's resources for the result alerts.
     */
    public String getString(int resId) {
        return mContext.getResources().getString(resId);
    }
}
