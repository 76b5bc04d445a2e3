/** Stand-in for the host framework's list adapter base (outside code; see README). */
package com.lantalio.framework.adapterwrapper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over a list: newView makes a cell, bindView fills it. A cell's child views can be kept
 * in tags of its root view (setIdToTag) and found again without a search (getViewFromTag).
 */
public abstract class QSimpleAdapter<T> extends BaseAdapter {
    protected Context mContext;
    private final List<T> mItems;

    public QSimpleAdapter(Context context, List<T> items) {
        mContext = context;
        mItems = items;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(mContext, parent);
        bindView(view, mContext, getItem(position), position);
        return view;
    }

    protected abstract View newView(Context context, ViewGroup parent);

    protected abstract void bindView(View view, Context context, T item, int position);

    public View inflate(int layoutId, ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(layoutId, parent, false);
    }

    /** Finds the child with that id and keeps it in root's tag under the same id. */
    public View setIdToTag(View root, int id) {
        View child = root.findViewById(id);
        root.setTag(id, child);
        return child;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getViewFromTag(View root, int id) {
        return (V) root.getTag(id);
    }
}
