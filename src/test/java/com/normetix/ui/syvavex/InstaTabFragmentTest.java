/*
 * Checks sign-in from the account tab. Valid details show the eight-tile menu and the callback
 * screen. Wrong details show the login error with a button leading to AccountsEditList. Signing in
 * also hands the stored push registration id to the stub server.
 */
package com.normetix.ui.syvavex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetix.ui.SipHome;
import com.normetix.ui.account.AccountsEditList;
import com.syvavex.voip.AppTestRunner;
import com.syvavex.voip.R;
import com.syvavex.voip.Stand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import voipstub.AccountServer;

@RunWith(AppTestRunner.class)
public class InstaTabFragmentTest {
	AccountServer server;

	@Before
	public void startServer() throws Exception {
		server = Stand.server();
	}

	@Test
	public void validAccountShowsTheMenuAndTheCallbackScreen() throws Exception {
		Stand.account("5550001", "alicepass1");
		SipHome home = Stand.home();
		SyvaVexMenuFragmentNew menu = Stand.shown(home, "account", SyvaVexMenuFragmentNew.class);
		assertEquals(8, ((GridView) menu.getView().findViewById(R.id.gridView)).getAdapter().getCount());
		Stand.shown(home, "callback", CallbackFragment.class);
	}

	@Test
	public void wrongDetailsOfferToReviewThem() throws Exception {
		Stand.account("5550001", "wrong");
		SipHome home = Stand.home();
		final RelativeLayout container = (RelativeLayout) home.findViewById(R.id.instaFragContainer);
		// On failure the container holds exactly two children, a message and a button, so reaching
		// two children means both were added.
		Stand.waitFor(() -> container.getChildCount() == 2);
		assertEquals(home.getString(R.string.loginerr), ((TextView) container.getChildAt(0)).getText().toString());
		Button review = (Button) container.getChildAt(1);
		assertEquals("Review / Change account details", review.getText().toString());
		review.performClick();
		assertEquals(AccountsEditList.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signInSendsTheStoredPushToken() throws Exception {
		Stand.account("5550001", "alicepass1");
		final SipHome home = Stand.home();
		Stand.waitFor(() -> {
			String stored = home.getSharedPreferences("syvavex", 0).getString("registration_id", "");
			// Passes only once a non-empty id has been stored and the server's record for this
			// account holds the same token, which shows the id reached the server after
			// registration finished.
			return stored.length() > 0 && stored.equals(server.accounts.get("5550001").token);
		});
	}
}
