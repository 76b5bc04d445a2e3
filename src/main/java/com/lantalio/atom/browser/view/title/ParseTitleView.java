/*
 * start picks a title bar variant from the page params: NoTitle, BrowserTitle or the code-built
 * NaviTitle, which refresh fills at once. The static helpers unwrap, titleText, item and color
 * read the loosely typed JSON and fall back to defaults instead of throwing. BrowserTitle reuses
 * unwrap and titleText. Only NaviTitle draws the full left, title and right description.
 */
package com.lantalio.atom.browser.view.title;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.R;
import com.lantalio.atom.browser.common.utils.FontUtils;
import com.lantalio.atom.browser.common.utils.TitleBarUtils;
import com.lantalio.atom.browser.view.HyView;

/**
 * Builds a page's title bar from its params:
 * <pre>
 * type: navibar-none (no bar) | navibar-transparent | browser (with rmenu) | anything else
 * navigation (JSON object or string): {
 *   backgroundColor, textColor,              colours of the bar, "#AARRGGBB" or {normal: ...}
 *   left, title, right: {style: "icon"|"text", icon, text,
 *                        color: {backgroundColor, textColor}, foregroundColor, backgroundColor}
 * }
 * </pre>
 * left and right may also be arrays, of which the first button is shown. A missing left is the
 * back icon. Clicking left is BUTTON_TYPE_CLOSE, right BUTTON_TYPE_RIGHT.
 */
public class ParseTitleView {
    private static final String ICON_FONT = "fonts/atom_browser-app.ttf";
    private static final String BACK_ICON = "\uf07d";

    /**
     * Used only to get a context for loading the icon font.
     */
    private final HyView hyView;

    public ParseTitleView(HyView hyView) {
        this.hyView = hyView;
    }

    public ITitleView start(Activity act, JSONObject params) {
        if (params == null) {
            return start(act);
        }
        String type = params.getString("type");
        if ("navibar-none".equals(type)) {
            return new NoTitle();
        }
        if ("browser".equals(type)) {
            String rmenu = params.getString("rmenu");
            // rmenu counts as on for "1" or for "true" in any case. Anything else, including a
            // missing value, hides the menu.
            return new BrowserTitle(act, "1".equals(rmenu) || "true".equalsIgnoreCase(rmenu));
        }
        // Any other type, including a missing one, makes a NaviTitle, and only navibar-transparent
        // drops its background colour.
        NaviTitle title = new NaviTitle(act, "navibar-transparent".equals(type));
        Object navigation = params.get("navigation");
        // navigation may arrive as JSON text. An empty string stays a string and is then treated
        // as absent, and malformed text is not caught here.
        if (navigation instanceof String && !TextUtils.isEmpty((String) navigation)) {
            navigation = JSON.parseObject((String) navigation);
        }
        // Anything that is not an object at this point, such as a number, refreshes with null and
        // so shows just the back icon.
        title.refresh(navigation instanceof JSONObject ? (JSONObject) navigation : null);
        return title;
    }

    /** The default bar: the back icon only. */
    public ITitleView start(Activity act) {
        NaviTitle title = new NaviTitle(act, false);
        title.refresh(null);
        return title;
    }

    /** A navigation.refresh message may come as {id, data: navigation}. */
    static JSONObject unwrap(JSONObject json) {
        // Both conditions are needed: {"id":"a","data":{"title":"T"}} becomes {"title":"T"}, while
        // {"data":{...}} without an id is returned unchanged.
        if (json != null && json.containsKey("id") && json.get("data") instanceof JSONObject) {
            return json.getJSONObject("data");
        }
        return json;
    }

    static String titleText(JSONObject navigation) {
        Object title = navigation == null ? null : navigation.get("title");
        // A title given as {text: "Demo"} or as "Demo" both give "Demo". Any other value is turned
        // into its string, so 12 gives "12".
        if (title instanceof JSONObject) {
            return ((JSONObject) title).getString("text");
        }
        return title == null ? null : title.toString();
    }

    private static JSONObject item(Object value) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // An empty array counts as missing, which hides the button.
            value = array.isEmpty() ? null : array.get(0);
        }
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /** "#AARRGGBB" or {normal: ...}; fallback when missing or unreadable. */
    private static int color(Object value, int fallback) {
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).get("normal");
        }
        if (value instanceof String) {
            try {
                // parseColor accepts #RRGGBB and #AARRGGBB, among others. Other text throws and
                // falls back, and a number is never read as a colour.
                return Color.parseColor((String) value);
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Returns a null view and has no-op methods, so the host shows no bar and navigation updates
     * do nothing.
     */
    private class NoTitle implements ITitleView {
        @Override
        public View getTitleView() {
            return null;
        }

        @Override
        public void setTitleListener(ITitleListener listener) {
        }

        @Override
        public void refresh(JSONObject navigation) {
        }
    }

    private class NaviTitle implements ITitleView, View.OnClickListener {
        private final boolean transparent;
        private final RelativeLayout bar;
        private final TextView left;
        private final TextView title;
        private final TextView right;
        private ITitleListener listener;

        NaviTitle(Context context, boolean transparent) {
            this.transparent = transparent;
            int height = TitleBarUtils.getHeight(context);
            // The title is added before the buttons, so the buttons are drawn over it where they
            // overlap.
            bar = new RelativeLayout(context);
            title = new TextView(context);
            title.setGravity(Gravity.CENTER);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // Margins of one bar height on each side keep the title clear of the two buttons,
            // whose minimum width is that same height.
            lp.leftMargin = height;
            lp.rightMargin = height;
            bar.addView(title, lp);
            left = button(context, height, RelativeLayout.ALIGN_PARENT_LEFT);
            right = button(context, height, RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        private TextView button(Context context, int height, int rule) {
            TextView button = new TextView(context);
            button.setGravity(Gravity.CENTER);
            button.setSingleLine(true);
            button.setMinWidth(height);
            button.setOnClickListener(this);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(rule);
            bar.addView(button, lp);
            return button;
        }

        @Override
        public View getTitleView() {
            return bar;
        }

        @Override
        public void setTitleListener(ITitleListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Only left and right carry this listener, so any view other than left means the
                // right button.
                listener.onButtonClick(v == left ? ITitleListener.BUTTON_TYPE_CLOSE : ITitleListener.BUTTON_TYPE_RIGHT);
            }
        }

        @Override
        public void refresh(JSONObject navigation) {
            JSONObject nav = unwrap(navigation);
            // With no navigation at all, the defaults still apply: a back icon, no right button
            // and an empty title.
            if (nav == null) {
                nav = new JSONObject();
            }
            Context context = bar.getContext();
            int textColor = color(nav.get("textColor"), context.getResources().getColor(R.color.atom_browser_button_blue_normal));
            int background = color(nav.get("backgroundColor"), context.getResources().getColor(R.color.atom_browser_title_bg));
            // A transparent bar ignores backgroundColor, though the value is still parsed.
            bar.setBackgroundColor(transparent ? Color.TRANSPARENT : background);

            JSONObject leftItem = item(nav.get("left"));
            // Without a usable left item, the back glyph is shown in the icon font.
            if (leftItem == null) {
                leftItem = new JSONObject();
                leftItem.put("style", "icon");
                leftItem.put("icon", BACK_ICON);
            }
            apply(left, leftItem, textColor, 16);
            apply(right, item(nav.get("right")), textColor, 16);
            JSONObject titleItem = item(nav.get("title"));
            // item does not treat a plain string title as an object, so a text item is built from
            // titleText instead: "title":"Demo" gives {text: "Demo"}.
            if (titleItem == null) {
                titleItem = new JSONObject();
                titleItem.put("text", titleText(nav));
            }
            // The title uses the bar textColor only when the key is present. If that value cannot
            // be parsed, the title gets the atom_browser_button_blue_normal fallback; with no key,
            // it gets atom_browser_title_text.
            apply(title, titleItem, nav.containsKey("textColor") ? textColor
                    : context.getResources().getColor(R.color.atom_browser_title_text), 18);
        }

        /** Text (or icon glyph) and colours of one item; a null item hides it. */
        private void apply(TextView view, JSONObject item, int textColor, int textSizeDp) {
            if (item == null) {
                view.setVisibility(View.GONE);
                return;
            }
            view.setVisibility(View.VISIBLE);
            if ("icon".equals(item.getString("style"))) {
                // Icon style always uses the icon font at 24dp, ignores textSizeDp and shows the
                // icon field.
                view.setTypeface(FontUtils.getTypeface(hyView.getContext().getApplicationContext(), ICON_FONT));
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                view.setText(item.getString("icon"));
            } else {
                // The typeface is reset because the same view may have shown an icon after an
                // earlier refresh.
                view.setTypeface(Typeface.DEFAULT);
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
                view.setText(item.getString("text"));
            }
            Object color = item.get("color");
            JSONObject colors = color instanceof JSONObject ? (JSONObject) color : new JSONObject();
            // Text colour order: color.textColor, then foregroundColor, then the bar colour passed
            // in.
            view.setTextColor(color(colors.get("textColor"), color(item.get("foregroundColor"), textColor)));
            // Background order: color.backgroundColor, then backgroundColor, then transparent.
            view.setBackgroundColor(color(colors.get("backgroundColor"), color(item.get("backgroundColor"), Color.TRANSPARENT)));
        }
    }
}
