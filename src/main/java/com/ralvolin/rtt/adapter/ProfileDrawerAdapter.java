package com.ralvolin.rtt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvolin.rtt.R;
import com.ralvolin.rtt.model.ProfileDrawerItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for drawer to view the list of things on the side drawer in the ProfileActivity
 */
public class ProfileDrawerAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<ProfileDrawerItem> mDrawerItems;

    public ProfileDrawerAdapter(Context context, List<ProfileDrawerItem> drawerItems) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The caller's list is held directly, and refresh clears and refills it in place.
        mDrawerItems = drawerItems;
    }

    /**
     * Returns a copy, so callers can edit it and pass it back to refresh. Passing the adapter's
     * own list would clear it before the copy and leave the drawer empty.
     */
    public List<ProfileDrawerItem> getData() {
        List<ProfileDrawerItem> copyData = new ArrayList<>();
        copyData.addAll(mDrawerItems);
        return copyData;
    }

    public void refresh(List<ProfileDrawerItem> drawerItems) {
        mDrawerItems.clear();
        mDrawerItems.addAll(drawerItems);
        notifyDataSetChanged();
    }

    // Separator items are not enabled
    @Override
    public boolean isEnabled(int position) {
        // Separator rows cannot be selected.
        return !mDrawerItems.get(position).getSeparator();
    }

    @Override
    public int getCount() {
        return mDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // Separators and items use different layouts, so they must not be recycled into each other
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // 1 means separator and 0 means item; values must stay below getViewTypeCount.
        return mDrawerItems.get(position).getSeparator() ? 1 : 0;
    }

    private static class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView count;
    }

    // Creates/ populates the content for new list item for a given position
    @Override
    public View getView(int position, View itemView, ViewGroup viewGroup) {
        ViewHolder holder;
        ProfileDrawerItem drawerItem = mDrawerItems.get(position);
        boolean separator = drawerItem.getSeparator();

        // A separator's holder has null fields. That is only correct because recycled views always
        // share their type with the row being bound, through getItemViewType.
        if (itemView == null) {
            holder = new ViewHolder();
            if (separator) {
                itemView = mInflater.inflate(R.layout.profile_drawer_separator, viewGroup, false);
            } else {
                itemView = mInflater.inflate(R.layout.profile_drawer_item, viewGroup, false);
                holder.icon = (ImageView) itemView.findViewById(R.id.drawer_icon);
                holder.title = (TextView) itemView.findViewById(R.id.drawer_title);
                holder.count = (TextView) itemView.findViewById(R.id.drawer_count);
            }
            // Bind the view holder to the itemView
            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) itemView.getTag();
        }

        // Set data to the view based on icon value, title, counts and its visibility
        if (!separator) {
            holder.icon.setImageDrawable(mContext.getResources().getDrawable(drawerItem.getIcon()));
            holder.title.setText(drawerItem.getTitle());
            holder.count.setText(Integer.toString(drawerItem.getCount()));
            // The count text is always set but hidden with GONE when the item does not need it.
            holder.count.setVisibility(drawerItem.getNeedCount() ? View.VISIBLE : View.GONE);
        } else
            itemView.setClickable(false);

        return itemView;
    }
}
