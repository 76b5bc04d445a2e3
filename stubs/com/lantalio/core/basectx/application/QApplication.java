/** Stand-in for the host app's Application (outside code; see README). */
package com.lantalio.core.basectx.application;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

public class QApplication extends Application {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).experiment()
                .setNativeCodeDisabled(true).build());
    }
}
