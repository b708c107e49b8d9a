package com.ralvolin.rtt.adapter;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.ralvolin.rtt.util.UriUtil;

import java.util.ArrayList;

/**
 * The group's media preview grid: the sticker grid's square images, cropped, one per media Uri.
 */
public class GroupMediaPreviewAdapter extends ChatStickerAdapter {

    public GroupMediaPreviewAdapter(Context context, ArrayList<Uri> uris) {
        super(context, uris);
    }

    @Override
    protected ImageView.ScaleType getScaleType() {
        return ImageView.ScaleType.CENTER_CROP;
    }

    // Local content is shown from its file path, as the shared media list does.
    @Override
    protected String getImageAddress(Uri uri) {
        return "file://" + UriUtil.getPath(mContext, uri);
    }
}
