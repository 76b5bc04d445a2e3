/*
 * Serializable message record with a callback id, params, message type and function name, plus a
 * nested share payload and an enum of share types with display labels.
 */
package com.lantalio.atom.browser.patch.model;

import android.graphics.Bitmap;

import java.io.Serializable;

public class TouchMessageInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public String callbackId;
	public String params;
	public String msgType;
	public String func;

	public static class TouchShareInfo implements Serializable {

		private static final long serialVersionUID = 1L;

		public String title;
		public String desc;
		public String url;
		/**
		 * Transient, so Java serialization drops the bitmap and a deserialized copy has img null.
		 */
		public transient Bitmap img;

	}

	/**
	 * 分享类型
	 * 
	 */
	public enum TouchShareType {
		/**
		 * DEFAULT carries an empty label; the other two constants carry the Chinese display names
		 * that getName returns.
		 */
		DEFAULT(""), TIMELINE("微信朋友圈"), WECHATFRIEND("微信好友");

		private String name;

		public final String getName() {
			return this.name;
		}

		private TouchShareType(String name) {
			this.name = name;
		}
	}

}
