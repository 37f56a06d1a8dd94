/*
 * Exercises the callback tab against the stub server. Each test signs in through open, waits until
 * the tab shows that account's caller id, then drives the destination field and call button. The
 * cases covered are a contact picked with request 1111, a rejected number, an unsupported number,
 * an unverified caller id leading to SetCallerIDActivity, a refusal from the server, and closing
 * the activity while rates are still being requested.
 */
package com.normetix.ui.syvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.normetix.ui.SipHome;
import com.syvavex.voip.AppTestRunner;
import com.syvavex.voip.FakeContacts;
import com.syvavex.voip.R;
import com.syvavex.voip.Stand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class CallbackFragmentTest {
	ActivityController<SipHome> started;
	SipHome home;
	CallbackFragment callback;

	@Before
	public void startServer() throws Exception {
		Stand.server();
	}

	@Test
	public void callsBackAPickedContact() throws Exception {
		open("5550001", "alicepass1", "+14155550100");
		FakeContacts.install();
		// imageView1 starts the contact picker for a result. The result is fed back through
		// SipHome, whose onActivityResult relays it to this fragment.
		callback.getView().findViewById(R.id.imageView1).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(1111, pick.requestCode);
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
		assertEquals("919812345678", to().getText().toString());

		callback.getView().findViewById(R.id.button1).performClick();
		AlertDialog rates = Stand.alert("Confirm");
		String message = shadowOf(rates).getMessage().toString();
		// The confirm dialog lists each leg and their sum: 1.0 cent for the USA caller id plus 1.5
		// for India gives 2.5 cents per minute.
		assertTrue(message, message.contains("USA : 1.0\u00a2 /min") && message.contains("India : 1.5\u00a2 /min")
				&& message.contains("Total : 2.5\u00a2 /min"));
		Stand.press(rates, AlertDialog.BUTTON_POSITIVE);
		Stand.alert("Call Back Request Successful !");
	}

	@Test
	public void checksTheNumbersAndTheRoute() throws Exception {
		open("5550001", "alicepass1", "+14155550100");
		// A five-digit number is stopped locally with a toast. 999123456 gets past that check but
		// is refused as an unsupported route.
		call("12345");
		assertEquals("Please Check the Values", ShadowToast.getTextOfLatestToast());
		call("999123456");
		Stand.alert("Destination Not supported");
	}

	@Test
	public void anUnverifiedCallerIdAsksToSetOne() throws Exception {
		open("5550002", "bobpass22", "+15550002");
		// Clears the activities started during setup, so the next one read is the one launched
		// from the Caller ID dialog.
		shadowOf(home).clearNextStartedActivities();
		call("919812345678");
		Stand.press(Stand.alert("Caller ID"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(SetCallerIDActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRefusalShowsTheServersReason() throws Exception {
		open("5550004", "davepass44", "+447700900123");
		call("14155550100");
		Stand.press(Stand.alert("Confirm"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(Stand.alert("Call Back Request Failed")).getMessage().toString()
				.contains("Insufficient balance"));
	}

	@Test
	public void closingWhileTheRatesAreAskedForIsNoCrash() throws Exception {
		open("5550001", "alicepass1", "+14155550100");
		// AsyncTasks run on a real thread here, so the rate request is still in flight when the
		// activity is destroyed.
		ExecutorService asking = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(asking);
		call("919812345678");
		started.pause().stop().destroy();
		asking.shutdown();
		assertTrue(asking.awaitTermination(10, TimeUnit.SECONDS));
		// Once the background work has ended, idling the main looper delivers its result to the
		// destroyed activity. The test passes if that throws nothing and the latest dialog is
		// still the progress dialog rather than a result alert.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
	}

	void open(String username, String password, final String callerId) throws Exception {
		// The account is stored before SipHome is built, because onCreate reads the username.
		Stand.account(username, password);
		started = Robolectric.buildActivity(SipHome.class).setup();
		home = started.get();
		callback = Stand.shown(home, "callback", CallbackFragment.class);
		final EditText from = (EditText) callback.getView().findViewById(R.id.etPhoneNo);
		// Sign-in and the caller id lookup finish in the background, so the test waits until the
		// field shows the expected caller id.
		Stand.waitFor(() -> from.getText().toString().equals(callerId));
	}

	EditText to() {
		return (EditText) callback.getView().findViewById(R.id.EditText01);
	}

	void call(String number) {
		to().setText(number);
		callback.getView().findViewById(R.id.button1).performClick();
	}
}
