/*
 * Opens the account website in a WebView and signs the user in automatically by injecting
 * JavaScript that fills and submits the login form with stored credentials. When the account page
 * finishes loading, it clicks the caller-ID change link. The loggedIn and loadedCLIpage flags
 * limit each injection to once per created view. Cookies are cleared before the first load so a
 * fresh login form appears, and the image buttons drive back, forward, stop and reload.
 */
package com.normetix.ui.syvavex;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.normetix.utils.PreferencesWrapper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syvavex.voip.R;

public class SetCallerIDWebViewFragment extends SherlockFragment implements Configs{

	private WebView web;
	private ImageView back;
	private ImageView forward;
	private ImageView refresh;
	private ImageView stop;
	private ProgressDialog pd;
	/**
	 * Set after the first login script is injected, so later page loads, including the one the
	 * login itself causes, do not inject it again.
	 */
	private boolean loggedIn=false;
	private boolean loadedCLIpage=false;

	// Escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJs(String value) {
		// String.valueOf turns null into "null". Backslashes are escaped first so that those added
		// before quotes are not doubled; for example it's becomes it\'s.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.insta_webview_fragment,container,false);
		PreferencesWrapper prefs = new PreferencesWrapper(getActivity());
		final String username = prefs.getPreferenceStringValue("instausername");
		final String password = prefs.getPreferenceStringValue("instapassword");

		back = (ImageView) v.findViewById(R.id.imageView1);
		forward = (ImageView) v.findViewById(R.id.imageView2);
		stop = (ImageView) v.findViewById(R.id.imageView3);
		refresh = (ImageView) v.findViewById(R.id.imageView4);


		// Indeterminate and cancelable; the page callbacks below show it again on every page start
		// and dismiss it on finish.
		pd = ProgressDialog.show(getActivity(), "",
				"Loading Page Please Wait", true, true);


		web = (WebView) v.findViewById(R.id.webView1);
		// Needed because both the login and caller-ID steps run jQuery scripts inside the loaded
		// page.
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setDomStorageEnabled(true);

		// Get tracker.
		Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.global_tracker);
		// Set screen name.
		t.setScreenName("Set callerid webview Screen");
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
		
		CookieSyncManager.createInstance(getActivity().getApplicationContext());
	    CookieManager cookieManager = CookieManager.getInstance();
	    // Drops any earlier site session so the login form is shown and the injected login
	    // applies.
	    cookieManager.removeAllCookie();
	    web.loadUrl("https://voxline.example/");
		
		web.setWebChromeClient(new WebChromeClient());
		web.requestFocus();
		
		web.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {


				// Consumes both the down and up back events but pops the back stack only on up, so
				// one press pops once.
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
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				pd.show();
			}
			@Override
			public void onPageFinished(WebView v, String url) {
				pd.dismiss();
				// The first finished https page is taken to be the login page; a javascript: URL
				// runs the script in the current page instead of navigating away.
				if(loggedIn==false && url != null && url.startsWith("https://")) {
					// Log in once with the stored credentials
					String javascript = "javascript: {   $('a[href=\"#login\"]').trigger('click');    "+
					"    $('#UserName').val('"+escapeJs(username)+"'); $('#Password').val('"+escapeJs(password)+"');"+
							"  $('form#formLogin').submit();  };";

					v.loadUrl(javascript);
					loggedIn=true;
				}

				// The URL is compared whole and case-insensitively, so a query string or trailing
				// slash would not match.
				if(loadedCLIpage==false && url.equalsIgnoreCase("https://voxline.example/Account")) {

					String clipage = "javascript: {$(\"a[href='#changeCLI']\").trigger('click');};";
					v.loadUrl(clipage);
					loadedCLIpage=true;
				}



				


			}
		});
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(web.canGoBack()) {
					web.goBack();
				}
			}

		});
		
		
		
		forward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(web.canGoForward()) {

					web.goForward();

				}
			}

		});
		stop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				web.stopLoading();
			}

		});
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				web.reload();
				
			}



		});

		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dismisses the dialog so it does not stay on screen after the WebView is gone.
		pd.dismiss();
	}



}
