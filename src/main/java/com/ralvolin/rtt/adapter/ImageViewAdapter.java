/*
 * Pages through a list of image URIs. Each page gets a new ImageViewFragment that receives its URI
 * and the shared target ImageView.
 */
package com.ralvolin.rtt.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.widget.ImageView;

import com.ralvolin.rtt.fragment.ImageViewFragment;

import java.util.ArrayList;

/**
 * Show the full screen of image sliding adapter
 */
public class ImageViewAdapter extends FragmentStatePagerAdapter {
    protected Context mContext;
    protected ArrayList<Uri> mUris;
    protected ImageView mTargetImageView;

    public ImageViewAdapter(FragmentManager fm, Context context, ImageView targetImageView, ArrayList<Uri> uris) {
        super(fm);

        mContext = context;
        mUris = uris;
        mTargetImageView = targetImageView;
    }

    @Override
    public Fragment getItem(int position) {
        ImageViewFragment imageViewFragment = new ImageViewFragment();
        Bundle args = new Bundle();
        // The "index" argument is one-based: position 0 passes 1. The URI is passed in its string
        // form, and the same target image view goes to every fragment.
        args.putInt("index", position + 1);
        args.putString("uri", mUris.get(position).toString());
        imageViewFragment.setTargetImageView(mTargetImageView);
        imageViewFragment.setArguments(args);
        return imageViewFragment;
    }

    @Override
    public int getCount() {
        // There is one page per URI.
        return mUris.size();
    }
}
