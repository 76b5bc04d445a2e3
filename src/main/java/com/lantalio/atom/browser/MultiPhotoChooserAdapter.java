/*
 * Adapts a list of local image paths into grid cells for choosing photos. Each cell shows a square
 * image loaded by Picasso from the file path, with a checkbox that reflects whether that path is
 * in selectedList. Every selection change goes through the cell's onClick, which caps the
 * selection at maxImageNum. A tap on the checkbox itself is reverted and passed on to the cell.
 * The caller's selectedList object is held and changed in place, and the count listener is told
 * the new size only when the size actually changes.
 */
package com.lantalio.atom.browser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lantalio.framework.adapterwrapper.QSimpleAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MultiPhotoChooserAdapter extends QSimpleAdapter<String> implements View.OnClickListener {
    public ArrayList<String> photos;
    /**
     * The default of 9 is always replaced by the constructor argument.
     */
    private int maxImageNum = 9;
    /**
     * Paths currently checked. This may be null until the first pick, when onClick creates it, so
     * getSelectedList can return null.
     */
    private ArrayList<String> selectedList;
    private final ImageCountChangeListener mCountChangeListener;
    /**
     * Side length in pixels of each square image, used both for its layout params and for the
     * Picasso resize.
     */
    private final int width;

    public MultiPhotoChooserAdapter(final Context context, final ArrayList<String> photos,
                                    final int width, final ArrayList<String> selectedList, final int maxImageNum,
                                    final ImageCountChangeListener mCountChangeListener) {
        super(context, photos);
        this.photos = photos;
        this.width = width;
        this.selectedList = selectedList;
        this.mCountChangeListener = mCountChangeListener;
        this.maxImageNum = maxImageNum;
    }

    @Override
    protected View newView(final Context context, final ViewGroup parent) {
        // The checkbox and image are registered with setIdToTag here so that bindView and onClick
        // can fetch them with getViewFromTag.
        final View view = this.inflate(R.layout.atom_browser_item_multi_photo, parent);
        final View checkBox = setIdToTag(view, R.id.atom_browser_checkBox1);
        final View imageView = setIdToTag(view, R.id.atom_browser_imageView);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(width, width));
        // The whole cell is the click target; the checkbox gets emptyListener so it never changes
        // state on its own.
        view.setOnClickListener(this);
        checkBox.setOnClickListener(emptyListener);
        return view;
    }

    @Override
    protected void bindView(final View view, final Context context, final String item,
                            final int position) {
        final ImageView imageView = this.getViewFromTag(view, R.id.atom_browser_imageView);
        final CheckBox checkBox = this.getViewFromTag(view, R.id.atom_browser_checkBox1);
        // The checked state is recomputed from the list on every bind, because a recycled cell
        // still shows its previous item's state.
        checkBox.setChecked(selectedList != null && selectedList.contains(item));
        Picasso.with(context).load("file://" + item).resize(width, width)
                .placeholder(R.drawable.atom_browser_placeholder_click).into(imageView);
        // The path is kept on the checkbox because onClick only receives the cell view and reads
        // the item from this tag.
        checkBox.setTag(item);
    }

    // Undo the checkbox's own toggle and let the item view handle the click
    final View.OnClickListener emptyListener = new View.OnClickListener() {
        public void onClick(final View v) {
            // This listener is only attached to the checkbox in newView, so the cast holds.
            final CheckBox view = (CheckBox) v;
            view.setChecked(!view.isChecked());
            ((View) v.getParent()).performClick();
        }
    };

    @Override
    public void onClick(final View v) {
        // v is the cell view, so its checkbox and the path tagged on it identify which photo was
        // tapped.
        final CheckBox checkBox = this.getViewFromTag(v, R.id.atom_browser_checkBox1);
        final String item = (String) checkBox.getTag();
        // The count before the change is kept so the listener fires only on a real change. For
        // example, with 9 of 9 chosen, a tap on an unchecked cell only shows a toast, the count
        // stays 9 and no callback is made.
        final int oldCount = selectedList == null ? 0 : selectedList.size();
        if (checkBox.isChecked()) {
            checkBox.setChecked(false);
            selectedList.remove(item);
        } else {
            // A new selection is allowed only below the cap; at the cap the box stays unchecked
            // and a toast reports the limit.
            if (oldCount < maxImageNum) {
                checkBox.setChecked(true);
                if (selectedList == null) {
                    selectedList = new ArrayList<String>();
                }
                selectedList.add(item);
            } else {
                ((QWebBaseActivity) getContext()).showToast("最多只能选择" + maxImageNum + "张图片");
            }
        }
        final int curCount = selectedList == null ? 0 : selectedList.size();
        if (mCountChangeListener != null && oldCount != curCount) {
            mCountChangeListener.onCountChange(curCount);
        }
    }

    /**
     * Returns the live list, not a copy, and it may be null if nothing was ever selected.
     */
    public ArrayList<String> getSelectedList() {
        return selectedList;
    }

    public interface ImageCountChangeListener {
        void onCountChange(int count);
    }
}
