/*
 * Shows contacts as rows whose round avatar toggles a selected flag when tapped, and supports drag
 * reordering and swipe dismissal of rows. getView draws each avatar either as a letter drawable or
 * as a loaded image, saves it on the contact with setAvatarDrawable, and covers it with a check
 * mark while the contact is selected. A tap counts the selected contacts, flips the avatar with
 * FlipAnimator, and changes the contact's selected flag only when the flip ends, never clearing
 * the last selection. The list is the adapter's own copy, filled by addAllData and changed in
 * place by swapItems, onDismiss and remove.
 */
package com.ralvolin.rtt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;
import com.nhaarman.listviewanimations.util.Swappable;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ralvolin.rtt.R;
import com.ralvolin.rtt.components.FlipAnimator;
import com.ralvolin.rtt.font.RobotoTextView;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.util.ColorUtil;
import com.ralvolin.rtt.util.ContactUtil;
import com.ralvolin.rtt.util.ImageUtil;
import com.ralvolin.rtt.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter for a group contact manager to add/remove user into participant space.
 */
public class GroupContactManagerAdapter extends BaseAdapter implements Swappable, UndoAdapter, OnDismissCallback {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * The adapter's own list; addAllData copies the given contacts into it, and the tap handler
     * counts selections across all of it.
     */
    private ArrayList<ContactModel> mContacts;

    // Constructor of the adapter
    public GroupContactManagerAdapter(Context context, ArrayList<ContactModel> contactList) {
        mContext = context;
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

    // Adapter data managers
    public void clearData() {
        // Clears the existing list rather than replacing it, so a reference taken earlier from
        // getContacts stays valid.
        if (mContacts == null) mContacts = new ArrayList<>();
        else mContacts.clear();
    }

    public void addAllData(ArrayList<ContactModel> contacts) {
        clearData();
        // A null argument leaves the list empty; the view is not notified here.
        if (contacts != null) mContacts.addAll(contacts);
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from each contact's index field, not from its position in the list.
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
        return mContacts.get(position).index;
    }

    // Contact view holder for the adapter
    public static class ViewHolder {
        public ImageView contactImage;
        public TextView contactTitle;
        public TextView contactInfo;
    }

    @Override
    public void swapItems(int positionOne, int positionTwo) {
        // Reorders the backing list only; each id stays with its contact through its index field.
        Collections.swap(mContacts, positionOne, positionTwo);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // Create new view holder if not exits
        if (convertView == null) {
            // Only a fresh row is inflated and has its views looked up; a recycled row reuses the
            // holder stored as its tag.
            convertView = mInflater.inflate(R.layout.activity_group_contact_item, parent, false);

            holder = new ViewHolder();
            holder.contactImage = (ImageView) convertView.findViewById(R.id.contact_image);
            holder.contactImage.setMinimumHeight(36);
            holder.contactImage.setMinimumWidth(36);
            holder.contactTitle = (TextView) convertView.findViewById(R.id.contact_title);
            holder.contactInfo = (TextView) convertView.findViewById(R.id.contact_info);

            // Attach the view holder to the view if new view holder is created
            convertView.setTag(holder);

        } else {
            // Retrieve the view pointers from the view holder if view holder exists
            holder = (ViewHolder) convertView.getTag();
        }

        // Get current contact to show the affirmative select option
        final ContactModel contactModel = mContacts.get(position);
        // The color is derived from the name, so a contact gets the same color on every bind. It
        // is used for both the letter drawable and the check mark background.
        final int backgroundColor = ColorUtil.nextColor(contactModel.name);

        // Set text and visibility of the view based on the type of content in the contact
        if (StringUtil.isNullOrWhiteSpace(contactModel.avatar)) {
            // With no avatar text, a round drawable of the name's first character is built in the
            // Roboto medium font and saved on the contact, so a later flip can return to it.
            TextDrawable td = TextDrawable.builder()
                    .beginConfig()
                    .useFont(RobotoTextView.getRoboto(mContext, RobotoTextView.ROBOTO_MEDIUM))
                    .endConfig()
                    .buildRound(contactModel.name.substring(0, 1), ColorUtil.nextColor(contactModel.name));
            holder.contactImage.setImageDrawable(td);
            contactModel.setAvatarDrawable(td);
            // A selected contact shows the check mark on screen, while the saved avatar remains
            // the letter drawable.
            if (contactModel.selected) {
                holder.contactImage.setImageDrawable(ImageUtil.getSelectedRoundedDrawable(mContext,
                        R.drawable.ic_done_white_24dp, backgroundColor));
            }
        } else {
            // Otherwise the avatar address goes through ContactUtil.getSecuredAvatar and the image
            // loads asynchronously, so the saved drawable is set only in the completion callback.
            String avatar = ContactUtil.getSecuredAvatar(mContext, contactModel.avatar);
            ImageUtil.displayRoundImage(holder.contactImage, avatar, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    ImageView imageView = (ImageView) view;
                    // The loaded drawable becomes the saved avatar, and the check mark replaces it
                    // on screen if the contact is selected. Failed or cancelled loads change
                    // nothing.
                    contactModel.setAvatarDrawable(imageView.getDrawable());
                    if (contactModel.selected) {
                        holder.contactImage.setImageDrawable(ImageUtil.getSelectedRoundedDrawable(mContext,
                                R.drawable.ic_done_white_24dp, backgroundColor));
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
        }

        ImageUtil.setHighlight(holder.contactImage);
        holder.contactImage.setClickable(true);
        holder.contactImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counted at tap time across the whole list, before this contact's flag changes.
                int countSelected = 0;
                for (ContactModel contact : mContacts) {
                    if (contact.selected) countSelected++;
                }

                ImageView imageView = (ImageView) view;
                FlipAnimator flipAnimator = new FlipAnimator(imageView);
                final Drawable avatarDrawable = contactModel.getAvatarDrawable();

                final int finalCountSelected = countSelected;
                // Assign selection image based on the participants count
                if (!contactModel.selected) {
                    flipAnimator.setToDrawable(ImageUtil.getSelectedRoundedDrawable(mContext,
                            R.drawable.ic_done_white_24dp, backgroundColor));
                } else if (finalCountSelected > 1) {
                    flipAnimator.setToDrawable(avatarDrawable);
                } else {
                    flipAnimator.setToDrawable(ImageUtil.getSelectedRoundedDrawable(mContext,
                            R.drawable.ic_done_white_24dp, backgroundColor));
                }

                // Set animation listener for participant selection
                Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The toggle is skipped only when this contact is the single selected one.
                        // Example: with two selected, tapping one sees a count of 2 and its flag
                        // becomes false; tapping the other then sees 1, shows the check mark again
                        // and stays true.
                        if (!(finalCountSelected == 1 && contactModel.selected)) {
                            contactModel.selected = !contactModel.selected;
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };
                flipAnimator.setAnimationListener(animationListener);
                imageView.startAnimation(flipAnimator);
            }
        });

        // The title shows the name and the second line shows the contact's extraText.
        holder.contactTitle.setText(contactModel.name);
        holder.contactInfo.setText(contactModel.extraText);

        return convertView;
    }

    // Group participants dismiss method call
    @NonNull
    @Override
    public View getUndoClickView(@NonNull View view) {
        return view.findViewById(R.id.undo_button);
    }

    @NonNull
    @Override
    public View getUndoView(int i, View view, @NonNull ViewGroup viewGroup) {
        View undoView = view;
        // Reuses a recycled undo view when one is given, otherwise inflates list_item_undo_view.
        if (undoView == null) {
            undoView = LayoutInflater.from(mContext).inflate(R.layout.list_item_undo_view, viewGroup, false);
        }
        return undoView;
    }

    @Override
    public void onDismiss(@NonNull ViewGroup listView, @NonNull int[] reverseSortedPositions) {
        // Positions arrive highest first, so each removal leaves the indexes still to be removed
        // unchanged.
        for (int position : reverseSortedPositions) {
            remove(position);
        }
    }

    public void remove(int index) {
        // Removes one contact and refreshes at once, so a dismiss of several rows notifies once
        // per row.
        mContacts.remove(index);
        notifyDataSetChanged();
    }
}
