/*
 * Keeps two lists of shared-file messages and shows one of them as list rows: original holds the
 * full set and mMessages holds the rows shown. The constructor fills both through addAllData with
 * refresh true. filterFiles rebuilds only mMessages from original with refresh false. remove drops
 * a message from both lists. getView binds each row to a thumbnail chosen by content type, a click
 * that opens the file, and a name and size/date line. Swapping, swipe-to-dismiss and undo views
 * are supplied for the list library's interfaces.
 */
package com.ralvolin.rtt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;
import com.nhaarman.listviewanimations.util.Swappable;
import com.ralvolin.rtt.R;
import com.ralvolin.rtt.model.ChatMessage;
import com.ralvolin.rtt.model.ChatMessageContent;
import com.ralvolin.rtt.model.ChatMessageContent.ChatMessageContentType;
import com.ralvolin.rtt.util.ColorUtil;
import com.ralvolin.rtt.util.DateUtil;
import com.ralvolin.rtt.util.ImageUtil;
import com.ralvolin.rtt.util.StringUtil;
import com.ralvolin.rtt.util.UriUtil;
import com.miterix.psb.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class SharedMediaFileListAdapter extends BaseAdapter implements Swappable, UndoAdapter, OnDismissCallback {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Rows currently shown, in display order; getCount, getItem, getView and swapItems all index
     * into this list.
     */
    private ArrayList<ChatMessage> mMessages;
    /**
     * Full set the filter always runs against; only a refresh load and remove change it.
     */
    private ArrayList<ChatMessage> original;

    /**
     * Both lists start as copies of messages; a null list gives an empty adapter.
     */
    public SharedMediaFileListAdapter(Context c, ArrayList<ChatMessage> messages) {
        mContext = c;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addAllData(messages, true);
    }

    /**
     * The first call, from the constructor, creates both lists, since the fields start null. After
     * that, refresh false empties only the shown list, so a filter can rebuild it from original.
     */
    public void clearData(boolean refresh) {
        if (mMessages == null) {
            original = new ArrayList<ChatMessage>();
            mMessages = new ArrayList<ChatMessage>();
        } else {
            mMessages.clear();
            if (refresh) {
                original.clear();
            }
        }
    }

    /**
     * Copies into the adapter's own lists, so later changes to messages are not shown. Passing
     * original itself needs refresh false: with true, original would be cleared before it is
     * copied.
     */
    public void addAllData(ArrayList<ChatMessage> messages, boolean refresh) {
        clearData(refresh);
        if (messages != null) {
            mMessages.addAll(messages);
            if (refresh) {
                original.addAll(messages);
            }
        }
    }

    /**
     * A null or blank query restores every file from original; otherwise query and fields are both
     * lowercased, so "PDF" matches "report.pdf".
     */
    public void filterFiles(String query) {
        if (StringUtil.isNullOrWhiteSpace(query)) {
            addAllData(original, false);
            notifyDataSetChanged();
        } else {
            query = query.toLowerCase();
            ArrayList<ChatMessage> filteredMessages = new ArrayList<ChatMessage>();

            for (ChatMessage message : original) {
                ChatMessageContent content = message.getContent();
                // Case-insensitive match on the file name or the date text; a file without a name
                // (a picture received by MMS) is matched on its date only.
                if ((content.name != null && content.name.toLowerCase().contains(query)) || message.getDateText().toLowerCase().contains(query)) {
                    filteredMessages.add(message);
                }
            }

            addAllData(filteredMessages, false);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The message's own identity, so an id follows its message through swaps and removals.
        return System.identityHashCode(mMessages.get(position));
    }

    /**
     * Only the shown list is reordered; original keeps its order, so clearing a filter brings back
     * the first order.
     */
    @Override
    public void swapItems(int positionOne, int positionTwo) {
        Collections.swap(mMessages, positionOne, positionTwo);
    }

    /**
     * Child views cached in the row's tag, so a recycled row skips the findViewById lookups.
     */
    public static class ViewHolder {
        public ImageView sharedMediaImage;
        public TextView sharedMediafileName;
        public TextView sharedMediafileInfo;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.activity_shared_media_list_item, parent, false);
            holder = new ViewHolder();
            holder.sharedMediaImage = (ImageView) view.findViewById(R.id.shared_media_file_image);
            // These minimum sizes are in pixels, not dp.
            holder.sharedMediaImage.setMinimumHeight(36);
            holder.sharedMediaImage.setMinimumWidth(36);
            holder.sharedMediafileName = (TextView) view.findViewById(R.id.shared_media_file_name);
            holder.sharedMediafileInfo = (TextView) view.findViewById(R.id.shared_media_file_info);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final ChatMessage chatMessage = mMessages.get(position);
        final ChatMessageContent content = chatMessage.getContent();
        ChatMessageContentType contentType = content.contentType;

        // Reset on every bind, since a recycled row may carry an earlier row's background.
        holder.sharedMediaImage.setBackgroundColor(Color.TRANSPARENT);
        if (content.localUri != null && contentType == ChatMessageContentType.Video) {
            // The frame is read from the local file during this call, while the row is being
            // bound.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(UriUtil.getPath(mContext, Uri.parse(content.localUri)));
            Bitmap bitmap = retriever.getFrameAtTime();
            holder.sharedMediaImage.setImageBitmap(bitmap);
            try {
                retriever.release();
            } catch (IOException ignore) {
            }
        } else if (content.localUri != null && (contentType == ChatMessageContentType.Sticker || contentType == ChatMessageContentType.Image)) {
            ImageUtil.displayImage(holder.sharedMediaImage, "file://" + UriUtil.getPath(mContext, Uri.parse(content.localUri)), null);
        } else {
            // Other types, and files not downloaded yet, get the document icon, tinted with a colour
            // picked from the file name.
            // Mutated so the tint stays on this row's drawable, not the state all rows share.
            Drawable drawable = mContext.getResources().getDrawable(R.drawable.doc).mutate();
            drawable.setColorFilter(ColorUtil.nextColor(content.name), Mode.SRC_ATOP);
            holder.sharedMediaImage.setImageDrawable(drawable);
        }

        ImageUtil.setHighlight(holder.sharedMediaImage);
        holder.sharedMediaImage.setClickable(true);
        holder.sharedMediaImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the downloaded copy when there is one, else the remote URI.
                UriUtil.launchContent(mContext, Uri.parse(content.localUri != null ? content.localUri : content.uri));
            }
        });

        holder.sharedMediafileName.setText(content.name);
        // A missing size shows as zero; the line reads size, a dash, then the date.
        String fileSize = UriUtil.formatFileSize(content.size != null ? content.size : 0);
        String datetime = DateUtil.monthDayYearFormat.format(chatMessage.date);
        holder.sharedMediafileInfo.setText(StringHelper.format("{0} - {1}", fileSize, datetime));

        return view;
    }

    @NonNull
    @Override
    public View getUndoView(final int position, final View convertView, @NonNull final ViewGroup parent) {

        // A recycled view is returned as it is; only a new one is inflated from the undo layout.
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_undo_view, parent, false);
        }

        return view;
    }

    @NonNull
    @Override
    public View getUndoClickView(@NonNull final View view) {
        // The undo button inside the view built by getUndoView.
        return view.findViewById(R.id.undo_button);
    }

    /**
     * Called when the user dismisses a number of items.
     */
    @Override
    public void onDismiss(@NonNull final ViewGroup listView, @NonNull final int[] reverseSortedPositions) {
        // Positions come highest first, so each removal leaves the lower positions still to remove
        // in place; for [5, 2], removing 5 does not shift 2.
        for (final int position : reverseSortedPositions) {
            remove(position);
        }
    }

    /**
     * Removes from the shown list and from original, so it stays gone when the filter is reset
     * or run again.
     */
    public void remove(final int position) {

        // remove(int) returns the message taken out, and original then drops the first entry equal
        // to it.
        original.remove(mMessages.remove(position));
        notifyDataSetChanged();
    }
}
