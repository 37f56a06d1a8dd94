/*
 * Follows the path from the account tab's login button to AccountsEditList and back. It types
 * details and checks that they land in the default preferences. It then checks that the screen
 * finishes and starts SipHome, and that the restarted home signs in and shows
 * SyvaVexMenuFragmentNew on the account tab.
 */
package com.normetix.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.normetix.ui.SipHome;
import com.normetix.ui.syvavex.SyvaVexMenuFragmentNew;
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
	public void storesTheDetailsAndSipHomeSignsInWithThem() throws Exception {
		// The stub account server must be running before any SipHome tries to sign in.
		Stand.server();
		SipHome home = Stand.home();
		home.findViewById(R.id.btnLoginHere).performClick();
		// The edit screen is built from the intent SipHome actually fired, so it starts the way
		// the app would start it.
		AccountsEditList edit = Robolectric
				.buildActivity(AccountsEditList.class, shadowOf(home).getNextStartedActivity()).setup().get();
		((EditText) edit.findViewById(R.id.etUsername)).setText("5550001");
		((EditText) edit.findViewById(R.id.etPassword)).setText("alicepass1");
		edit.findViewById(R.id.btnSave).performClick();

		PreferencesWrapper prefs = new PreferencesWrapper(edit);
		assertEquals("5550001", prefs.getPreferenceStringValue("instausername"));
		assertEquals("alicepass1", prefs.getPreferenceStringValue("instapassword"));
		assertTrue(edit.isFinishing());
		Intent back = shadowOf(edit).getNextStartedActivity();
		assertEquals(SipHome.class.getName(), back.getComponent().getClassName());
		// Building SipHome from the returned intent stands in for the CLEAR_TOP restart, which
		// then signs in with the saved details.
		SipHome again = Robolectric.buildActivity(SipHome.class, back).setup().get();
		Stand.shown(again, "account", SyvaVexMenuFragmentNew.class);
	}
}
