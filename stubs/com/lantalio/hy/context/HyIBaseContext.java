/** Stand-in for the hybrid framework's page context (outside code; see README). */
package com.lantalio.hy.context;

import android.content.Intent;

/**
 * What a hybrid web view talks to: bridge messages that no plug-in handles, and activity events.
 */
public interface HyIBaseContext {

    void receive(String action, Object jsonObject);

    void registerActivityStatusListener(HyStatusListener hyStatusListener);

    void unregisterActivityStatusListener(HyStatusListener hyStatusListener);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
