/*
 * Inflates a fixed title layout and keeps its title text and right-button views. Clicks on the
 * left and right buttons are reported to one ITitleListener as close or right.
 */
package com.lantalio.atom.browser.view.title;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.atom.browser.R;

/**
 * The browser-style title bar: a back button, the title and the option menu browser_right,
 * which shows only when rmenu asks for it (showOptionMenu/hideOptionMenu change it later).
 */
public class BrowserTitle implements ITitleView, View.OnClickListener {
    private final View titleView;
    private final TextView title;
    private final View right;
    private ITitleListener listener;

    public BrowserTitle(Context context, boolean rmenu) {
        titleView = LayoutInflater.from(context).inflate(R.layout.atom_browser_layout_title_browser, null);
        title = titleView.findViewById(R.id.browser_title);
        right = titleView.findViewById(R.id.browser_right);
        // INVISIBLE is used rather than GONE, so the hidden menu still takes its space in the
        // layout.
        right.setVisibility(rmenu ? View.VISIBLE : View.INVISIBLE);
        right.setOnClickListener(this);
        titleView.findViewById(R.id.browser_left).setOnClickListener(this);
    }

    @Override
    public View getTitleView() {
        return titleView;
    }

    @Override
    public void setTitleListener(ITitleListener listener) {
        this.listener = listener;
    }

    /** Only the title text is taken from the navigation JSON. */
    @Override
    public void refresh(JSONObject navigation) {
        // Both a bare navigation object and an {id, data} wrapper work here. A missing title sets
        // null text.
        title.setText(ParseTitleView.titleText(ParseTitleView.unwrap(navigation)));
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Anything but right, which here can only be browser_left, is reported as close. With
            // no listener set, clicks are dropped.
            listener.onButtonClick(v == right ? ITitleListener.BUTTON_TYPE_RIGHT : ITitleListener.BUTTON_TYPE_CLOSE);
        }
    }
}
