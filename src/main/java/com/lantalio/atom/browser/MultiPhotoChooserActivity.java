/*
 * Lets the user pick several images from the device album in a three-column grid and returns the
 * picks to the caller. openPhotoAlbum starts it for a result with the pre-selected paths and a
 * maximum, and onCreate reads both back. It lists the images through queryImages and hands
 * everything to MultiPhotoChooserAdapter, which reports the selected count through onCountChange
 * to relabel the done button. queryImages is static and is shared with MultiPhotoChooserFragment.
 */
package com.lantalio.atom.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.lantalio.tools.log.QLog;

import java.util.ArrayList;

/**
 * Album grid of the device's images. The done button returns RESULT_OK with the chosen paths as
 * string-array-list extra "selectedList" (the paths passed in stay in it unless unchecked).
 */
public class MultiPhotoChooserActivity extends QWebBaseActivity implements MultiPhotoChooserAdapter.ImageCountChangeListener {

    public static final String EXTRA_SELECTED_LIST = "selectedList";
    public static final String EXTRA_MAX_IMAGE_NUM = "maxImageNum";
    public static final int COLUMNS = 3;

    private MultiPhotoChooserAdapter adapter;
    private Button doneButton;
    private int maxImageNum;

    public static void openPhotoAlbum(Activity activity, ArrayList<String> selectedList, int maxImageNum,
                                      int requestCode) {
        Intent intent = new Intent(activity, MultiPhotoChooserActivity.class);
        intent.putStringArrayListExtra(EXTRA_SELECTED_LIST, selectedList);
        intent.putExtra(EXTRA_MAX_IMAGE_NUM, maxImageNum);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atom_browser_photo_chooser);
        ArrayList<String> selectedList = getIntent().getStringArrayListExtra(EXTRA_SELECTED_LIST);
        // A missing list becomes an empty one, so the adapter always gets a list and the initial
        // count is 0.
        if (selectedList == null) {
            selectedList = new ArrayList<>();
        }
        // Without the extra, the limit is QWebActivityHelper.MAX_IMAGE_NUM.
        maxImageNum = getIntent().getIntExtra(EXTRA_MAX_IMAGE_NUM, QWebActivityHelper.MAX_IMAGE_NUM);

        GridView gridView = findViewById(R.id.atom_browser_photo_grid);
        gridView.setNumColumns(COLUMNS);
        // Cell width is the screen width split evenly, with integer division dropping the
        // remainder: 1080 px gives 360 per cell, and so does 1081 px.
        int width = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        adapter = new MultiPhotoChooserAdapter(this, queryImages(this), width, selectedList, maxImageNum, this);
        gridView.setAdapter(adapter);

        doneButton = findViewById(R.id.atom_browser_photo_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putStringArrayListExtra(EXTRA_SELECTED_LIST, adapter.getSelectedList());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        // The button text starts from the passed-in list's size, before the adapter reports any
        // change.
        onCountChange(selectedList.size());
    }

    @Override
    public void onCountChange(int count) {
        // The string resource gets count and then maxImageNum as its format arguments.
        doneButton.setText(getString(R.string.atom_browser_done_count, count, maxImageNum));
    }

    /**
     * Paths of the device's images (MediaStore DATA column), newest first; empty when the album
     * cannot be read.
     */
    public static ArrayList<String> queryImages(Context context) {
        ArrayList<String> photos = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Only the file-path column is requested, ordered by DATE_ADDED descending, with no
            // selection, so every image the resolver returns is listed.
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            // query may return null; the loop then adds nothing.
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows with a null or empty path are skipped.
                if (!TextUtils.isEmpty(path)) {
                    photos.add(path);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a SecurityException from missing read permission, is logged,
            // and the paths read so far are still returned.
            QLog.e(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return photos;
    }
}
