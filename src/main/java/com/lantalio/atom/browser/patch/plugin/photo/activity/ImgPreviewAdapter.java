/*
 * Supplies the pages of an image-preview ViewPager, with one full-size SimpleDraweeView for each
 * URL in the given list. The constructor builds all the views up front. The pager then attaches
 * and detaches those same views as pages come and go, and each attach sets the view's image from
 * its URL again.
 */
package com.lantalio.atom.browser.patch.plugin.photo.activity;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class ImgPreviewAdapter extends PagerAdapter {
    private Context mContext;
    private List<SimpleDraweeView> mImageViews;
    // URL
    private List<String> mUrls = new ArrayList<String>();

    public ImgPreviewAdapter(Context context, List<String> list) {
        mContext = context;
        mUrls = list;
        mImageViews = new ArrayList<SimpleDraweeView>();

        // Views are matched to URLs by index, so the page count is fixed by the list size at
        // construction time.
        for (int i = 0; i < mUrls.size(); i++) {
            SimpleDraweeView view = new SimpleDraweeView(mContext);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mImageViews.add(view);
        }
    }

    @Override
    public int getCount() {
        return mImageViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SimpleDraweeView view = mImageViews.get(position);
        // The URL is parsed on every attach, so a page scrolled back into range reloads its URL
        // into the same view object.
        Uri uri = Uri.parse(mUrls.get(position));
        view.setImageURI(uri);

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the pre-built view and keeps it in the list, so a later instantiateItem
        // can add it back.
        container.removeView(mImageViews.get(position));
    }

}
