/*
 * Runs a first start of SipHome under Robolectric. It checks the fragments of both tabs and walks
 * the four-page intro to its last page. It then confirms that the start button records "shown", so
 * a second SipHome opens without the intro.
 */
package com.normetix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.fenvivex.utils.FullScreenIntroFragment;
import com.normetix.ui.syvavex.InstaTabFragment;
import com.normetix.ui.syvavex.InstaTabFragmentCallback;
import com.syvavex.voip.AppTestRunner;
import com.syvavex.voip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class SipHomeTest {

	@Test
	public void firstStartShowsBothTabsAndTheIntroOnce() {
		// setup drives create, start and resume, so onCreate has already added the tabs and the
		// intro dialog.
		SipHome home = Robolectric.buildActivity(SipHome.class).setup().get();
		FragmentTabHost tabs = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("account") instanceof InstaTabFragment);
		assertEquals("Login here", ((Button) home.findViewById(R.id.btnLoginHere)).getText().toString());
		tabs.setCurrentTabByTag("callback");
		// Switching tabs only queues a fragment transaction, and executing it now makes the
		// callback fragment and its view available for lookup.
		home.getSupportFragmentManager().executePendingTransactions();
		Fragment callback = home.getSupportFragmentManager().findFragmentByTag("callback");
		assertTrue(callback instanceof InstaTabFragmentCallback);
		assertNotNull(callback.getView().findViewById(R.id.btnNewUser));

		FullScreenIntroFragment intro = (FullScreenIntroFragment) home.getSupportFragmentManager()
				.findFragmentByTag("intro");
		View introView = intro.getView();
		ViewPager pager = (ViewPager) introView.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		// The start area stays hidden until the last page, index 3 of 4, is selected.
		assertEquals(View.GONE, introView.findViewById(R.id.rlStart).getVisibility());
		pager.setCurrentItem(3);
		assertEquals(View.VISIBLE, introView.findViewById(R.id.rlStart).getVisibility());
		introView.findViewById(R.id.btnStart).performClick();
		assertEquals("shown", home.getSharedPreferences("IntroWindow", 0).getString("intro", null));

		// The new activity shares the application's preferences, so the stored "shown" value keeps
		// the intro from appearing.
		SipHome again = Robolectric.buildActivity(SipHome.class).setup().get();
		assertNull(again.getSupportFragmentManager().findFragmentByTag("intro"));
	}
}
