/*
 * Shows a full-screen, title-less dialog that pages through four fixed intro images with a circle
 * page indicator. getImages builds the image list, onCreateView hands it to a
 * FullScreenImageAdapter on the ViewPager, and the indicator's page listener shows the start panel
 * only on the last page. Tapping the start button stores "intro" = "shown" in the "IntroWindow"
 * preferences and dismisses the dialog. onStart then stretches the dialog window to fill the
 * screen over a transparent background.
 */
package com.fenvivex.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.voip.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class FullScreenIntroFragment extends DialogFragment {
	private ViewPager mPager;
	private FullScreenImageAdapter mPagerAdapter;
	private SharedPreferences pref;
	Button btnStart;
	private CirclePageIndicator mIndicator;
	TextView tvInfo;
	View view;
	private int position = 0;
	ArrayList<ImageItem> data;
	RelativeLayout rlStart;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) { 
	    // Inflate the layout for this fragment

	    view = inflater.inflate(R.layout.fullscreen_image_slider_view_main, container, false);
		data=getImages();
		rlStart=(RelativeLayout) view.findViewById(R.id.rlStart);

	    btnStart = (Button) view.findViewById(R.id.btnStart);
	    // Private preferences file that the start button writes its flag into.
	    pref = getActivity().getSharedPreferences("IntroWindow", Context.MODE_PRIVATE);
        btnStart.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				
				// commit writes the flag synchronously, so it is saved before the dialog goes
				// away.
				pref.edit().putString("intro", "shown").commit();
				getDialog().dismiss();
				
			}
		});
		    
	    // The start panel stays hidden until the last page is selected.
	    rlStart.setVisibility(View.GONE);
	    
		mPagerAdapter = new FullScreenImageAdapter(getActivity(), data);
	
		mPager = (ViewPager) view.findViewById(R.id.pager);
		mPager.setAdapter(mPagerAdapter);
		mPager.setCurrentItem(0);
	
		mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		
		// Registered on the indicator after setViewPager has linked it to the pager, so page
		// selections reach this listener through the indicator.
		mIndicator.setOnPageChangeListener(new OnPageChangeListener(){
	
			@Override
			public void onPageScrollStateChanged(int state) {
			}
	
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
	
			}
	
			@Override
			public void onPageSelected(int position) {
	
				// Positions are zero-based, so with the four images only position 3 (3 + 1 == 4)
				// shows the start panel; paging back hides it again.
				if (position+1==data.size())
					rlStart.setVisibility(View.VISIBLE);
					else
					rlStart.setVisibility(View.GONE);
	
			}		
		});
		// Requested here because window features must be requested before the dialog's content is
		// set.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    return view;
	}

	@Override
	public void onStart() {
	    super.onStart();
	    Dialog dialog = getDialog();
	    
	    // getDialog returns null when the fragment is shown embedded rather than as a dialog, so
	    // the window is resized only in the dialog case.
	    if (dialog != null)
	    {
	        int width = ViewGroup.LayoutParams.MATCH_PARENT;
	        int height = ViewGroup.LayoutParams.MATCH_PARENT;
	        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	        dialog.getWindow().setLayout(width, height);
	    }
	}
	
	  /**
	   * The list order is the page order; each item pairs a drawable resource with an empty
	   * caption.
	   */
	  private ArrayList<ImageItem> getImages() {
	      ArrayList<ImageItem> res = new ArrayList<ImageItem>();
	      res.add(new ImageItem(R.drawable.step1_register, ""));
	      res.add(new ImageItem(R.drawable.step2, ""));
	      res.add(new ImageItem(R.drawable.step3, ""));
	      res.add(new ImageItem(R.drawable.step4, ""));

	      return res;
	  }

	
	
}
