/*
 * Routes URIs loaded in a WebView, but only those whose scheme equals the environment's web
 * scheme; all others are left to the caller. The URI authority selects a handler class from the
 * static registry. That class is instantiated by reflection with the activity and receives the
 * last path segment as the function name and the query as a parameter map. Authorities with no
 * registered handler are re-sent through the scheme dispatcher with the web scheme swapped for the
 * app scheme. A fresh handler instance is built for every URI, so handlers keep no state between
 * calls.
 */
package com.lantalio.atom.browser.Intercepter;

import android.net.Uri;
import android.webkit.WebView;

import com.lantalio.atom.browser.QWebBaseActivity;
import com.lantalio.atom.browser.utils.IntentUtils;
import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.core.basectx.SchemeDispatcher;
import com.lantalio.tools.log.QLog;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 *
 * @description: 统一拦截器
 *
 */
public class QWebSchemaIntercepter {
    private static final String TAG = QWebSchemaIntercepter.class.getSimpleName();

    /**
     * Registered handlers need a public constructor taking exactly one QWebBaseActivity, because
     * interceptUri looks that constructor up by reflection.
     */
    public interface  OnSchemaInterceptListener{
        void interceptUri(WebView webView,String function,
                Map<String,String> params) throws JSONException;
    }

    /**
     * Keyed by URI authority; static and mutable, so an entry added anywhere affects every
     * intercepter instance.
     */
    public static HashMap<String,Class<? extends OnSchemaInterceptListener>> listenerClasses=new HashMap<>();
    static {
        listenerClasses.put("publicApi",QWebSchemaIntercepterPublicApi.class);
    }

    private QWebBaseActivity context;

    public QWebSchemaIntercepter(QWebBaseActivity context) {
        this.context=context;
    }
    
    
    
    /**
     * Returns true for any matching scheme, even when the handler or dispatch throws. For example,
     * "<web scheme>://publicApi/pushGetIds?x=1" gives host "publicApi", function "pushGetIds" and
     * params {x=1}.
     */
    public boolean interceptUri(WebView webView,Uri data){
        boolean result=false;
        // 不打印查询参数，其中可能带有登录 cookie
        QLog.d(data.getScheme() + "://" + data.getEncodedAuthority() + data.getPath());
        String scheme=data.getScheme();
        if(GlobalEnv.getInstance().getSchemeWap().equals(scheme)){
            String host=data.getEncodedAuthority();
            Map<String, String> params= IntentUtils.splitParams(data);
            String funcion=data.getLastPathSegment();
            try {
                if(listenerClasses.containsKey(host)){
                    Class<? extends OnSchemaInterceptListener> c=listenerClasses.get(host);
                    Constructor<? extends  OnSchemaInterceptListener> cc=c.getConstructor(QWebBaseActivity.class);
                    OnSchemaInterceptListener inst=cc.newInstance(context);
                    inst.interceptUri(webView , funcion , params);
                }else{
                    String url=data.toString();
                    // Rewrites the scheme text so the app-level dispatcher receives the same
                    // authority, path and query.
                    url=url.replace(GlobalEnv.getInstance().getSchemeWap(),
                            GlobalEnv.getInstance().getScheme());
                    SchemeDispatcher.sendScheme(context, url);
                }
            }catch (Throwable e){
                // Reflection failures and handler exceptions both end up here and are only logged,
                // so the URI still counts as consumed.
                QLog.e(e);
            }
            result=true;
        }
        return result;
    }

}
