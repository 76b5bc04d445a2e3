/*
 * Login response whose data wraps a user info object; data and its uinfo can each be null, so
 * callers check both levels.
 */
package com.lantalio.atom.browser.patch.model.uc;

import com.lantalio.atom.browser.patch.model.response.BaseResult;

import java.io.Serializable;

/**
 * 用户登录返回
 * 
 */
public class UserResult extends BaseResult {
	private static final long serialVersionUID = 1L;
	public static final String TAG = "UserResult";
	/**
	 * data
	 */
	public UserData data;

	/**
	 * getUser returns uinfo as stored, null by default.
	 */
	public static class UserData implements Serializable{

		private static final long serialVersionUID = 1L;
		/**
		 * 用户对象 {@link UserInfo}
		 */
		public UserInfo uinfo = null;

		/**
		 * 获取用户信息
		 * 
		 * @return 用户对象，可能为null
		 */
		public UserInfo getUser() {
			return uinfo ;
		}
	}
}
