/*
 * Tests the View Rates screen reached from the account menu tile. The all-rates button opens
 * ViewRatesWebViewFragment at Configs.RATES_URL, and its Back key returns to the rates form. A
 * contact picked with request 1144 fills the number, and btnGetRate shows either the rate sentence
 * or the not-supported text.
 */
package com.normetix.ui.syvavex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.normetix.ui.SipHome;
import com.syvavex.voip.AppTestRunner;
import com.syvavex.voip.FakeContacts;
import com.syvavex.voip.R;
import com.syvavex.voip.Stand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;


@RunWith(AppTestRunner.class)
public class CheckRatesFragmentTest {
	SipHome home;
	CheckRatesFragment rates;

	@Before
	public void openRates() throws Exception {
		Stand.server();
		Stand.account("5550001", "alicepass1");
		home = Stand.home();
		Stand.tile(home, "View Rates");
		rates = Stand.shown(home, "account", CheckRatesFragment.class);
	}

	@Test
	public void aPickedContactGetsItsRate() throws Exception {
		FakeContacts.install();
		rates.getView().findViewById(R.id.Button01).performClick();
		View web = Stand.shown(home, "account", ViewRatesWebViewFragment.class).getView().findViewById(R.id.webView1);
		// the web view's Back key: Robolectric's WebView hands key events to no listener, so call it
		View.OnKeyListener back = ReflectionHelpers.getField(
				ReflectionHelpers.callInstanceMethod(web, "getListenerInfo"), "mOnKeyListener");
		// Down alone is consumed without leaving, and only the up event pops the back stack, so
		// both are sent as a real press would send them.
		back.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		back.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Looked up again after the pop, so the checks use the fragment now on screen.
		rates = Stand.shown(home, "account", CheckRatesFragment.class);
		rates.getView().findViewById(R.id.imageView1).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(1144, pick.requestCode);
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
		assertEquals("919812345678", ((EditText) rates.getView().findViewById(R.id.etPhoneNo)).getText().toString());

		// 1 USD is 100 cents, and 100 divided by 1.5 is 66.67, which is shown as 67 minutes.
		assertEquals("Call to 919812345678 (India) will cost you just 1.5\u00a2/min. In 1 USD you can talk for 67 minutes !",
				result("919812345678"));
	}

	@Test
	public void aNumberWithNoRateIsNotSupported() throws Exception {
		assertEquals("Destination Not Suported", result("999123"));
	}

	@Test
	public void viewAllRatesOpensTheRatesPage() throws Exception {
		rates.getView().findViewById(R.id.Button01).performClick();
		ViewRatesWebViewFragment page = Stand.shown(home, "account", ViewRatesWebViewFragment.class);
		assertEquals(Configs.RATES_URL,
				shadowOf((WebView) page.getView().findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	String result(String number) throws Exception {
		((EditText) rates.getView().findViewById(R.id.etPhoneNo)).setText(number);
		final TextView result = (TextView) rates.getView().findViewById(R.id.tvResult);
		// Cleared first, so the wait below cannot be satisfied by an earlier result.
		result.setText("");
		rates.getView().findViewById(R.id.btnGetRate).performClick();
		// The rate arrives from a background request, so the test waits until some text appears.
		Stand.waitFor(() -> result.getText().length() > 0);
		return result.getText().toString();
	}
}
