/*
 * Supplies a ViewPager with one full-page ImageView per ImageItem. The pager asks getCount for the
 * number of pages, calls instantiateItem to build a page's view and add it to the container, and
 * calls destroyItem to remove that view again. The view itself is the page key, which is why
 * isViewFromObject only compares identities.
 */
package com.fenvivex.utils;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Pages of the intro: each slide's image fills the page.
 */
public class FullScreenImageAdapter extends PagerAdapter {
	private Activity activity;
	private ArrayList<ImageItem> images;

	public FullScreenImageAdapter(Activity activity, ArrayList<ImageItem> images) {
		this.activity = activity;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Holds because instantiateItem returns the very view it added, not a separate key object.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView image = new ImageView(activity);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The int is a drawable resource id, and the title doubles as the page's accessibility
		// text.
		image.setImageResource(images.get(position).getImage());
		image.setContentDescription(images.get(position).getTitle());
		container.addView(image);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
