package com.normetix.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.normetix.ui.SipHome;
import com.normetix.utils.PreferencesWrapper;
import com.syvavex.voip.AppTestRunner;
import com.syvavex.voip.R;
import com.syvavex.voip.Stand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class AccountsEditListTest {

	@Test
	public void savesTheDetailsAndReturnsToSipHome() {
		Stand.account("5550001", "old");
		AccountsEditList edit = Robolectric.buildActivity(AccountsEditList.class,
				new Intent("com.normetix.ui.action.PREFS_GLOBAL")).setup().get();
		EditText username = (EditText) edit.findViewById(R.id.etUsername);
		assertEquals("5550001", username.getText().toString());
		username.setText("5550002");
		((EditText) edit.findViewById(R.id.etPassword)).setText("bobpass22");
		edit.findViewById(R.id.btnSave).performClick();

		PreferencesWrapper prefs = new PreferencesWrapper(edit);
		assertEquals("5550002", prefs.getPreferenceStringValue("instausername"));
		assertEquals("bobpass22", prefs.getPreferenceStringValue("instapassword"));
		Intent next = shadowOf(edit).getNextStartedActivity();
		assertEquals(SipHome.class.getName(), next.getComponent().getClassName());
		assertTrue(edit.isFinishing());
	}
}
