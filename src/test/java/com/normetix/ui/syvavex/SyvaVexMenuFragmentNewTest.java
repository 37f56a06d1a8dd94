package com.normetix.ui.syvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.normetix.ui.SipHome;
import com.syvavex.voip.AppTestRunner;
import com.syvavex.voip.R;
import com.syvavex.voip.Stand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;


@RunWith(AppTestRunner.class)
public class SyvaVexMenuFragmentNewTest {

	@Before
	public void signIn() throws Exception {
		Stand.server();
		Stand.account("5550001", "alicepass1");
	}

	@Test
	public void showsTheBalanceRounded() throws Exception {
		SipHome home = Stand.home();
		final TextView balance = (TextView) Stand.shown(home, "account", SyvaVexMenuFragmentNew.class)
				.getView().findViewById(R.id.btnShowBalance);
		Stand.waitFor(() -> balance.getText().toString().equals("Balance: 12.346 $"));
	}

	@Test
	public void rateUsOpensTheStoreAndSettingsTheAccountDetails() throws Exception {
		SipHome home = Stand.home();
		Stand.tile(home, "Rate Us");
		Intent store = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example.voip", store.getDataString());
		Stand.tile(home, "Settings");
		assertEquals("com.normetix.ui.action.PREFS_GLOBAL", shadowOf(home).getNextStartedActivity().getAction());
	}

	@Test
	public void noticeShowsUntilDismissedForGood() throws Exception {
		// an earlier test's notice still on its way shows first
		Stand.settle();
		ShadowDialog.reset();
		Stand.shown(Stand.home(), "account", SyvaVexMenuFragmentNew.class);
		Stand.waitFor(() -> notice() != null);
		Dialog notice = notice();
		notice.findViewById(R.id.btnok).performClick();
		assertNull(notice.getContext().getSharedPreferences("alertmsg", 0).getString("alertm1", null));

		ShadowDialog.reset();
		Stand.shown(Stand.home(), "account", SyvaVexMenuFragmentNew.class);
		Stand.waitFor(() -> notice() != null);
		notice().findViewById(R.id.button1).performClick();
		assertEquals("shown", notice.getContext().getSharedPreferences("alertmsg", 0).getString("alertm1", null));

		ShadowDialog.reset();
		Stand.shown(Stand.home(), "account", SyvaVexMenuFragmentNew.class);
		Stand.settle();
		assertNull(notice());
	}

	static Dialog notice() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if ("Notice".equals(String.valueOf(shadowOf(dialog).getTitle())) && dialog.isShowing()) {
				return dialog;
			}
		}
		return null;
	}
}
