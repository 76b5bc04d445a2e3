/*
 * Flags for six share targets; each starts true, so all are enabled until code clears them.
 */
package com.lantalio.atom.browser.patch.model;

public class ShareItemsInfo {
    public boolean appMessage = true;
    public boolean timeline = true;
    public boolean weiboApp = true;
    public boolean TencentWeibo = true;
    public boolean SMS = true;
    public boolean email = true;
}
