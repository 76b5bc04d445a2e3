/*
 * Hosts one hybrid page: a title container on top, an HyPRWebView below it, and a floating close
 * button, all built in init. init also registers this view as the web view's base context and
 * installs HyFilter. build must run before loadUrl: it fills PageInfo defaults, binds the Project,
 * and picks the title. When the params carry QWebInfo, a QWebPatch takes over loading, back
 * navigation and lifecycle. Lifecycle calls are forwarded to the patch, sent to the page through
 * the bridge and fanned out to the registered listeners, while receive answers bridge actions from
 * the page.
 */
package com.lantalio.atom.browser.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.asm.dispatcher.QASMDispatcher;
import com.lantalio.atom.browser.HyWebBaseActivity;
import com.lantalio.atom.browser.HySessionManager;
import com.lantalio.atom.browser.R;
import com.lantalio.atom.browser.common.utils.AnimateUtil;
import com.lantalio.atom.browser.common.utils.AnimationStatus;
import com.lantalio.atom.browser.common.utils.FontUtils;
import com.lantalio.atom.browser.common.utils.TitleBarUtils;
import com.lantalio.atom.browser.model.PageInfo;
import com.lantalio.atom.browser.model.QWebInfo;
import com.lantalio.atom.browser.QWebConstent;
import com.lantalio.atom.browser.patch.QWebPatch;
import com.lantalio.atom.browser.view.title.BrowserTitle;
import com.lantalio.atom.browser.view.title.ITitleListener;
import com.lantalio.atom.browser.view.title.ITitleView;
import com.lantalio.atom.browser.view.title.ParseTitleView;
import com.lantalio.hy.Project;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.context.HyIBaseContext;
import com.lantalio.hy.context.HyStatusListener;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.hywebview.HyWebViewStateChangedListener;
import com.lantalio.hy.plugin.INativeResponse;
import com.lantalio.hy.util.LogTool;
import com.lantalio.tools.ViewUtils;
import com.lantalio.tools.log.QLog;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hybrid视图
 */
public class HyView extends RelativeLayout implements HyIBaseContext {
    /**
     * Cast from the constructor's context in init, so a HyView can only be created inside a
     * HyWebBaseActivity. It is used to open pages, go back and build title views.
     */
    HyWebBaseActivity act;
    HyPRWebView webView;
    /**
     * Shown only when the chosen title supplies no view. A click acts like the back key.
     */
    TextView btnClose;
    /**
     * setPageInfo substitutes DEFAULT_URL and DEFAULT_NAME when the page has no url or name.
     */
    private final String DEFAULT_URL = "http://touch.example";
    private final String DEFAULT_NAME = "HyView";
    private RelativeLayout titleContainer;
    /**
     * Set by build. getName, getUrl, loadUrl and the response methods read it, so none of them may
     * run before build.
     */
    private PageInfo pageInfo;
    /**
     * Non-null only when the page params carried a QWebInfo entry. In that case it handles
     * opening, back navigation, resume, pause, destroy and activity results.
     */
    private QWebPatch qWebPatch;
    /**
     * Defaults to the slide-in-right and slide-out-right values until setAnimate replaces them.
     */
    private int openAnimate;
    private int exitAnimate;
    // 页面生命周期监听
    private CopyOnWriteArraySet<HyStatusListener> hyStatusListeners = new CopyOnWriteArraySet<HyStatusListener>();

    public HyView(Context context) {
        super(context);
        init(context);
    }

    public HyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Children are added in this order: title container, web view, close button. The web view is
     * placed below the container by its id, so the container needs its generated id before that
     * rule is built. The button, added last, draws over the web view.
     */
    protected void init(Context context) {
        openAnimate = QWebConstent.SLIDE_IN_RIGHT;
        exitAnimate = QWebConstent.SLIDE_OUT_RIGHT;
        this.act = (HyWebBaseActivity) context;
        //标题容器
        titleContainer = new RelativeLayout(context);
        titleContainer.setId(ViewUtils.generateViewId());
        addView(titleContainer,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        webView = new HyPRWebView(context);
        LayoutParams lps = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lps.addRule(RelativeLayout.BELOW, titleContainer.getId());
        addView(webView, lps);

        btnClose = new TextView(context);
        // The button is square, one title bar height on each side.
        LayoutParams lps2 = new LayoutParams(TitleBarUtils.getHeight(getContext()), TitleBarUtils.getHeight(getContext()));
        Typeface iconfont = FontUtils.getTypeface(context.getApplicationContext(), "fonts/atom_browser-app.ttf");
        btnClose.setTypeface(iconfont);
        btnClose.setTextColor(context.getResources().getColor(R.color.atom_browser_button_blue_normal));
        // The text is a single glyph drawn with the icon typeface set above.
        btnClose.setText("\uf07d");
        btnClose.setVisibility(GONE);
        btnClose.setGravity(Gravity.CENTER);
        btnClose.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        btnClose.getPaint().setFakeBoldText(true);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                act.onBackPressed();
            }
        });
        addView(btnClose, lps2);

        //注册base上下文类
        webView.setIBaseContext(this);
        // This is set on the shared ProjectManager instance, not on this view.
        ProjectManager.getInstance().isNeedResourceIntercept(true);
        //添加页面生命周期监听
        webView.addWebViewStateListener(new HyWebViewStateListener());
        //隐藏加载上菊花
        webView.setIsRequestHideLoading(true);
        //注册默认的Filter
        addFilter(new HyFilter(this));
    }

    /**
     * Created only for the navibar-transparent title type. It fills the whole view and is added
     * after the web view, so the title floats over the page.
     */
    private FrameLayout transparentTitleLayout = null;


    /**
     * Set by the two-argument setTitle. It stays null for QWebInfo pages, so header actions in
     * receive answer "没有Header" for them.
     */
    private ITitleView iTitleView;

    /**
     * The params are parsed here only for their type. If they are null or parse to null, the
     * normal container is used. A title without a view shows the close button as the only way out.
     */
    private void setTitle(ITitleView view, String params) {
        JSONObject json = (JSONObject) JSONObject.parse(params);
        String type = json == null ? null : json.getString("type");

        this.iTitleView = view;
        View titleView = view.getTitleView();
        if (titleView != null) {
            btnClose.setVisibility(GONE);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, TitleBarUtils.getHeight(getContext()));
            // With the transparent type the title container stays empty. Its wrap_content height
            // is then zero, so the web view starts at the top, under the overlay.
            if ("navibar-transparent".equals(type)) {
                transparentTitleLayout = new FrameLayout(act);
                addView(transparentTitleLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                transparentTitleLayout.addView(titleView, lp);
            } else {
                titleContainer.addView(titleView, lp);
            }
        } else {
            btnClose.setVisibility(VISIBLE);
        }
    }


    /**
     * Used for QWebInfo pages. iTitleView is left null.
     */
    private void setTitle(View view) {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, TitleBarUtils.getHeight(getContext()));
        titleContainer.addView(view, lp);
    }


    /**
     * 获取标题视图
     * <p/>
     * {
     * "navibar" :""
     * }
     *
     * @param params
     * @return
     */
    public ITitleView getITitleView(String params) {
        ParseTitleView parseTitleView = new ParseTitleView(this);
        ITitleView titleView = null;
        try {
            // The params are tried first. A parse failure or a null result falls back to the
            // default title from start(act).
            titleView = parseTitleView.start(act, (JSONObject) JSONObject.parse(params));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (titleView == null) {
            titleView = parseTitleView.start(act);
        }
        // Both paths get the listener, so close and right-button clicks always come back to this
        // view.
        titleView.setTitleListener(new MyTitleListener());
        return titleView;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }


    public void setInitData(String data) {
        webView.setInitData(data);
    }


    public void setMixedContentMode(int mode) {
        webView.setMixedContentMode(mode);
    }

    /**
     * 构造装备页面
     *
     * @param pageInfo
     */
    public void build(PageInfo pageInfo) {
        // setPageInfo runs first: it fills the defaults and binds the project before the url and
        // params are read below.
        setPageInfo(pageInfo);
        QWebInfo qWebInfo = checkPageInfo(pageInfo);
        if (null == qWebInfo) {
            String url = pageInfo.url;
            LogTool.i("TEST", "url=" + url);
            // A url containing type=tran forces the transparent title. The params gain a type key
            // of navibar-transparent, and null params start from an empty object.
            if (url.contains("type=tran")) {
                JSONObject jsonObject = (JSONObject) JSONObject.parse(pageInfo.params);
                if (jsonObject == null) {
                    jsonObject = new JSONObject();
                }
                jsonObject.put("type", "navibar-transparent");
                String params = jsonObject.toString();
                setTitle(getITitleView(params), params);
            } else {
                setTitle(getITitleView(pageInfo.params), pageInfo.params);
            }
        } else {
            // QWebInfo pages always get the fixed browser title layout instead of a parsed title.
            setTitle(inflate(getContext(), R.layout.atom_browser_layout_title_browser, null));
            //初始化拦截器
            qWebPatch = new QWebPatch(this, qWebInfo);
        }
    }

    /**
     * 检测页面信息是否是Qunar特殊需要的信息
     *
     * @param pageInfo
     * @return
     */
    private QWebInfo checkPageInfo(PageInfo pageInfo) {
        try {
            // Missing or non-JSON params, an absent key, or a malformed QWebInfo are all logged.
            // They yield null, so the page is built as an ordinary hybrid page.
            String qwebInfoStr = ((JSONObject) JSONObject.parse(pageInfo.params)).getString(QWebInfo.TAG);
            if (!TextUtils.isEmpty(qwebInfoStr)) {
                return JSONObject.parseObject(qwebInfoStr, QWebInfo.class);
            }
        } catch (Exception e) {
            QLog.e(e);
        }
        return null;
    }

    private void setPageInfo(PageInfo pageInfo) {
        // The defaults are written into the caller's PageInfo object itself.
        if (TextUtils.isEmpty(pageInfo.name)) {
            pageInfo.name = DEFAULT_NAME;
        }
        if (TextUtils.isEmpty(pageInfo.url)) {
            pageInfo.url = DEFAULT_URL;
        }
        this.pageInfo = pageInfo;
        // A non-empty loadview value replaces the default "auto". Parse failures are swallowed and
        // keep the default.
        if (!TextUtils.isEmpty(pageInfo.params)) {
            try {
                JSONObject params = JSONObject.parseObject(pageInfo.params);
                if (params.containsKey("loadview")) {
                    String loadview = params.getString("loadview");
                    if (!TextUtils.isEmpty(loadview)) {
                        this.loadviewType = loadview;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The Project is looked up by hybridId. responseSuccess and responseError look it up again
        // and send nothing when it is null.
        Project project = ProjectManager.getInstance().getProject(pageInfo.hybridId);
        webView.setProject(project);
    }

    /**
     * 设置打开页面的动效
     */
    public void setAnimate(int[] animate) {
        // Expects at least two entries: index 0 is the open animation and index 1 the exit
        // animation. A shorter array throws.
        openAnimate = animate[0];
        exitAnimate = animate[1];
    }

    public int getOpenAnimate() {
        return openAnimate;
    }

    public int getExitAnimate() {
        return exitAnimate;
    }

    /**
     * 获取HyView的名称
     *
     * @return
     */
    public String getName() {
        return pageInfo.name;
    }

    public String getUrl() {
        return pageInfo.url;
    }


    /**
     * With a patch, loading is left entirely to it.
     */
    public void loadUrl() {
        if (qWebPatch != null) {
            qWebPatch.doOpenUrl();
        } else {
            JSONObject params = JSONObject.parseObject(pageInfo.params);
            // A method value of "1" posts pageInfo.url with query as the body, using the bytes
            // from the platform default charset, or an empty body when absent. Any other value, or
            // none, does a plain load.
            String type = params == null ? null : params.getString("method");
            if (!TextUtils.isEmpty(type) && type.equals("1")) {
                String query = params.getString("query");
                if (query == null) {
                    query = "";
                }
                // Both branches call through QASMDispatcher, with a descriptor naming the
                // HyPRWebView method and its parameter types.
                QASMDispatcher.dispatchVirtualMethod(webView, pageInfo.url, query.getBytes(), "com.lantalio.hy.hywebview.HyPRWebView|postUrl|[java.lang.String, byte[]]|void|0");
            } else {
                QASMDispatcher.dispatchVirtualMethod(webView, pageInfo.url, "com.lantalio.hy.hywebview.HyPRWebView|loadUrl|[java.lang.String]|void|0");
            }
        }
    }


    public HyPRWebView getHyPRWebView() {
        return webView;
    }

    /**
     * 添加拦截器
     *
     * @param filter
     */
    public void addFilter(IFilter filter) {
        webView.addFilter(filter);
    }

    /**
     * 移除拦截器
     *
     * @param filter
     */
    public void removeFilter(IFilter filter) {
        webView.removeFilter(filter);
    }

    /**
     * 页面生命周期
     * 页面显示之前
     */
    public void onBeforeShow() {
        // Only native listeners are told; the page gets nothing until onShow.
        for (HyStatusListener hyStatusListener : hyStatusListeners) {
            hyStatusListener.onBeforeShow();
        }
    }

    /**
     * 通知WebView页面进入显示状态
     * 执行结果 WebViewJavascriptBridge.viewStatus = 'show';
     */
    public void onShow() {
        // The patch resumes first. Then the page gets the webview.onShow event and the viewStatus
        // script, and the listeners are told last.
        if (qWebPatch != null)
            qWebPatch.onResume();
        sendTo(webView, "webview.onShow", null, getWebViewStatusCode("show"));
        for (HyStatusListener hyStatusListener : hyStatusListeners) {
            hyStatusListener.onShow();
        }
    }

    /**
     * 页面隐藏之前
     */
    public void onBeforeHide() {
        for (HyStatusListener hyStatusListener : hyStatusListeners) {
            hyStatusListener.onBeforeHide();
        }
    }

    /**
     * 通知WebView页面进入隐藏状态
     * 执行结果 WebViewJavascriptBridge.viewStatus = 'hide';
     */
    public void onHide() {
        // Mirrors onShow: the patch pauses, then the page and the listeners are told.
        if (null != qWebPatch)
            qWebPatch.onPause();
        sendTo(webView, "webview.onHide", null, getWebViewStatusCode("hide"));
        for (HyStatusListener hyStatusListener : hyStatusListeners) {
            hyStatusListener.onHide();
        }
    }

    private String getWebViewStatusCode(String status) {
        // For example, "show" yields
        // ;window.WebViewJavascriptBridge&&(WebViewJavascriptBridge.viewStatus='show');. The &&
        // guard makes the script do nothing when the bridge object is absent.
        String format = ";window.WebViewJavascriptBridge&&(WebViewJavascriptBridge.viewStatus='%s');";
        return String.format(format, status);
    }

 /*页面生命周期 end*/

    public boolean canGoBack() {
        // With a patch, back navigation is decided by the patch alone.
        return null != qWebPatch ? qWebPatch.canGoBack() : webView.canGoBack();
    }

    /**
     * Hybrid mView onDestroy
     */
    public void onDestroy() {
        // The patch is torn down before the web view it uses.
        if (null != qWebPatch) {
            qWebPatch.onDestroy();
        }
        webView.onDestory();
    }

    /**
     * activity event
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != qWebPatch) {
            qWebPatch.onActivityResult(requestCode, resultCode, data);
        }
        for (HyStatusListener hyStatusListener : hyStatusListeners) {
            // A listener that unregisters during this loop cannot break it, because the
            // copy-on-write set iterates over a snapshot.
            if (hyStatusListener != null) {
                hyStatusListener.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * 将Activity事件分发给指定的对象
     */
    @Override
    public void registerActivityStatusListener(HyStatusListener hyStatusListener) {
        // The set ignores duplicates, so registering twice still delivers each event only once.
        hyStatusListeners.add(hyStatusListener);
    }


    @Override
    public void unregisterActivityStatusListener(HyStatusListener hyStatusListener) {
        hyStatusListeners.remove(hyStatusListener);
    }


    public void requestTo(String callbackId, HyPRWebView hyWebView, INativeResponse methodResponse, JSONObject jsonObject) {
        webView.requestTo(callbackId, hyWebView, methodResponse, jsonObject);
    }

    /**
     * 通知WebView事件的发生或例如一些生命周期事件
     * 事件接收:
     * WebViewJavascriptBridge.on("webview.onShow",function(data) {
     * console.log(data);
     * });
     *
     * @param webView
     * @param cmd
     * @param param
     */
    public void sendTo(HyPRWebView webView, String cmd, JSONObject param) {
        this.webView.sendTo(webView, cmd, param);
    }


    public void sendTo(HyPRWebView webView, String cmd, JSONObject param, String webViewCode) {
        this.webView.sendTo(webView, cmd, param, webViewCode);
    }

    /**
     * 基础通知，异步对象成功时候通知，这个时候会执行callback.succeed
     *
     * @param callbackId
     * @param data
     */
    public void responseSuccess(String callbackId, JSONObject data) {
        // A success is sent as code -10000 with an empty reason. Nothing is sent when the page's
        // hybridId has no Project.
        Project project = ProjectManager.getInstance().getProject(pageInfo.hybridId);
        if (project != null) {
            project.getBridge().response(callbackId, true, -10000, "", data, webView);
        }
    }


    /**
     * 失败通知，异步对象失败时候通知，这个时候会执行callback.error
     *
     * @param callbackId
     * @param data
     */
    public void responseError(String callbackId, int errorCode, String reason, JSONObject data) {
        Project project = ProjectManager.getInstance().getProject(pageInfo.hybridId);
        if (project != null) {
            project.getBridge().response(callbackId, false, errorCode, reason, data, webView);
        }

    }

    /**
     * "auto" unless setPageInfo found a non-empty loadview in the params.
     */
    String loadviewType = "auto";
    /**
     * Passed to AnimateUtil with every header animation. Its value blocks new display requests
     * while it reads willShow or willHide, and it supplies the answer for
     * navigation.displayStatus.
     */
    private AnimationStatus animationStatus = new AnimationStatus();

    @Override
    public void receive(final String action, Object jsonObject) {
        // Actions that match no branch are ignored. A refresh needs a JSONObject payload and an
        // existing title.
        if ("navigation.refresh".equals(action)) {
            if (jsonObject != null) {
                if (jsonObject instanceof JSONObject) {
                    if (iTitleView != null)
                        iTitleView.refresh((JSONObject) jsonObject);
                }
            }
        }
        //打开窗口
        else if (action.equals("webview.open")) {
            if (jsonObject != null && jsonObject instanceof JSONObject) {
                JSONObject cmd = (JSONObject) jsonObject;
                // The whole command is handed to the activity as a JSON string, tagged with the
                // source "hyview".
                act.openPage(cmd.toJSONString(), "hyview");
            }
        }
        //返回
        else if (action.equals("webview.back")) {
            // Errors while reading name and data are ignored. Without a name, the activity goes
            // back one page; with a name, the session manager goes back to that page, with data as
            // a JSON string or "".
            String name = null;
            JSONObject data = null;
            try {
                if (jsonObject != null && jsonObject instanceof JSONObject) {
                    JSONObject cmd = (JSONObject) jsonObject;
                    name = cmd.getString("name");
                    data = cmd.getJSONObject("data");
                }
            } catch (Exception e) {
            }
            if (TextUtils.isEmpty(name)) {
                act.goBack(data, false);
            } else {
                HySessionManager.getInstance().backTo(act, name, data == null ? "" : data.toJSONString());
            }
        }
        //属性相关，并非完全通知webview
        else if (action.equals("webview.attribute")) {
            //将自己的名称设置为name
            if (jsonObject != null && jsonObject instanceof JSONObject) {
                JSONObject cmd = (JSONObject) jsonObject;
                if (cmd.containsKey("name")) {
                    String name = cmd.getString("name");
                    // A rename changes what getName returns, not the url.
                    if (!TextUtils.isEmpty(name))
                        pageInfo.name = name;
                }
            }
        }
        //关闭loadView
        else if (action.equals("webview.hideLoadView")) {
            // Runs both show steps, so listeners and the page get onBeforeShow and onShow again.
            // It then leaves any custom full-screen view and hides the fallback close button.
            this.onBeforeShow();
            this.onShow();
            //去掉全屏
            this.getHyPRWebView().hideCustomView();
            hideLoadingBackBt();
        }
        //处理 showheader showtab
        else if ("navigation.display".equals(action)) {
            // The payload is assumed to be a JSONObject, and id is the callback used by every
            // answer. The animated paths pass id and animationStatus on to AnimateUtil instead of
            // answering here.
            JSONObject json = (JSONObject) jsonObject;
            String id = json.getString("id");
            JSONObject obj = json.getJSONObject("data");
            if (obj != null) {
                if (!obj.containsKey("action")) {
                    this.responseError(id, 10004, "参数错误", null);
                    return;
                }
                String displayAction = obj.getString("action");
                String animation = obj.getString("animate");
                if (TextUtils.isEmpty(animation))
                    animation = "none";
                // time is in seconds and defaults to 0.4, which becomes 400 ms. For example, 0.25
                // gives 250 ms. A time of 0 or the animation "none" switches the visibility at
                // once.
                float time = 0.4f;
                if (obj.containsKey("time"))
                    time = obj.getFloat("time") == null ? time : obj.getFloat("time");
                if (iTitleView != null) {
                    View headerView = iTitleView.getTitleView();
                    if (headerView != null) {
                        // A second request while an animation runs is rejected with 10012.
                        if (animationStatus.get().equals("willHide") || animationStatus.get().equals("willShow")) {
                            this.responseError(id, 10012, "进行中...", null);
                            return;
                        }
                        if ("show".equals(displayAction)) {
                            // show acts only on a GONE header, and hide only on a VISIBLE one. Any
                            // other state, including INVISIBLE, answers success without a change.
                            if (headerView.getVisibility() == GONE) {
                                if (!"none".equals(animation) && time != 0) {
                                    // Only the movetop and moveFromTop animation names are
                                    // accepted. Any other name fails with 10004.
                                    if ("movetop".equals(animation) || "moveFromTop".equals(animation)) {
                                        AnimateUtil.showTitle(this, headerView, (int) (time * 1000), id, animationStatus);
                                    } else {
                                        this.responseError(id, 10004, "参数错误", null);
                                    }
                                } else {
                                    headerView.setVisibility(VISIBLE);
                                    this.responseSuccess(id, null);
                                }
                            } else {
                                this.responseSuccess(id, null);
                            }
                        } else if ("hide".equals(displayAction)) {
                            if (headerView.getVisibility() == VISIBLE) {
                                if (!"none".equals(animation) && time != 0) {
                                    if ("movetop".equals(animation) || "moveFromTop".equals(animation)) {
                                        AnimateUtil.hideTitle(this, headerView, (int) (time * 1000), id, animationStatus);
                                    } else {
                                        this.responseError(id, 10004, "参数错误", null);
                                    }
                                } else {
                                    headerView.setVisibility(GONE);
                                    this.responseSuccess(id, null);
                                }
                            } else {
                                this.responseSuccess(id, null);
                            }
                        } else {
                            this.responseError(id, 10004, "参数错误", null);
                        }
                    } else {
                        this.responseError(id, -1, "没有Header", null);
                    }
                } else {
                    this.responseError(id, -1, "没有Header", null);
                }
            } else {
                this.responseError(id, 10004, "参数错误", null);

            }
            return;
        } else if ("navigation.displayStatus".equals(action)) {
            // While animationStatus is "none", the status is read from the header's visibility;
            // otherwise it is mapped from the animation state, for example willShow gives showing.
            // An INVISIBLE header leaves status null.
            String status = null;
            JSONObject data = new JSONObject();
            JSONObject json = (JSONObject) jsonObject;
            String id = json.getString("id");
            if (animationStatus.get().equals("none")) {
                if (iTitleView == null) {
                    this.responseError(id, -1, "没有Header", null);
                    return;
                }
                View titleView = iTitleView.getTitleView();
                if (titleView == null) {
                    this.responseError(id, -1, "没有Header", null);
                    return;
                } else {
                    if (titleView.getVisibility() == GONE) {
                        status = "hidden";
                    } else if (titleView.getVisibility() == VISIBLE) {
                        status = "showed";
                    }
                }
            } else {
                if (animationStatus.get().equals("willShow")) {
                    status = "showing";
                } else if (animationStatus.get().equals("show")) {
                    status = "showed";
                } else if (animationStatus.get().equals("willHide")) {
                    status = "hiding";
                } else if (animationStatus.get().equals("hide")) {
                    status = "hidden";
                }
            }
            data.put("status", status);
            this.responseSuccess(id, data);
            return;
        } else if ("showOptionMenu".equals(action)) {
            // Only a BrowserTitle has an option menu. Hiding uses INVISIBLE, so the menu keeps its
            // layout space.
            View optionMenu = getOptionMenu();
            if (optionMenu != null) {
                optionMenu.setVisibility(VISIBLE);
            }
            return;
        } else if ("hideOptionMenu".equals(action)) {
            View optionMenu = getOptionMenu();
            if (optionMenu != null) {
                optionMenu.setVisibility(INVISIBLE);
            }
            return;
        }
    }

    private View getOptionMenu() {
        if (iTitleView != null) {
            View titleView = iTitleView.getTitleView();
            if (titleView != null && iTitleView instanceof BrowserTitle) {
                return titleView.findViewById(R.id.browser_right);
            }
        }

        return null;
    }

    /**
     * Acts only when a title exists but supplies no view and the close button is visible. The
     * change is posted to the view's queue, so it runs on the UI thread after the current work.
     */
    final void hideLoadingBackBt() {
        if (null != iTitleView) {
            View headerView = iTitleView.getTitleView();
            if (headerView == null && btnClose.getVisibility() == VISIBLE) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        btnClose.setVisibility(GONE);
                    }
                });
            }
        }
    }


    /**
     * Close acts like the back key. A right-button click is sent to the page as title.right.click
     * with no data.
     */
    private class MyTitleListener implements ITitleListener {
        @Override
        public void onButtonClick(int id) {
            switch (id) {
                case ITitleListener.BUTTON_TYPE_CLOSE:
                    act.onBackPressed();
                    break;
                default:
                    break;
            }
            if (id == ITitleListener.BUTTON_TYPE_RIGHT) {
                sendTo(webView, "title.right.click", null);
            }
        }
    }

    /**
     * Every callback is empty, so load progress, errors and timeouts cause no action in this view.
     */
    private class HyWebViewStateListener implements HyWebViewStateChangedListener {

        @Override
        public void onLoading() {

        }

        @Override
        public void onLoadingFinish(final String url) {

        }

        @Override
        public void onLoadingError(int code, String words, String failingUrl) {
        }

        @Override
        public void onLoadingTimeout(String failopenUrl) {
        }
    }
}
