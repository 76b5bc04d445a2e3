/*
 * Callback that receives the request code, permissions and grant results of a permission request.
 */
package com.lantalio.atom.browser.patch.mpermission;

public interface OnPermissionCallBackListener {
    void onRequestPermissionsBackResult(int requestCode, String[] permissions, int[] grantResults) ;
}
