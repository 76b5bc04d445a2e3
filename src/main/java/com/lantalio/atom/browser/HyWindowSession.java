/*
 * Plain mutable holder shared by the hybrid activity, HyViewStack and HySessionManager; each
 * instance gets a fresh random UUID, and activity and stateSaved are set from outside.
 */
package com.lantalio.atom.browser;

import com.lantalio.atom.browser.model.PageInfo;

import java.util.LinkedList;
import java.util.UUID;

/**
 * The pages of one HyWebBaseActivity, bottom first. It outlives its activity while stateSaved is
 * true, so a recreated activity finds its pages again by id.
 */
public class HyWindowSession {
    public final String id = UUID.randomUUID().toString();
    public boolean stateSaved = false;
    public HyWebBaseActivity activity;
    public final LinkedList<PageInfo> pages = new LinkedList<PageInfo>();
}
