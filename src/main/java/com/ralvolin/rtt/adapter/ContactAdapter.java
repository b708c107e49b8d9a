/*
 * Backs a contact list whose rows can be dragged to reorder and swiped to dismiss. The adapter
 * keeps its own ArrayList of ContactModel, filled by addAllData from the constructor, and every
 * list operation reads or changes that list. getView recycles rows through ViewHolder and hands
 * the holder, the contact and the current ContactSelection to ContactUtil.updateContactView, which
 * fills the row. swapItems, onDismiss and remove change the list in place, and ids come from
 * object identity so they follow contacts as they move.
 */
package com.ralvolin.rtt.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;
import com.nhaarman.listviewanimations.util.Swappable;
import com.ralvolin.rtt.R;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.ContactSelection;
import com.ralvolin.rtt.model.ProfileModel;
import com.ralvolin.rtt.util.ContactUtil;
import com.ralvolin.rtt.util.ProfileUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Contacts adapter for displaying the contact objects in the contact-list and share contact page.
 */
public class ContactAdapter extends BaseAdapter implements Swappable, UndoAdapter, OnDismissCallback {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Owned by the adapter: addAllData copies the given contacts into it, so swaps and removals
     * here leave the caller's list unchanged. It is non-null once the constructor has run.
     */
    private ArrayList<ContactModel> mContacts;
    /**
     * Passed to ContactUtil.updateContactView on every getView; it may be null until setSelection
     * is called.
     */
    private ContactSelection mSelection;
    private boolean shareContentMode = false;
    private ProfileModel profile = null;

    // Constructor of the adapter
    public ContactAdapter(Context context, ArrayList<ContactModel> contactList) {
        mContext = context;
        profile = ProfileUtil.getProfile(context);

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addAllData(contactList);
    }

    /**
     * Creates an empty list if none exists, so callers never get null.
     */
    public ArrayList<ContactModel> getContacts() {
        if (mContacts == null) mContacts = new ArrayList<>();
        return mContacts;
    }

    public ContactSelection getSelection() {
        return mSelection;
    }

    public void setSelection(ContactSelection selection) {
        mSelection = selection;
    }

    // Setter of share content mode
    public void setShareContentMode(boolean shareContentMode) {
        this.shareContentMode = shareContentMode;
    }

    // Adapter data managers
    public void clearData() {
        // Clears the existing list rather than replacing it, so a reference taken earlier from
        // getContacts stays valid.
        if (mContacts == null) mContacts = new ArrayList<>();
        else mContacts.clear();
    }

    /**
     * Replaces the contents; a null argument leaves the list empty. The view is not notified here.
     */
    public void addAllData(ArrayList<ContactModel> contacts) {
        clearData();
        if (contacts != null) mContacts.addAll(contacts);
    }

    @Override
    public boolean hasStableIds() {
        // Returning true holds because getItemId uses each contact's identity, not its position.
        return true;
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The contact's own identity, so an id follows its contact through swaps and removals.
        return System.identityHashCode(mContacts.get(position));
    }

    // Contact view holder for the adapter
    public static class ViewHolder {
        public ImageView image;
        public TextView text;
        public TextView dateText;
        public TextView extraText;
        public ImageView extraImage;
        public ImageView onlineImage;
        public ImageView contentIcon;
        public Button inviteBtn;
        /**
         * Copied from the contact on each bind, so code that receives only the holder can tell a
         * group chat row.
         */
        public boolean isGroupChat;
    }

    @Override
    public void swapItems(int positionOne, int positionTwo) {
        // Reorders the backing list only; ids move with their contacts because they are identity
        // based.
        Collections.swap(mContacts, positionOne, positionTwo);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Create new view holder if not exits
        if (convertView == null) {
            // Only a fresh row is inflated and has its views looked up; a recycled row reuses the
            // holder stored as its tag.
            convertView = mInflater.inflate(R.layout.list_item_default, parent, false);

            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.image.setMinimumHeight(36);
            holder.image.setMinimumWidth(36);
            holder.onlineImage = (ImageView) convertView.findViewById(R.id.online);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.dateText = (TextView) convertView.findViewById(R.id.dateText);
            holder.extraText = (TextView) convertView.findViewById(R.id.extraText);
            holder.extraImage = (ImageView) convertView.findViewById(R.id.extraImage);
            holder.contentIcon = (ImageView) convertView.findViewById(R.id.content_icon);
            holder.inviteBtn = (Button) convertView.findViewById(R.id.contact_invite_button);
            // Attach the view holder to the view if new view holder is created
            convertView.setTag(holder);

        } else {
            // Retrieve the view pointers from the view holder if view holder exists
            holder = (ViewHolder) convertView.getTag();
        }

        // Set text and visibility of the view based on the type of content in the contact
        ContactModel contact = mContacts.get(position);
        holder.isGroupChat = contact.isgroupchat;
        ContactUtil.updateContactView(mContext, holder, contact, mSelection);

        return convertView;
    }

    // Contacts dismiss method call
    @NonNull
    @Override
    public View getUndoClickView(@NonNull View view) {
        // The undo button is looked up inside the row's undo view.
        return view.findViewById(R.id.undo_button);
    }

    @NonNull
    @Override
    public View getUndoView(int i, View view, @NonNull ViewGroup viewGroup) {
        // Reuses a recycled undo view when one is given, otherwise inflates list_item_undo_view.
        View undoView = view;
        if (undoView == null) {
            undoView = LayoutInflater.from(mContext).inflate(R.layout.list_item_undo_view, viewGroup, false);
        }
        return undoView;
    }

    @Override
    public void onDismiss(@NonNull ViewGroup listView, @NonNull int[] reverseSortedPositions) {
        // Positions arrive highest first, so each removal leaves the indexes still to be removed
        // unchanged. For example, {5, 2} removes 5 and then 2; removing 2 first would shift the
        // item at 5 down to 4.
        for (int position : reverseSortedPositions) {
            remove(position);
        }
    }

    /**
     * Removes one contact and refreshes at once, so a dismiss of several rows notifies once per
     * row.
     */
    public void remove(int index) {
        mContacts.remove(index);
        notifyDataSetChanged();
    }
}
