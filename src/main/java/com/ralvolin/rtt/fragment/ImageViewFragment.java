/*
 * Shows one image taken from the fragment arguments and, when it is tapped, shows the same uri in
 * a target ImageView supplied from outside. The arguments must hold "index" and "uri".
 * onCreateView reads them, loads the image with ImageUtil and highlights it. Call
 * setTargetImageView before a tap matters, because with no target the tap does nothing.
 */
package com.ralvolin.rtt.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralvolin.rtt.R;
import com.ralvolin.rtt.util.ImageUtil;

public class ImageViewFragment extends Fragment {
	private ImageView mTargetImageView = null;
	private int index = 0;
	
	public ImageViewFragment() {
	}
	
	public void setTargetImageView(ImageView targetImageView) {
		this.mTargetImageView = targetImageView;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_image_view_fragment, container, false);
		
		Bundle bundle = getArguments();
		
		// getArguments must not be null here, so the fragment has to be created with an arguments
		// bundle.
		index = bundle.getInt("index");
		
		final String uri = bundle.getString("uri");
		
		ImageView imageItem = (ImageView) rootView.findViewById(R.id.image_pager_item);
		
		ImageUtil.displayImage(imageItem, uri, null);
		
		ImageUtil.setHighlight(imageItem);
		
		imageItem.setClickable(true);
		
		imageItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTargetImageView != null) {
					ImageUtil.displayImage(mTargetImageView, uri, null);
				}
			}
		});
		return rootView;
	}
	
}
