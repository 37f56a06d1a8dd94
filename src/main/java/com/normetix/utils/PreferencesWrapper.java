/*
 * Reads and writes string and boolean values in the app's default SharedPreferences. Each setter
 * uses commit, which writes synchronously, so the value is saved before the call returns. A string
 * getter gives null for a missing key.
 */
package com.normetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesWrapper {
	private SharedPreferences prefs;

	public PreferencesWrapper(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getPreferenceStringValue(String key) {
		return prefs.getString(key, null);
	}

	public void setPreferenceStringValue(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * Returns null when the key was never set.
	 */
	public Boolean getPreferenceBooleanValue(String key) {
		if (!prefs.contains(key)) {
			return null;
		}
		// The false default is never used here, because contains has already proved the key
		// exists.
		return prefs.getBoolean(key, false);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}
}
