/*
 * Builds each grid cell in code rather than from a layout: a vertical LinearLayout holding a 56 dp
 * ImageView and a TextView. A ViewHolder is stored as the cell's tag, so recycled cells skip the
 * lookup. On every bind the cell gets a new oval background parsed from item.color, an icon looked
 * up by item.bootStrapImage in ICONS, and the item's title. The static ICONS map is filled once
 * when the class loads and is shared by all instances.
 */
package com.ralvolin.rtt.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvolin.rtt.model.DialogPopupItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The attach menu grid: each item's icon on a circle of its colour, with its title below.
 */
public class DialogPopupAdapter extends BaseAdapter {

    /**
     * The framework icon shown for each icon name; a name not listed shows the circle alone.
     */
    private static final HashMap<String, Integer> ICONS = new HashMap<String, Integer>();

    static {
        // Keys are matched exactly against item.bootStrapImage.
        ICONS.put("fa-file", android.R.drawable.ic_menu_upload);
        ICONS.put("fa-rocket", android.R.drawable.ic_menu_gallery);
        ICONS.put("fa-camera", android.R.drawable.ic_menu_camera);
        ICONS.put("fa-video-camera", android.R.drawable.ic_media_play);
    }

    private Context mContext;
    private ArrayList<DialogPopupItem> mItems;

    public DialogPopupAdapter(Context context, ArrayList<DialogPopupItem> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        public ImageView icon;
        public TextView title;
    }

    private int dp(int value) {
        // Converts dp to pixels for this context's display. The cast truncates, so dp(12) at a
        // density of 1.5 gives 18.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources().getDisplayMetrics());
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        ViewHolder holder;
        if (itemView == null) {
            LinearLayout layout = new LinearLayout(mContext);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.setPadding(0, dp(12), 0, dp(12));

            holder = new ViewHolder();
            holder.icon = new ImageView(mContext);
            holder.icon.setPadding(dp(12), dp(12), dp(12), dp(12));
            // With 12 dp of padding on each side, a 56 dp icon leaves 32 dp for the image itself.
            layout.addView(holder.icon, new LinearLayout.LayoutParams(dp(56), dp(56)));

            holder.title = new TextView(mContext);
            holder.title.setGravity(Gravity.CENTER);
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            holder.title.setPadding(dp(4), dp(4), dp(4), 0);
            layout.addView(holder.title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            itemView = layout;
            itemView.setTag(holder);
        } else {
            // A recycled cell already holds its ViewHolder as its tag, built in the branch above.
            holder = (ViewHolder) itemView.getTag();
        }

        DialogPopupItem item = mItems.get(position);
        // A new drawable is made for every bind, so cells never share one background.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        // item.color must be in a form Color.parseColor accepts, such as #RRGGBB. Anything else
        // throws IllegalArgumentException.
        circle.setColor(Color.parseColor(item.color));
        holder.icon.setBackground(circle);
        Integer icon = ICONS.get(item.bootStrapImage);
        // Resource 0 clears the image, so a recycled cell whose new item has no mapped icon does
        // not keep the old one.
        holder.icon.setImageResource(icon == null ? 0 : icon);
        holder.title.setText(item.title);

        return itemView;
    }
}
