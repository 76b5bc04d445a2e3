/*
 * Hosts a stack of HyView web pages inside one activity and ties it to a HyWindowSession
 * registered with HySessionManager, so that a recreated activity can rebuild its pages from the
 * session's page list. onCreate either restores the pages of an existing session, found by the
 * "_id" written in onSaveInstanceState, or creates a new session and opens the first page from the
 * "params" JSON. The lifecycle callbacks forward start, resume, pause, stop and destroy to the
 * view stack. A back press first sends a "navigation.click" request to the page. goBack then
 * either steps back in the web view's history, pops a page and notifies the one below, or finishes
 * the activity and returns the data as Intent extras.
 */
package com.lantalio.atom.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.common.utils.AnimateUtil;
import com.lantalio.atom.browser.core.util.PageNavigator;
import com.lantalio.atom.browser.model.PageInfo;
import com.lantalio.atom.browser.view.HyView;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.res.Listener.QpDownloadManager;
import com.lantalio.hy.util.HyWebSynCookieUtil;
import com.lantalio.hy.util.LogTool;
import com.lantalio.hy.util.URLHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class HyWebBaseActivity extends HyBaseActivity {

    /**
     * Built in onCreate over the container layout; every lifecycle callback and navigation method
     * uses it, so it must exist before any of them runs.
     */
    private HyViewStack viewStack = null;

    private FrameLayout containerLayout;

    /**
     * Shared with HySessionManager; only its id is written to saved state, and the pages it holds
     * are what restorePages rebuilds after recreation.
     */
    private HyWindowSession session;

    /**
     * Created when the activity object is constructed, so it is bound to that thread's looper; it
     * is passed to PageNavigator for page-exit and download-listener work.
     */
    private Handler handler = new Handler();

    /**
     * Maps each view opened through openPage to the listener id returned by PageNavigator, so
     * goBack can unregister that listener when the view leaves the stack.
     */
    private final Map<HyView, String> downloadListenerIds = new HashMap<HyView, String>();

    private Bundle extras;

    /**
     * Lets only one back request at a time carry a NavigationClickCallback: requestBackNavigation
     * clears it when it attaches a callback, and goBack sets it again.
     */
    boolean navigationReady = true;

    /**
     * Used by overridePendingTransition when the activity finishes; it starts as slide-out-right,
     * is replaced from the launch params, and later by the exit animation of the view left on top.
     */
    private int exitAnimate = QWebConstent.SLIDE_OUT_RIGHT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LogTool.i("TEST", "ActivityName=" + getClass().getName());
        setContentView(R.layout.atom_browser_webactivity_layout);
        containerLayout = findViewById(R.id.atom_browser_layout);
        viewStack = new HyViewStack(containerLayout, this);
        // A saved bundle takes priority over the intent; onSaveInstanceState writes only "_id"
        // into it, so a recreated activity finds its pages through the session rather than through
        // "params".
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
        } else {
            extras = savedInstanceState;
        }
        if (extras == null) {
            extras = new Bundle();
        }

        String params = extras.getString("params");
        JSONObject pageParams = JSON.parseObject(params);
        int[] animates = AnimateUtil.getAnimates(pageParams);
        // The second entry of the animation array is used as the activity's exit animation.
        int exitAnimateIndex = 1;
        exitAnimate = animates[exitAnimateIndex];
        String sessionId = extras.getString("_id");
        // A non-empty id means recreation; if the manager no longer holds that session, nothing
        // can be rebuilt, so the activity finishes.
        if (!TextUtils.isEmpty(sessionId)) {
            session = HySessionManager.getInstance().getSession(sessionId);
            if (session != null) {
                // Reattach the surviving session to this new activity instance and clear the saved
                // flag set before recreation.
                session.stateSaved = false;
                session.activity = this;
                restorePages(session.pages);
            } else {
                finish();
            }
        } else {
            session = new HyWindowSession();
            session.activity = this;
            HySessionManager.getInstance().addSession(session);
            // The first page is opened with type "activity", so it is pushed without animation;
            // intent extras are handled after it, so a named-page request applies to the stack
            // that now exists.
            if (!TextUtils.isEmpty(params)) {
                openPage(params, "activity");
                handleIntentExtras(extras);
            } else {
                finish();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Marks the session as saved and stores only its id; the page list stays in the session
        // object held by the manager.
        session.stateSaved = true;
        outState.putString("_id", session.id);
        super.onSaveInstanceState(outState);

    }

    /**
     * Copies the session's page list before clearing it, then rebuilds one HyView per page, loads
     * its URL and pushes it, keeping the original bottom-to-top order.
     */
    private void restorePages(LinkedList<PageInfo> pageStack) {
        LinkedList<PageInfo> pages = new LinkedList<PageInfo>();
        pages.addAll(pageStack);
        int size = pages.size();
        pageStack.clear();
        for (int i = 0; i < size; i++) {
            HyView hyPageView = new HyView(this);
            hyPageView.build(pages.get(i));
            hyPageView.loadUrl();
            viewStack.push(hyPageView);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            HySessionManager.getInstance().handleNewIntent(intent);
            handleIntentExtras(bundle);
        }
    }

    private void handleIntentExtras(Bundle bundle) {
        // Only open type 1 with a "name" key does anything: it pops back to that named page and
        // passes along the optional "hydata" string. A missing key defaults to 0 and is ignored.
        int openType = bundle.getInt("open_type", 0);
        switch (openType) {
            case 1:
                if (bundle.containsKey("name")) {
                    String hydata = null;
                    // 携带hydata
                    if (bundle.containsKey("hydata")) {
                        hydata = bundle.getString("hydata");
                    }
                    openNamedPage(bundle.getString("name"), hydata);
                }
                break;
            default:

                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The views are destroyed before the session is dropped from the manager.
        viewStack.destroy();
        HySessionManager.getInstance().removeSession(session);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cookies are synced before the views start and resume; any exception from the view stack
        // is printed and swallowed so onStart still completes.
        HyWebSynCookieUtil.synCookie();
        try {
            session.stateSaved = false;
            viewStack.start();
            viewStack.resume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Mirrors onStart in reverse: the views are paused before they are stopped.
            viewStack.pause();
            viewStack.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the page on top of the stack receives the activity result.
        HyView currentView = viewStack.getCurrentView();
        if (currentView != null) {
            currentView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {

        // A system back press is routed through the page's navigation handler with isFinishPage
        // set to true.
        requestBackNavigation(true);
    }

    public final HyWindowSession getSession() {
        return session;
    }

    public final void goBack(JSONObject data, boolean intercept) {
        LogTool.i("TEST", "onBackPressed goBack");
        LogTool.i("TEST", "onBackPressed goBack time=" + System.currentTimeMillis());

        try {
            // getCurrentFocus can return null when nothing has focus; the resulting failure is
            // ignored so the back handling continues.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {

        }

        // Re-arms navigationReady so that the next back request attaches a callback again.
        navigationReady = true;
        HyView currentView = viewStack.getCurrentView();
        if (intercept && currentView != null && currentView.canGoBack()) {
            HyPRWebView currentWebView = currentView.getHyPRWebView();
            if (currentWebView != null) {
                currentWebView.goBack();
            }
        } else {
            if (currentView != null) {
                PageNavigator.onPageExit(handler, currentView.getUrl());
            }
            // remove() both drops the map entry and yields the id to unregister; when there is no
            // current view, it looks up the null key instead.
            QpDownloadManager.getInstance().unRegisterQpDownloadListener(downloadListenerIds.remove(currentView));
            // 弹出首页所有view后，结束应用
            boolean hasCache = viewStack.pop();
            if (!hasCache) {
                HyView view = viewStack.getCurrentView();
                if (view != null) {
                    if (data != null) {
                        Intent callerIntent = new Intent();

                        // 回传参数为hydata。同时解析参数，保持向前兼容。
                        for (Map.Entry<String, Object> entry : data.entrySet()) {
                            // Each value is mapped to an Intent extra type by its parsed class.
                            // BigDecimal becomes a double, null a null String, and any other class
                            // is stored as its toString().
                            Class type = entry.getValue() == null ? String.class : entry.getValue().getClass();
                            // Example: data {"n":3,"p":1.5,"ok":true,"tags":[1]} gives an int
                            // extra n=3, a double extra p=1.5 (fastjson parses decimals as
                            // BigDecimal), a boolean extra ok=true and a String extra tags="[1]".
                            if (type == Integer.class) {
                                callerIntent.putExtra(entry.getKey(), (Integer)entry.getValue());
                                LogTool.e("kai.zhou", "---------" + entry.getKey() + ":" + entry.getValue());
                            } else if (type == String.class) {
                                callerIntent.putExtra(entry.getKey(), (String)entry.getValue());
                                LogTool.e("kai.zhou", "---------" + entry.getKey() + ":" + entry.getValue());
                            } else if (type == BigDecimal.class) {
                                callerIntent.putExtra(entry.getKey(), ((BigDecimal)entry.getValue()).doubleValue());
                                LogTool.e("kai.zhou", "---------" + entry.getKey() + ":" + entry.getValue());
                            } else if (type == Boolean.class) {
                                callerIntent.putExtra(entry.getKey(), (Boolean)entry.getValue());
                                LogTool.e("kai.zhou", "---------" + entry.getKey() + ":" + entry.getValue());
                            } else {
                                callerIntent.putExtra(entry.getKey(), entry.getValue().toString());
                                LogTool.e("kai.zhou", "---------" + entry.getKey() + ":" + entry.getValue());
                            }
                        }

                        // 兼容通过bundle解析的情况，如果要用bundle来解析，务必按照上面的解析方式进行，否则解析值就会为null
                        callerIntent.putExtra("hydata", data.toJSONString());
                        // The whole object is also attached as a JSON string under "hydata", so
                        // callers can read either the typed extras or the raw JSON.
                        LogTool.e("kai.zhou", "---------" + "hydata:" + data.toJSONString());
                        setResult(Activity.RESULT_OK, callerIntent);
                    }
                    // The exit animation comes from the view left current after the pop; it is
                    // applied as the outgoing transition right after finish(), with no incoming
                    // animation.
                    exitAnimate = view.getExitAnimate();
                }
                finish();
                overridePendingTransition(0, exitAnimate);
            } else {
                // Pages remain below the popped one, so the page now on top is told that its
                // target closed and receives the data.
                notifyClosed(data);
            }
        }
    }

    /**
     * Sends "webview.targetClosed" and then "webview.onReceiveData" to the top page's web view;
     * the data may be null, for example when openNamedPage has no hydata.
     */
    private void notifyClosed(JSONObject data) {
        HyView currentView = viewStack.getCurrentView();
        if (currentView != null) {
            currentView.sendTo(currentView.getHyPRWebView(), "webview.targetClosed", null);
            currentView.sendTo(currentView.getHyPRWebView(), "webview.onReceiveData", data);
        }
    }

    /**
     * 打开一个页面
     */
    public final void openPage(String params, String openType) {
        // An empty params string opens nothing. Otherwise "url", "name" and "data" are read from
        // the JSON, and the hybrid id is derived from the URL.
        if (!TextUtils.isEmpty(params)) {
            // 初始化pageinfo
            PageInfo pageInfo = new PageInfo();
            pageInfo.params = params;
            JSONObject param = (JSONObject)JSONObject.parse(params);

            pageInfo.url = param.getString("url");
            pageInfo.hybridId = URLHelper.getHybridId(pageInfo.url);
            pageInfo.name = param.getString("name");
            String data = param.getString("data");

            HyView view = new HyView(this);
            view.setInitData(data);
            // mixedmode arrives as a string and is parsed to an int, so "1" gives 1; a value that
            // is not a number is printed and the view keeps its default mode.
            if (param.containsKey("mixedmode")) {
                String mixedMode = param.getString("mixedmode");
                try {
                    view.setMixedContentMode(Integer.parseInt(mixedMode));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 初始化view
            view.build(pageInfo);
            // 切换主Activity，并push page堆栈
            if ("activity".equals(openType)) {
                // The first page of the activity is pushed without animation; every other open
                // type animates the push.
                viewStack.setAnimated(false);
            } else {
                viewStack.setAnimated(true);
            }
            view.setAnimate(AnimateUtil.getAnimates(param));
            // The system medium animation time is passed to the download-listener registration
            // along with the view.
            int duration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
            viewStack.push(view);

            downloadListenerIds.put(view, PageNavigator.registerDownloadListener(pageInfo.url, handler, view, duration));
        }

    }

    public final void openNamedPage(String pageName, String hydata) {
        // Pops the stack down to the page with this name, then notifies that page; an empty hydata
        // string gives null data instead of a parsed object.
        viewStack.popToPage(pageName);
        // 测试如果open2带了对象，需要跟随页面走
        JSONObject data = null;
        if (!TextUtils.isEmpty(hydata)) {
            data = JSON.parseObject(hydata);
        }
        notifyClosed(data);
    }

    /**
     * 获取navibar按钮点击事件
     * @param isFinishPage
     */
    public final void requestBackNavigation(final boolean isFinishPage){
        // Sends "navigation.click" with {"button":"left"} to the top page. Only the first request
        // while navigationReady is true carries a NavigationClickCallback (with isFinishPage);
        // later requests go out without a callback until goBack re-arms the flag.
        LogTool.i("TEST", "onBackPressed");
        LogTool.i("TEST", "onBackPressed time=" + System.currentTimeMillis());
        HyView currentView = viewStack.getCurrentView();
        HyPRWebView currentWebView = currentView.getHyPRWebView();
        JSONObject jo = new JSONObject();
        try {
            jo.put("button", "left");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (navigationReady) {
            currentView.requestTo("navigation.click", currentWebView, new NavigationClickCallback(this, isFinishPage), jo);
            navigationReady = false;
        } else {
            currentView.requestTo("navigation.click", currentWebView, null, jo);
        }
    }
}
