/*
 * Backs a grid of images built from a list of Uris. getView reuses or creates a full-width
 * ImageView of a fixed height and passes the image address to ImageUtil. getScaleType and
 * getImageAddress are the hooks a subclass overrides, as GroupMediaPreviewAdapter does to crop and
 * to load from a file path.
 */
package com.ralvolin.rtt.adapter;

import android.content.Context;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralvolin.rtt.util.ImageUtil;

import java.util.ArrayList;

/**
 * The sticker grid: one square image per sticker file; getItem gives the sticker's Uri.
 */
public class ChatStickerAdapter extends BaseAdapter {

    protected Context mContext;
    /**
     * The caller's list is kept, not copied.
     */
    private ArrayList<Uri> mUris;
    private int mSize;

    public ChatStickerAdapter(Context context, ArrayList<Uri> uris) {
        mContext = context;
        mUris = uris;
        // 96 dp converted to pixels once, for example 288 px at a density of 3.
        mSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, context.getResources().getDisplayMetrics());
    }

    @Override
    public int getCount() {
        return mUris.size();
    }

    @Override
    public Object getItem(int position) {
        return mUris.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        // Size and scale type are set only on new views; recycled views keep what they already
        // have.
        if (imageView == null) {
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mSize));
            imageView.setScaleType(getScaleType());
        }
        ImageUtil.displayImage(imageView, getImageAddress(mUris.get(position)), null);
        return imageView;
    }

    protected ImageView.ScaleType getScaleType() {
        return ImageView.ScaleType.FIT_CENTER;
    }

    protected String getImageAddress(Uri uri) {
        return uri.toString();
    }
}
