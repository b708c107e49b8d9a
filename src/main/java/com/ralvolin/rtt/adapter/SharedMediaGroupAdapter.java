/*
 * Lists shared files grouped by month: each SharedMediaInfo becomes a row with its month, a file
 * count and a nested DynamicListView of its files. The nested SharedMediaFileListAdapter is built
 * on first display and kept on the SharedMediaInfo, so a search or swipe survives row recycling. A
 * swipe in the nested list removes the file and redraws the groups. Each nested list gets a fixed
 * height that fits all its rows.
 */
package com.ralvolin.rtt.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.ralvolin.rtt.R;
import com.ralvolin.rtt.model.SharedMediaInfo;

import java.util.ArrayList;

public class SharedMediaGroupAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<SharedMediaInfo> mediaInfos;
    /**
     * Display density, read once, used to turn dp into pixels.
     */
    private float scale;

    public SharedMediaGroupAdapter(Context context, ArrayList<SharedMediaInfo> mediaInfos) {
        this.context = context;
        this.mediaInfos = mediaInfos;
        scale = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public int getCount() {
        return mediaInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mediaInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when groups move.
        return position;
    }

    private class ViewHolder {
        public TextView monthYear;
        public TextView fileCount;
        public DynamicListView listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SharedMediaInfo mediaInfo = mediaInfos.get(position);
        ViewHolder holder = null;

        if(convertView == null){
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.activity_shared_media_item, parent, false);
            holder.monthYear = (TextView) convertView.findViewById(R.id.shared_month_year);
            holder.fileCount = (TextView) convertView.findViewById(R.id.shared_file_count);
            holder.listView = (DynamicListView)convertView.findViewById(R.id.dynamic_listview);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        SharedMediaFileListAdapter fileListAdapter = mediaInfo.getAdapter();
        if(fileListAdapter == null) {
            // Built once per group; it copies mediaInfo.messages, so later changes to that list
            // are not shown.
            fileListAdapter = new SharedMediaFileListAdapter(context, mediaInfo.messages);
            mediaInfo.setAdapter(fileListAdapter);
        }

        // The files shown: after a search or a swipe, fewer than mediaInfo.messages.
        final int size = fileListAdapter.getCount();
        holder.monthYear.setText(mediaInfo.monthYear);
        if(size > 0) {
            // One file shows "1 file", three show "3 files", none shows "None".
            holder.fileCount.setText(size + " " + (size > 1 ? "files" : "file"));
        } else {
            holder.fileCount.setText("None");
        }

        // The recycled nested list gets this group's adapter and a new dismiss callback on every
        // bind.
        holder.listView.setAdapter(fileListAdapter);
        // A file swiped away is removed, and the group rows redraw with the new count and height.
        holder.listView.enableSwipeToDismiss(new OnDismissCallback() {
            @Override
            public void onDismiss(@NonNull ViewGroup listView, @NonNull int[] reverseSortedPositions) {
                mediaInfo.getAdapter().onDismiss(listView, reverseSortedPositions);
                // Rerunning getView for the groups updates this row's count and height.
                notifyDataSetChanged();
            }
        });
        ViewGroup.LayoutParams params = holder.listView.getLayoutParams();
        // Fixed height of 80dp per file using display density, e.g. 3 files at density 2.0 give
        // 480px.
        params.height = (int)(size * 80 * scale);
        holder.listView.setLayoutParams(params);

        return convertView;
    }

}
