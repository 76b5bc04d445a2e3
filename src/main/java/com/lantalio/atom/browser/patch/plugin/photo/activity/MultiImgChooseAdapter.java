/*
 * Binds local image file paths to grid tiles, each showing a square thumbnail and a checkbox, and
 * tracks which paths the user has picked, up to a limit. The whole tile is the click target: its
 * onClick toggles the path in the selected list and the checkbox. The checkbox's own listener
 * redirects into that same method. The selected list is the one the caller passed in, changed in
 * place, and the count listener hears the new size whenever it changes.
 */
package com.lantalio.atom.browser.patch.plugin.photo.activity;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.lantalio.asm.dispatcher.QASMDispatcher;
import com.lantalio.atom.browser.R;
import com.lantalio.framework.adapterwrapper.QSimpleAdapter;

import java.util.ArrayList;

public class MultiImgChooseAdapter extends QSimpleAdapter<String> implements View.OnClickListener {

    public ArrayList<String> photos;
    /**
     * Side length in pixels, used both for the tile image's layout and for resizing the decode.
     */
    private final int width;
    private ArrayList<String> selectedList;
    private int maxImageNum = 9;

    public interface ImageCountChangeListener {
        public void onCountChange(int count);
    }

    private final ImageCountChangeListener mCountChangeListener;

    public MultiImgChooseAdapter(Context context, ArrayList<String> photos, int width,
            ArrayList<String> selectList, int maxImageNum,
            ImageCountChangeListener mCountChangeListener) {
        super(context, photos);
        this.photos = photos;
        this.width = width;
        this.selectedList = selectList;
        this.mCountChangeListener = mCountChangeListener;
        this.maxImageNum = maxImageNum;
    }

    @Override
    protected View newView(Context context, ViewGroup parent) {
        View view = inflate(R.layout.atom_browser_item_multi_photo, parent);
        View checkBox = setIdToTag(view, R.id.atom_browser_checkBox1);
        View iv = setIdToTag(view, R.id.atom_browser_imageView);
        iv.setLayoutParams(new FrameLayout.LayoutParams(width, width));

        view.setOnClickListener(this);
        // The checkbox gets its own listener so a tap on it cannot toggle the box outside the
        // selection rules in onClick.
        checkBox.setOnClickListener(emptyListener);
        return view;
    }

    @Override
    protected void bindView(View view, Context context, String path, int position) {
        SimpleDraweeView iv = getViewFromTag(view, R.id.atom_browser_imageView);
        CheckBox checkBox = getViewFromTag(view, R.id.atom_browser_checkBox1);
        // Check state is recomputed on every bind because tiles are reused for other paths; a null
        // list means nothing is selected.
        checkBox.setChecked(selectedList != null && selectedList.contains(path));

        // The decode is resized to width x width, so a large photo is not decoded at full size for
        // a small tile.
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(
                        Uri.parse("file://" + path)).setResizeOptions(new ResizeOptions(width, width))
                .build();
        // Passing the old controller lets Fresco reuse it when a recycled tile is rebound to
        // another path.
        AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder()
                .setOldController(iv.getController())
                .setImageRequest(request)
                .build();
        iv.setLayoutParams(new FrameLayout.LayoutParams(width, width));
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                .setFadeDuration(300)
                .setPlaceholderImage(
                        context.getResources().getDrawable(R.drawable.atom_browser_placeholder_click))
                .build();
        iv.setHierarchy(hierarchy);
        iv.setController(draweeController);
        // The path is stored on the checkbox, and onClick reads it back from there to know which
        // file the tile shows.
        checkBox.setTag(path);
    }

    // Clicking the checkbox itself undoes its own toggle and forwards the click to the item view
    final View.OnClickListener emptyListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            QASMDispatcher.dispatchVirtualMethod(this, v,
                    "android.view.View$OnClickListener|onClick|[android.view.View]|void|1");
            CheckBox checkBox = (CheckBox) v;
            // The CheckBox has already flipped itself before this listener runs, so flipping it
            // back restores the pre-click state. The parent tile's click then applies the real
            // toggle and the limit check.
            checkBox.setChecked(!checkBox.isChecked());
            ((View) v.getParent()).performClick();
        }
    };

    @Override
    public void onClick(View itemView) {
        QASMDispatcher.dispatchVirtualMethod(this, itemView,
                "android.view.View$OnClickListener|onClick|[android.view.View]|void|1");
        CheckBox checkBox = getViewFromTag(itemView, R.id.atom_browser_checkBox1);
        String path = (String) checkBox.getTag();
        int oldCount = selectedList == null ? 0 : selectedList.size();
        // A checked box means the path is in selectedList, because a box becomes checked only in
        // bindView or while this method adds the path.
        if (checkBox.isChecked()) {
            checkBox.setChecked(false);
            selectedList.remove(path);
        } else {
            // Selection stops at maxImageNum: with a limit of 9 and 9 paths already chosen,
            // tapping a tenth tile only shows the toast.
            if (oldCount < maxImageNum) {
                checkBox.setChecked(true);
                if (selectedList == null) {
                    selectedList = new ArrayList<String>();
                }
                selectedList.add(path);
            } else {
                Toast.makeText(mContext, "最多只能选择" + maxImageNum + "张图片", Toast.LENGTH_SHORT).show();
            }
        }
        int curCount = selectedList == null ? 0 : selectedList.size();
        // The listener fires only on a real change, so a refused tap at the limit produces no
        // callback.
        if (mCountChangeListener != null && oldCount != curCount) {
            mCountChangeListener.onCountChange(curCount);
        }
    }

    public ArrayList<String> getSelectedList() {
        return selectedList;
    }

}
