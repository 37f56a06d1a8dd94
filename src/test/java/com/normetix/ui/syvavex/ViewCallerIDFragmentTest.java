package com.normetix.ui.syvavex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.normetix.ui.SipHome;
import com.syvavex.voip.AppTestRunner;
import com.syvavex.voip.R;
import com.syvavex.voip.Stand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ViewCallerIDFragmentTest {

	@Before
	public void startServer() throws Exception {
		Stand.server();
	}

	@Test
	public void showsTheVerifiedNumber() throws Exception {
		View screen = open("5550001", "alicepass1").getView();
		assertEquals("+14155550100", text(screen, R.id.tvCallerIDShow));
		assertEquals("  Change it  ", text(screen, R.id.tvChangeCallID));
	}

	@Test
	public void anUnverifiedNumberOffersVerification() throws Exception {
		ViewCallerIDFragment callerId = open("5550002", "bobpass22");
		View screen = callerId.getView();
		assertEquals("Not verified", text(screen, R.id.tvCallerIDShow));
		assertEquals("  Verify your number  ", text(screen, R.id.tvChangeCallID));
		screen.findViewById(R.id.tvChangeCallID).performClick();
		assertEquals(SetCallerIDActivity.class.getName(),
				shadowOf(callerId.getActivity()).getNextStartedActivity().getComponent().getClassName());
	}

	/** Signs in and opens the caller ID screen from the menu, once it has its answer. */
	static ViewCallerIDFragment open(String username, String password) throws Exception {
		Stand.account(username, password);
		SipHome home = Stand.home();
		Stand.settle();
		shadowOf(home).clearNextStartedActivities();
		Stand.tile(home, "Manage Your Caller ID");
		ViewCallerIDFragment callerId = Stand.shown(home, "account", ViewCallerIDFragment.class);
		final View button = callerId.getView().findViewById(R.id.tvChangeCallID);
		Stand.waitFor(() -> button.getVisibility() == View.VISIBLE);
		return callerId;
	}

	static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
