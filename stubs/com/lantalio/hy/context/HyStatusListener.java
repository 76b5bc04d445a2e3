/** Stand-in for the hybrid framework's page status listener (outside code; see README). */
package com.lantalio.hy.context;

import android.content.Intent;

public interface HyStatusListener {

    void onBeforeShow();

    void onShow();

    void onBeforeHide();

    void onHide();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
