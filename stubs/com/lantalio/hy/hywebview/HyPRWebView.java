/** Stand-in for the hybrid framework's web view and its bridge (outside code; see README). */
package com.lantalio.hy.hywebview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.Project;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.context.HyIBaseContext;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.INativeResponse;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.util.LogTool;
import com.lantalio.hy.util.QunarWebResourceResponse;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Web view of a hybrid page. Page → native: the JavascriptInterface "HyBridge".postMessage(json)
 * with {handlerName, callbackId, data} (a plug-in call, else HyIBaseContext.receive) or
 * {responseId, data} (the answer to requestTo). Native → page:
 * WebViewJavascriptBridge._handleMessageFromNative(json), guarded for pages without the bridge.
 */
public class HyPRWebView extends WebView {
    private static final String TAG = "HyPRWebView";

    private final List<IFilter> filters = new CopyOnWriteArrayList<IFilter>();
    private final List<HyWebViewStateChangedListener> stateListeners = new CopyOnWriteArrayList<HyWebViewStateChangedListener>();
    private final Map<Class<?>, HyPlugin> plugins = new HashMap<Class<?>, HyPlugin>();
    private final Map<String, INativeResponse> pendingResponses = new HashMap<String, INativeResponse>();
    private final HyIWebViewV3 hyIWebViewV3 = new HyIWebViewV3();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HyIBaseContext iBaseContext;
    private Project project;
    private volatile String initData;
    private int lastNativeId;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public HyPRWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new HyWebViewClient());
        setWebChromeClient(new HyWebChromeClient());
        addJavascriptInterface(new HyBridgeInterface(), "HyBridge");
    }

    public void setIBaseContext(HyIBaseContext iBaseContext) {
        this.iBaseContext = iBaseContext;
    }

    public HyIBaseContext getIBaseContext() {
        return iBaseContext;
    }

    public void addWebViewStateListener(HyWebViewStateChangedListener listener) {
        stateListeners.add(listener);
    }

    /**
     * The stand-in shows no loading indicator, so there is nothing to hide.
     */
    public void setIsRequestHideLoading(boolean requestHideLoading) {
    }

    /**
     * A filter added later is asked first.
     */
    public void addFilter(IFilter filter) {
        filters.add(0, filter);
    }

    public void removeFilter(IFilter filter) {
        filters.remove(filter);
    }

    /**
     * What the page reads with HyBridge.getInitData().
     */
    public void setInitData(String initData) {
        this.initData = initData;
    }

    public void setMixedContentMode(int mode) {
        getSettings().setMixedContentMode(mode);
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    public HyIWebViewV3 getHyIWebViewV3() {
        return hyIWebViewV3;
    }

    /**
     * Removes the custom (full screen) view the page asked for, if one is shown.
     */
    public void hideCustomView() {
        if (customView == null) {
            return;
        }
        if (customView.getParent() instanceof ViewGroup) {
            ((ViewGroup) customView.getParent()).removeView(customView);
        }
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        customView = null;
        customViewCallback = null;
        callback.onCustomViewHidden();
    }

    /**
     * Destroys the plug-ins made for this web view, then the web view.
     */
    public void onDestory() {
        for (HyPlugin plugin : plugins.values()) {
            plugin.onDestory();
        }
        plugins.clear();
        pendingResponses.clear();
        destroy();
    }

    /**
     * Asks the page: {handlerName, callbackId, data}; the page's {responseId, data} goes to
     * response. A page without the bridge makes response hear null at once.
     */
    public void requestTo(String handlerName, final HyPRWebView target, INativeResponse response, JSONObject data) {
        JSONObject message = new JSONObject();
        message.put("handlerName", handlerName);
        ValueCallback<String> callback = null;
        if (response != null) {
            final String callbackId = "native_" + (++lastNativeId);
            target.pendingResponses.put(callbackId, response);
            message.put("callbackId", callbackId);
            callback = new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if ("false".equals(value)) {
                        INativeResponse pending = target.pendingResponses.remove(callbackId);
                        if (pending != null) {
                            pending.onResponse(null);
                        }
                    }
                }
            };
        }
        message.put("data", data);
        target.sendMessage(message, null, callback);
    }

    public void sendTo(HyPRWebView target, String handlerName, JSONObject data) {
        sendTo(target, handlerName, data, null);
    }

    /**
     * Sends {handlerName, data} to the page; extraJs runs right after.
     */
    public void sendTo(HyPRWebView target, String handlerName, JSONObject data, String extraJs) {
        JSONObject message = new JSONObject();
        message.put("handlerName", handlerName);
        message.put("data", data);
        target.sendMessage(message, extraJs, null);
    }

    /**
     * Hands a message to the page's bridge (on the main thread). The script evaluates to false
     * when the page has no bridge.
     */
    public void sendMessage(JSONObject message, String extraJs, final ValueCallback<String> callback) {
        final String js = "window.WebViewJavascriptBridge?(WebViewJavascriptBridge._handleMessageFromNative("
                + message.toJSONString() + "),true):false" + (extraJs == null ? "" : extraJs);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(js, callback);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(js, callback);
                }
            });
        }
    }

    /**
     * A message the page posted, handled on the main thread.
     */
    private void handleMessage(String json) {
        JSONObject message = JSON.parseObject(json);
        if (message == null) {
            return;
        }
        String responseId = message.getString("responseId");
        if (responseId != null) {
            INativeResponse response = pendingResponses.remove(responseId);
            if (response != null) {
                response.onResponse(message.getJSONObject("data"));
            }
            return;
        }
        String handlerName = message.getString("handlerName");
        if (handlerName == null) {
            return;
        }
        String callbackId = message.getString("callbackId");
        Object data = message.get("data");
        Method method = ProjectManager.getInstance().getPluginMethod(handlerName);
        if (method != null) {
            callPlugin(method, handlerName, callbackId, data);
        } else if (iBaseContext != null) {
            if (callbackId != null) {
                JSONObject wrapped = new JSONObject();
                wrapped.put("id", callbackId);
                wrapped.put("data", data);
                iBaseContext.receive(handlerName, wrapped);
            } else {
                iBaseContext.receive(handlerName, data);
            }
        }
    }

    private void callPlugin(Method method, String handlerName, String callbackId, Object data) {
        try {
            Class<?> pluginClass = method.getDeclaringClass();
            HyPlugin plugin = plugins.get(pluginClass);
            if (plugin == null) {
                plugin = (HyPlugin) pluginClass.getDeclaredConstructor().newInstance();
                plugin.onCreate();
                plugins.put(pluginClass, plugin);
            }
            ContextParam param = new ContextParam();
            param.data = data instanceof JSONObject ? (JSONObject) data : null;
            param.hyView = this;
            param.callbackId = callbackId;
            method.invoke(plugin, new JSResponse(param), handlerName);
        } catch (Exception e) {
            LogTool.e(TAG, "plug-in " + handlerName + " failed: " + Log.getStackTraceString(e));
        }
    }

    private boolean filterUrlLoading(String url) {
        for (IFilter filter : filters) {
            if (filter.shouldOverrideUrlLoading(this, url)) {
                return true;
            }
        }
        return false;
    }

    private WebResourceResponse filterRequest(String url) {
        if (!ProjectManager.getInstance().isNeedResourceIntercept()) {
            return null;
        }
        String filterName = project == null ? null : project.getHybridId();
        for (IFilter filter : filters) {
            QunarWebResourceResponse response = filter.shouldInterceptRequest(this, url, filterName);
            if (response != null) {
                return response;
            }
        }
        return null;
    }

    /**
     * The "HyBridge" object of the page.
     */
    public class HyBridgeInterface {

        @JavascriptInterface
        public void postMessage(final String json) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleMessage(json);
                }
            });
        }

        @JavascriptInterface
        public String getInitData() {
            return initData;
        }
    }

    /** WebViewClient's WebResourceRequest methods hand on to the String ones below. */
    private class HyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return filterUrlLoading(url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return filterRequest(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            for (HyWebViewStateChangedListener listener : stateListeners) {
                listener.onLoading();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            for (HyWebViewStateChangedListener listener : stateListeners) {
                listener.onLoadingFinish(url);
            }
        }

        /**
         * Main-frame errors (WebViewClient's newer onReceivedError forwards those here).
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            for (HyWebViewStateChangedListener listener : stateListeners) {
                listener.onLoadingError(errorCode, description, failingUrl);
            }
        }
    }

    private class HyWebChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (customView != null || !(getParent() instanceof ViewGroup)) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            ((ViewGroup) getParent()).addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }
    }
}
