/*
 * Shows a web page inside the current tab, with back, forward, stop and reload image buttons.
 * onCreateView sends one screen-view hit to Google Analytics, opens an indeterminate, cancelable
 * progress dialog and loads getUrl(). The WebViewClient reopens the same dialog at each page start
 * and closes it at each finish. Subclasses change only getUrl and getScreenName, as
 * ViewRatesWebViewFragment does.
 */
package com.normetix.ui.syvavex;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syvavex.voip.R;

public class AddFundsWebViewFragment extends SherlockFragment implements Configs {
	private WebView web;
	private ProgressDialog pd;

	/**
	 * These two are package-private hooks read once in onCreateView; overriding them points the
	 * same screen at another page under another analytics name.
	 */
	String getUrl() {
		return ADD_BALANCE_URL;
	}

	String getScreenName() {
		return "Add funds webview Screen";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.insta_webview_fragment, container, false);
		Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.global_tracker);
		t.setScreenName(getScreenName());
		t.send(new HitBuilders.AppViewBuilder().build());
		// The dialog is shown before loadUrl so it covers the first request, and the same dialog
		// is reused for every later page.
		pd = ProgressDialog.show(getActivity(), "",
				"Loading Page Please Wait", true, true);

		web = (WebView) v.findViewById(R.id.webView1);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setDomStorageEnabled(true);
		web.loadUrl(getUrl());
		web.requestFocus();
		web.setWebChromeClient(new WebChromeClient());
		web.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back is consumed on both down and up so nothing else handles it, but
				// popBackStack runs only on ACTION_UP, once per press. It leaves the screen
				// instead of stepping back in web history, which the arrow button does.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP)
						getFragmentManager().popBackStack();
					return true;
				}
				return false;
			}
		});
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				pd.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pd.dismiss();
			}
		});

		v.findViewById(R.id.imageView1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The canGoBack and canGoForward guards make the arrows do nothing at either end
				// of the history.
				if (web.canGoBack()) {
					web.goBack();
				}
			}
		});
		v.findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (web.canGoForward()) {
					web.goForward();
				}
			}
		});
		v.findViewById(R.id.imageView3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				web.stopLoading();
			}
		});
		v.findViewById(R.id.imageView4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				web.reload();
			}
		});
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The dialog belongs to the activity, so it is dismissed here to avoid outliving the view
		// that opened it, for example when leaving before a page finishes.
		pd.dismiss();
	}
}
