/*
 * Serializable list of share entries, each bundling a title, content, key, share URL and a key for
 * its bitmap.
 */
package com.lantalio.atom.browser.patch.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ShareListInfo implements Serializable
{
	/**
	 * Starts as an empty list rather than null, so items can be added straight away.
	 */
	public ArrayList<ShareListItem> shareListInfo = new ArrayList<ShareListItem>();

	public static class ShareListItem implements Serializable
	{
		public String title;
		public String content;
		public String key;
		public String shareUrl;
		public String shareBmpKey;
	}
}
