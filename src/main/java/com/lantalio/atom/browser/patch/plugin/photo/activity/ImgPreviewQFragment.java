/*
 * Shows a swipeable preview of a list of image URLs with an "n/total" position label. On view
 * creation it reads "urls" and "current" from the saved state, or from the hosting activity's
 * intent extras the first time. It then builds an ImgPreviewAdapter over the URLs and opens the
 * pager at the index of the current URL. The same bundle is written back on save, so a recreated
 * fragment finds its data in savedInstanceState.
 */
package com.lantalio.atom.browser.patch.plugin.photo.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lantalio.atom.browser.R;
import com.lantalio.core.basectx.fragment.QFragment;

import java.util.List;

public class ImgPreviewQFragment extends QFragment implements ViewPager.OnPageChangeListener{

    private String mCurrent;//当前图片
    private List<String> mUrls;  //图片列表

    private ViewPager pager;
    private TextView txIndicator;

    // 当前图片索引
    private int currentPosition;
    protected Bundle myBundle;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View imgPreviewView = inflater.inflate(R.layout.atom_browser_imagepreview_layout, container, false);
        pager = imgPreviewView.findViewById(R.id.atom_browser_web_image_pager);
        txIndicator = imgPreviewView.findViewById(R.id.atom_browser_txIndicator);

        myBundle = savedInstanceState;
        if(myBundle == null){
            myBundle = getActivity().getIntent().getExtras();
        }
        mCurrent = myBundle == null ? null : myBundle.getString("current");
        mUrls = myBundle == null ? null : myBundle.getStringArrayList("urls");
        
        if (mUrls == null) {
            Toast.makeText(getActivity(), "数据错误！", Toast.LENGTH_SHORT).show();
            // Without a URL list the fragment shows a toast and returns no view at all.
            return null;
        }
        currentPosition = obtainCurrentIndex(mCurrent, mUrls);
        pager.setOnPageChangeListener(this);
        ImgPreviewAdapter adapter = new ImgPreviewAdapter(getActivity(), mUrls);
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentPosition);
        // Called directly so the label is also set for the starting page, without waiting for a
        // page change callback.
        onPageSelected(currentPosition);
        return imgPreviewView;
    }
    
    /**
     * Linear search using equals. A null or absent current URL falls back to index 0, and current
     * "b" in [a, b, c] gives 1.
     */
    protected int obtainCurrentIndex(String current, List<String> urlList) {
        int currentPosition = 0;
        for (int i = 0; i < urlList.size(); i++) {
            if (urlList.get(i).equals(current)) {
                currentPosition = i;
                break;
            }
        }
        return currentPosition;
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        txIndicator.setText((position + 1) + "/" + mUrls.size());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the starting bundle is stored, so after recreation the pager reopens at the image
        // first passed as "current", not the last one viewed.
        if(myBundle != null){
            outState.putAll(myBundle);
        }
        super.onSaveInstanceState(outState);
    }
}
