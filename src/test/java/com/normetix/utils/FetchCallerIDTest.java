package com.normetix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.normetix.ui.SipHome;
import com.normetix.ui.syvavex.SetCallerIDActivity;
import com.syvavex.voip.AppTestRunner;
import com.syvavex.voip.Stand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class FetchCallerIDTest {

	@Before
	public void startServer() throws Exception {
		Stand.server();
	}

	@Test
	public void anUnverifiedCallerIdOpensVerification() throws Exception {
		Stand.account("5550002", "bobpass22");
		final SipHome home = Stand.home();
		Stand.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(SetCallerIDActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aVerifiedCallerIdOpensNothing() throws Exception {
		Stand.account("5550001", "alicepass1");
		SipHome home = Stand.home();
		Stand.settle();
		assertNull(shadowOf(home).peekNextStartedActivity());
	}
}
