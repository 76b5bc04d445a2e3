/*
 * Process-wide registry mapping permission request codes to listeners: a caller registers with
 * put, and the routed result goes to permissionCallBack, which fires the listener and removes it.
 */
package com.lantalio.atom.browser.patch.mpermission;

import java.util.HashMap;
import java.util.Map;

public class PermissionCallBackManager {
    private static PermissionCallBackManager permissionCallBackManager = new PermissionCallBackManager();

    private PermissionCallBackManager() {

    }

    public static PermissionCallBackManager getInstance() {
        return permissionCallBackManager;
    }

    private Map<Integer, OnPermissionCallBackListener> map = new HashMap<Integer, OnPermissionCallBackListener>();

    /**
     * A later put with the same code replaces the earlier listener.
     */
    public synchronized void put(Integer key, OnPermissionCallBackListener permissionCallBackListener) {
        map.put(key, permissionCallBackListener);
    }

    public Map<Integer, OnPermissionCallBackListener> getMap() {
        return map;
    }

    /**
     * The entry is removed even when no listener was found, so each registration fires at most
     * once.
     */
    public void permissionCallBack(int requestCode, String[] permission, int[] grantResults){
        OnPermissionCallBackListener listener = map.get(requestCode);
        if(listener != null){
            listener.onRequestPermissionsBackResult(requestCode, permission, grantResults);
        }
        map.remove(requestCode);
    }

}
