/** Stand-in for the hybrid framework's plug-in interface (outside code; see README). */
package com.lantalio.hy.plugin;

/**
 * A plug-in class has public methods marked with {@link PluginAnnotation} taking
 * (JSResponse, String handlerName). One instance is made per web view; onCreate runs before its
 * first call and onDestory when the web view is destroyed.
 */
public interface HyPlugin {

    void onCreate();

    void onDestory();
}
