package com.lantalio.atom.browser.patch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.core.basectx.SchemeDispatcher;
import com.lantalio.tools.log.QLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SchemeTest {

	public static void start(Intent intent) {
        setTestData(intent);
    }

	/**
	 * Wraps the URL and query in a JSON object, URL-encodes it as the "params" value of a post
	 * scheme, and dispatches it through SchemeDispatcher with host checking turned off; any
	 * failure is logged through QLog.
	 */
	private static void postWebView(Context context, String url, String params) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("url", url);
			jo.put("query", params);
			Bundle bundle = new Bundle();
			bundle.putBoolean("isCheckHost", false);
			SchemeDispatcher.sendScheme(context, "http://browser.example/post/default?params=" + URLEncoder.encode(jo.toString(), "utf-8"),
						bundle);
		} catch (Exception e) {
			QLog.e(e);
		}
	}
	
	
	private static void postWebViewHy(Intent intent){
		// Appends, in order, the encoded page URL, method=1 and an encoded query string, so the
		// query's own '=' and '&' stay inside one parameter.
		String url="demoaphone://hy?url=";
		try {
			url+=URLEncoder.encode("http://refund.example/refund/app.htm", "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		url += "&method=1";
		url+="&query=";
		try {
			url+=URLEncoder.encode("sysCode=5001&orderNo=test150804154418119&ordertoken=ORDER_TOKEN_PLACEHOLDER", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		intent.setData(Uri.parse(url));
	}

	/**
	 * Builds a page with a navigation bar (left icon, text title, colors), a move-from-bottom
	 * animation, the "navibar-none" type and mixed-content mode 1.
	 */
	private static void setTestData(Intent intent) {
		String url = "demoaphone://hy?url=";
		try {
			url += URLEncoder.encode("http://ued.example/hy2/hysdk/demo/?hybridid=mob_unittest", "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {
			JSONObject jsonLeft = new JSONObject();
			jsonLeft.put("style", "icon");
			jsonLeft.put("icon", "\uf07d");

			JSONObject jsonTitle = new JSONObject();
			jsonTitle.put("style", "text");
			jsonTitle.put("text", "测试");

			JSONObject jsonColor = new JSONObject();
			jsonColor.put("backgroundColor", "#FF02bb62");
			JSONObject normalSelected = new JSONObject();
			normalSelected.put("normal", "#FF7800");
			normalSelected.put("selected", "#7F8081");
			jsonColor.put("textColor", normalSelected);

			JSONObject json = new JSONObject();
			json.put("left", jsonLeft);
			json.put("title", jsonTitle);
			// The color object is attached after jsonLeft was placed in json; it still appears in
			// the output because json holds the same object, so "left" serializes with style, icon
			// and color.
			jsonLeft.put("color", jsonColor);
			// The nested JSON is encoded so that its braces, quotes and commas do not break the
			// outer query string.
			url += "&navigation=" + URLEncoder.encode(json.toString(), "UTF-8");
			url += "&animate=moveFromBottom";
			url += "&type=navibar-none";
			url += "&mixedmode=1";
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.setData(Uri.parse(url));

	}

	/**
	 * A browser-type page with rmenu=1 and no navigation JSON.
	 */
	private static void setTestAdData(Intent intent) {
		String url = "demoaphone://hy?url=";
		try {
			url += URLEncoder.encode("http://ads.example/app/?from=groupmessage&isappinstalled=0", "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		url += "&type=browser";
		url += "&rmenu=1";
		intent.setData(Uri.parse(url));
	}

	/**
	 * Navigation JSON with only a left icon and a text title, without colors, animation or type.
	 */
	private static void setLoadViewTestData(Intent intent) {
		String url = "demoaphone://hy?url=";
		try {
			url += URLEncoder.encode("http://ued.example/mobile/test/demo.user/test_noloading.html?hybridid=mob_unittest", "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {
			JSONObject jsonLeft = new JSONObject();
			jsonLeft.put("style", "icon");
			jsonLeft.put("icon", "\uf07d");

			JSONObject jsonTitle = new JSONObject();
			jsonTitle.put("style", "text");
			jsonTitle.put("text", "测试");

			JSONObject json = new JSONObject();
			json.put("left", jsonLeft);
			json.put("title", jsonTitle);
			url += "&navigation=" + URLEncoder.encode(json.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.setData(Uri.parse(url));

	}

	/**
	 * Only the browser type is added, with no navigation JSON.
	 */
	private static void setTestDataBrowser(Intent intent) {
		String url = "demoaphone://hy?url=";
		try {
			url += URLEncoder.encode("http://hy.example/source/demo/unittest.html?hybridid=mob_unittest", "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		url += "&type=browser";
		intent.setData(Uri.parse(url));

	}

	/**
	 * Here "left" and "right" are arrays of button objects, one on the left and two on the right,
	 * each with its own colors, combined with the "navibar-transparent" type.
	 */
	private static void setTestDataTransparent(Intent intent) {
		String url = "demoaphone://hy?url=";
		try {
			url += URLEncoder.encode("http://hy.example/source/demo/unittest.html?hybridid=mob_unittest", "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {
			JSONArray lefts = new JSONArray();
			JSONObject left = new JSONObject();
			left.put("style", "icon");
			left.put("icon", "\uf07d");
			left.put("foregroundColor", "#FDFEE3");
			left.put("backgroundColor", "#FF02bb62");
			left.put("borderColor", "#ffff3300");
			lefts.add(left);

			JSONObject navigation = new JSONObject();
			navigation.put("left", lefts);
			JSONArray rights = new JSONArray();

			JSONObject right_1 = new JSONObject();
			right_1.put("style", "icon");
			right_1.put("icon", "\uf066");
			right_1.put("foregroundColor", "#FDFEE3");
			right_1.put("backgroundColor", "#FF02bb62");
			right_1.put("borderColor", "#ffff3300");

			JSONObject right_2 = new JSONObject();
			right_2.put("style", "icon");
			right_2.put("icon", "\uf035");
			right_2.put("foregroundColor", "#FDFEE3");
			right_2.put("backgroundColor", "#FF02bb62");
			right_2.put("borderColor", "#ffff3300");
			rights.add(right_1);
			rights.add(right_2);
			navigation.put("right", rights);

			url += "&navigation=" + URLEncoder.encode(navigation.toString(), "UTF-8");
			url += "&type=navibar-transparent";
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.setData(Uri.parse(url));

	}

	/**
	 * The title uses the "segment" style with four entries, each with its own isChecked flag, and
	 * the segment color gives separate normal and selected values for background and text.
	 */
	public static void setTestDataSegment(Intent intent) {
		String url = "demoaphone://hy?url=";
		try {
			url += URLEncoder.encode("http://hy.example/source/demo/unittest.html?hybridid=mob_unittest", "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {
			JSONObject normalLeft = new JSONObject();
			normalLeft.put("style", "icon");
			normalLeft.put("icon", "\uf07d");

			JSONObject title1 = new JSONObject();
			title1.put("style", "text");
			title1.put("text", "text1");
			title1.put("name", "text1");
			title1.put("isChecked", false);

			JSONObject title2 = new JSONObject();
			title2.put("style", "text");
			title2.put("text", "text2");
			title2.put("name", "text2");
			title2.put("isChecked", true);

			JSONObject title3 = new JSONObject();
			title3.put("style", "text");
			title3.put("text", "text3");
			title3.put("name", "text3");
			title3.put("isChecked", false);

			JSONObject title4 = new JSONObject();
			title4.put("style", "text");
			title4.put("text", "text4");
			title4.put("name", "text4");
			title4.put("isChecked", true);

			JSONArray segments = new JSONArray();
			segments.add(title1);
			segments.add(title2);
			segments.add(title3);
			segments.add(title4);

			JSONObject segmentColor = new JSONObject();
			JSONObject navigationBgColor = new JSONObject();
			navigationBgColor.put("normal", "#FDFEE3");
			navigationBgColor.put("selected", "#FF7800");
			segmentColor.put("backgroundColor", navigationBgColor);
			JSONObject navigationTextColor = new JSONObject();
			navigationTextColor.put("normal", "#FF7800");
			navigationTextColor.put("selected", "#FDFEE3");
			segmentColor.put("textColor", navigationTextColor);

			JSONObject title = new JSONObject();
			title.put("style", "segment");
			title.put("segments", segments);
			title.put("color", segmentColor);

			JSONObject json = new JSONObject();
			json.put("left", normalLeft);
			json.put("title", title);
			url += "&navigation=" + URLEncoder.encode(json.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		intent.setData(Uri.parse(url));

	}

}
