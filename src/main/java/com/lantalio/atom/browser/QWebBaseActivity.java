/*
 * Every module activity replaces the static mHandler in onCreate; each replacement is bound to the
 * same main looper, so posts reach the same thread whichever instance set it.
 */
package com.lantalio.atom.browser;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lantalio.core.basectx.activity.QFragmentActivity;

/**
 * Base of the module's activities. mHandler is the main-thread handler the task callbacks post
 * their results on; the latest created activity sets it.
 */
public class QWebBaseActivity extends QFragmentActivity {

    public static Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
    }
}
