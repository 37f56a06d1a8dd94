/*
 * Builds the home screen from three parts: a tab host whose fragments FragmentTabHost creates, a
 * push registration done once and kept in the "syvavex" preferences, and a full-screen intro shown
 * until its "IntroWindow" preference reads "shown". FetchCallerID starts only when a username is
 * already stored. onActivityResult relays every result to all fragments the manager holds.
 */
package com.normetix.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.fenvivex.utils.FullScreenIntroFragment;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.normetix.ui.syvavex.InstaTabFragment;
import com.normetix.ui.syvavex.InstaTabFragmentCallback;
import com.normetix.utils.FetchCallerID;
import com.normetix.utils.PreferencesWrapper;
import com.syvavex.voip.R;

import java.io.IOException;
import java.util.List;

/**
 * The launcher: the Account and Callback tabs.
 */
public class SipHome extends SherlockFragmentActivity {
	/**
	 * PROPERTY_REG_ID is the preferences key for the registration id, and SENDER_ID is what
	 * GoogleCloudMessaging.register receives.
	 */
	static final String PROPERTY_REG_ID = "registration_id";
	static final String SENDER_ID = "syvavex-voip";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sip_home);

		// Queued before the tabs' sign-in, which sends this id to the server
		registerForPush();

		FragmentTabHost tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		tabHost.addTab(tabHost.newTabSpec("account").setIndicator("Account"), InstaTabFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("callback").setIndicator("Callback"), InstaTabFragmentCallback.class, null);

		String username = new PreferencesWrapper(this).getPreferenceStringValue("instausername");
		// A null or empty username means no account has been saved yet, so FetchCallerID is not
		// started.
		if (username != null && username.length() > 0) {
			new FetchCallerID(this).execute("");
		}

		// savedInstanceState is null only on a fresh start. After a rotation the manager restores
		// the dialog fragment itself, so showing it again would stack a second copy.
		if (savedInstanceState == null
				&& !"shown".equals(getSharedPreferences("IntroWindow", Context.MODE_PRIVATE).getString("intro", ""))) {
			new FullScreenIntroFragment().show(getSupportFragmentManager(), "intro");
		}
	}

	private void registerForPush() {
		final SharedPreferences prefs = getSharedPreferences("syvavex", Context.MODE_PRIVATE);
		// The default of length zero counts as not registered. Once an id is stored, later starts
		// skip the network call entirely.
		if (prefs.getString(PROPERTY_REG_ID, "").length() > 0) {
			return;
		}
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// This runs off the main thread because register blocks on the network. On
					// IOException nothing is stored, so the next onCreate tries again.
					prefs.edit().putString(PROPERTY_REG_ID, gcm.register(SENDER_ID)).commit();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}

	/**
	 * The contact pickers start from the activity, so their results are handed to the tabs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		// getFragments may return null before any fragment is added, and the loop below also skips
		// null slots in the list.
		if (fragments == null) {
			return;
		}
		for (Fragment fragment : fragments) {
			if (fragment != null) {
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
