/*
 * Sets up every hybrid activity. After the base onCreate it registers five plug-in classes with
 * the ProjectManager singleton. Each runtime-permission result goes first to the base class, then
 * unchanged (request code, permissions, grant results) to the PermissionCallBackManager singleton.
 */
package com.lantalio.atom.browser;

import android.os.Bundle;

import com.lantalio.atom.browser.patch.mpermission.PermissionCallBackManager;
import com.lantalio.atom.browser.patch.plugin.abtest.AbTestPlugin;
import com.lantalio.atom.browser.patch.plugin.calendar.CalendarEventPlugin;
import com.lantalio.atom.browser.patch.plugin.photo.PhotoPlugin;
import com.lantalio.atom.browser.patch.plugin.uploadpic.ImageUploadPlugin;
import com.lantalio.atom.browser.patch.plugin.uploadpic.ImageUploadPluginV1;
import com.lantalio.hy.ProjectManager;

/**
 * Base of the hybrid activity: registers the module's plug-ins with the hybrid framework (which
 * ignores a class registered again), and hands permission results to the plug-ins waiting for them.
 */
public class HyBaseActivity extends QWebBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProjectManager manager = ProjectManager.getInstance();
        // Registration runs on every onCreate, including each recreation of the activity. Per the
        // class comment, a class already registered is ignored.
        manager.registerPlugin(ImageUploadPlugin.class);
        manager.registerPlugin(ImageUploadPluginV1.class);
        manager.registerPlugin(AbTestPlugin.class);
        manager.registerPlugin(PhotoPlugin.class);
        manager.registerPlugin(CalendarEventPlugin.class);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The base call runs first, so QWebBaseActivity and its parents see the result before the
        // plug-ins do.
        PermissionCallBackManager.getInstance().permissionCallBack(requestCode, permissions, grantResults);
    }
}
