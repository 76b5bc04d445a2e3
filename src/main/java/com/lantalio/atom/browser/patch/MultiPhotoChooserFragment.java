/*
 * Fragment version of the album chooser for hybrid pages. openPhotoAlbum packs the pre-selected
 * paths and a maximum into arguments and asks the hybrid activity to start this fragment for a
 * result. onCreateView reads them back, lists the device images with
 * MultiPhotoChooserActivity.queryImages, and fills the grid through MultiImgChooseAdapter, which
 * calls onCountChange as the selection changes. It reuses the activity's layout, extra keys and
 * column count, so both choosers return the same result shape.
 */
package com.lantalio.atom.browser.patch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.lantalio.atom.browser.MultiPhotoChooserActivity;
import com.lantalio.atom.browser.R;
import com.lantalio.atom.browser.patch.plugin.photo.PhotoPlugin;
import com.lantalio.atom.browser.patch.plugin.photo.activity.MultiImgChooseAdapter;
import com.lantalio.core.basectx.activity.QFragmentActivity;
import com.lantalio.core.basectx.fragment.QFragment;
import com.lantalio.hy.hywebview.HyPRWebView;
import com.lantalio.hy.plugin.JSResponse;

import java.util.ArrayList;

/**
 * The album grid of chooseImage, hosted by QFragmentActivity. Done finishes the host with
 * RESULT_OK and "selectedList", which reaches the hybrid activity's onActivityResult with the
 * request code given to openPhotoAlbum.
 */
public class MultiPhotoChooserFragment extends QFragment implements MultiImgChooseAdapter.ImageCountChangeListener {

    public static final String EXTRA_SELECTED_LIST = MultiPhotoChooserActivity.EXTRA_SELECTED_LIST;
    public static final String EXTRA_MAX_IMAGE_NUM = MultiPhotoChooserActivity.EXTRA_MAX_IMAGE_NUM;

    private MultiImgChooseAdapter adapter;
    private Button doneButton;
    private int maxImageNum;

    /**
     * The web view's context must be a QFragmentActivity (the hybrid activity).
     */
    public static void openPhotoAlbum(HyPRWebView hyView, ArrayList<String> selectedList, int count,
                                      int requestCode, JSResponse jsResponse) {
        Bundle args = new Bundle();
        args.putStringArrayList(EXTRA_SELECTED_LIST, selectedList);
        args.putInt(EXTRA_MAX_IMAGE_NUM, count);
        ((QFragmentActivity) hyView.getContext()).startFragmentForResult(MultiPhotoChooserFragment.class,
                args, requestCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.atom_browser_photo_chooser, container, false);
        // Without arguments, an empty bundle yields an empty selection and the default limit.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ArrayList<String> selectedList = args.getStringArrayList(EXTRA_SELECTED_LIST);
        if (selectedList == null) {
            selectedList = new ArrayList<>();
        }
        // Without the extra, the limit is PhotoPlugin.MAX_IMAGE_NUM, not the activity's
        // QWebActivityHelper default.
        maxImageNum = args.getInt(EXTRA_MAX_IMAGE_NUM, PhotoPlugin.MAX_IMAGE_NUM);

        GridView gridView = root.findViewById(R.id.atom_browser_photo_grid);
        gridView.setNumColumns(MultiPhotoChooserActivity.COLUMNS);
        // Same cell width rule as the activity: screen width divided by the column count,
        // remainder dropped.
        int width = getResources().getDisplayMetrics().widthPixels / MultiPhotoChooserActivity.COLUMNS;
        // The image query runs synchronously on the thread building the view.
        adapter = new MultiImgChooseAdapter(getActivity(), MultiPhotoChooserActivity.queryImages(getActivity()),
                width, selectedList, maxImageNum, this);
        gridView.setAdapter(adapter);

        doneButton = root.findViewById(R.id.atom_browser_photo_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putStringArrayListExtra(EXTRA_SELECTED_LIST, adapter.getSelectedList());
                // The result and finish go to the host activity, so the whole chooser screen
                // closes with it.
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        });
        // The button text starts from the passed-in list's size before any tap.
        onCountChange(selectedList.size());
        return root;
    }

    @Override
    public void onCountChange(int count) {
        doneButton.setText(getString(R.string.atom_browser_done_count, count, maxImageNum));
    }
}
