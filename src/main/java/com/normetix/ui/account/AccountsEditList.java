/*
 * Edits the stored sign-in details. onCreate fills two fields from the default preferences under
 * "instausername" and "instapassword". The save button writes them back, starts SipHome and closes
 * this screen.
 */
package com.normetix.ui.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.normetix.ui.SipHome;
import com.normetix.utils.PreferencesWrapper;
import com.syvavex.voip.R;

/**
 * The account details: the username and password that the tabs sign in with.
 */
public class AccountsEditList extends Activity {
	private EditText etUsername, etPassword;
	private PreferencesWrapper prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accounts_edit_list);
		prefs = new PreferencesWrapper(this);
		etUsername = (EditText) findViewById(R.id.etUsername);
		etPassword = (EditText) findViewById(R.id.etPassword);
		// A missing key yields null, which setText shows as an empty field.
		etUsername.setText(prefs.getPreferenceStringValue("instausername"));
		etPassword.setText(prefs.getPreferenceStringValue("instapassword"));

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the username is trimmed. The password is stored exactly as typed, spaces
				// included.
				prefs.setPreferenceStringValue("instausername", etUsername.getText().toString().trim());
				prefs.setPreferenceStringValue("instapassword", etPassword.getText().toString());
				// SipHome starts anew, so its tabs sign in with these details
				Intent home = new Intent(AccountsEditList.this, SipHome.class);
				// CLEAR_TOP clears any SipHome already in the task along with the activities above
				// it. Under the default launch mode SipHome is then created again rather than
				// stacked as a second copy.
				home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(home);
				finish();
			}
		});
	}
}
