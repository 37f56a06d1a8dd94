/*
 * Shows the image slider layout as a full-screen, transparent dialog without a title, with its
 * start area hidden. The start button records "setcallid" = "shown" in the private
 * "calleridwindow" preferences and then dismisses the dialog.
 */
package com.normetix.ui.syvavex;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvavex.voip.R;
import com.viewpagerindicator.CirclePageIndicator;

public class ChangeCallerIdFullscreenDialog extends DialogFragment {

	private CirclePageIndicator mIndicator;
	private ViewPager mPager;
	private int position = 0;

	Button btnStart;
	RelativeLayout rlStart;

	View view;
	TextView tvInfo;

	private SharedPreferences pref;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(
				R.layout.fullscreen_image_slider_view_main, container, false);

		rlStart = (RelativeLayout) view.findViewById(R.id.rlStart);
		btnStart = (Button) view.findViewById(R.id.btnStart);

		pref = getActivity().getSharedPreferences("calleridwindow",
				Context.MODE_PRIVATE);

		btnStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// commit() writes synchronously, so the flag is stored before the dialog is
				// dismissed.
				pref.edit().putString("setcallid", "shown").commit();
				getDialog().dismiss();
			}
		});

		rlStart.setVisibility(View.GONE);

		// The title feature must be requested before the dialog gets its content, which
		// DialogFragment sets only after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return view;
	}

	/**
	 * Runs once the dialog window exists. The transparent background removes the default frame,
	 * and MATCH_PARENT in both directions stretches the window over the screen.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			dialog.getWindow().setLayout(width, height);
		}
	}
}
