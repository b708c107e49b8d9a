package com.ralvolin.rtt.model;

/**
 * One row of the profile drawer: an item with title, icon and optional count, or a separator.
 */
public class ProfileDrawerItem {

    private String title;
    private int icon;
    private int count;
    private boolean needCount;
    private boolean separator;

    /**
     * An item. icon is a drawable resource id; the count is shown only when needCount is true.
     */
    public ProfileDrawerItem(String title, int icon, int count, boolean needCount) {
        this.title = title;
        this.icon = icon;
        this.count = count;
        this.needCount = needCount;
        this.separator = false;
    }

    /**
     * A separator row; it has no title, icon or count.
     */
    public ProfileDrawerItem() {
        this.separator = true;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getCount() {
        return count;
    }

    public boolean getNeedCount() {
        return needCount;
    }

    public boolean getSeparator() {
        return separator;
    }
}
