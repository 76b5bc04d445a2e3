/*
 * Test application whose only change is to put SoLoader into test mode before QApplication starts.
 */
package com.lantalio.core.basectx.application;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric runs this in place of the manifest's QApplication: Fresco's SoLoader must be in test mode first.
 */
public class TestQApplication extends QApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        // This sets the static context and calls Fresco.initialize, so it has to follow the line
        // above.
        super.onCreate();
    }
}
