/*
 * Forwards a wap-scheme URI to the app by swapping only its scheme for the app's and dispatching
 * it through SchemeDispatcher with the application context; all the work happens in the
 * constructor.
 */
package com.lantalio.atom.browser.common.utils;

import android.net.Uri;

import com.lantalio.atomenv.GlobalEnv;
import com.lantalio.core.basectx.SchemeDispatcher;
import com.lantalio.core.basectx.application.QApplication;
import com.lantalio.tools.log.QLog;

/**
 * A wap-scheme publicApi call from a hybrid page, handed on to the app in the app scheme.
 */
public class PublicApiHandler {

    public PublicApiHandler(Uri uri) {
        String url = uri.buildUpon().scheme(GlobalEnv.getInstance().getScheme()).build().toString();
        // The log line leaves out the query.
        QLog.d("PublicApiHandler", uri.getScheme() + "://" + uri.getEncodedAuthority() + uri.getPath());
        SchemeDispatcher.sendScheme(QApplication.getContext(), url);
    }
}
