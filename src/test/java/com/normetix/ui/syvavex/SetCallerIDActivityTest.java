/*
 * Tests caller id verification against the stub server. Requesting a code reveals the code field,
 * and entering the code the server stored closes the activity and saves the number. Short numbers,
 * short codes, a wrong code and a fourth request are refused, and Skip closes the screen.
 */
package com.normetix.ui.syvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.syvavex.voip.AppTestRunner;
import com.syvavex.voip.R;
import com.syvavex.voip.Stand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import voipstub.AccountServer;

@RunWith(AppTestRunner.class)
public class SetCallerIDActivityTest {
	AccountServer server;
	SetCallerIDActivity activity;

	@Before
	public void startServer() throws Exception {
		server = Stand.server();
	}

	@Test
	public void verifiesANumberWithTheTextedCode() throws Exception {
		open("5550003", "carolpass3");
		start("+44 7700 900999");
		Stand.press(Stand.alert("Request successful"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.etCode).getVisibility());
		verify(server.accounts.get("5550003").pendingCode);
		Stand.press(Stand.alert("Success"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// The typed "+44 7700 900999" is saved as 447700900999, without the plus sign or spaces.
		assertEquals("447700900999", server.accounts.get("5550003").callerId);
	}

	@Test
	public void checksNumberCodeAndRequestCount() throws Exception {
		open("5550005", "erinpass55");
		start("12345");
		assertEquals("The entered phone number is too short !", ShadowToast.getTextOfLatestToast());
		// tvAlreadyCode reveals the code field without sending a new request.
		activity.findViewById(R.id.tvAlreadyCode).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.etCode).getVisibility());
		verify("12");
		assertEquals("The verification code is too short !", ShadowToast.getTextOfLatestToast());

		start("447700900555");
		Stand.press(Stand.alert("Request successful"), AlertDialog.BUTTON_POSITIVE);
		String code = server.accounts.get("5550005").pendingCode;
		// Picks a code that differs from the real one, whichever it is.
		verify(code.equals("0000") ? "1111" : "0000");
		Stand.press(Stand.alert("Wrong code"), AlertDialog.BUTTON_POSITIVE);
		// A wrong code leaves the pending code unchanged, so the user can try again.
		assertEquals(code, server.accounts.get("5550005").pendingCode);

		// Requests two and three still succeed. The fourth, below, gets Error and closes the
		// activity.
		for (int request = 2; request <= 3; request++) {
			start("447700900555");
			Stand.press(Stand.alert("Request successful"), AlertDialog.BUTTON_POSITIVE);
		}
		start("447700900555");
		Stand.press(Stand.alert("Error"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void skipCloses() {
		open("5550005", "erinpass55");
		activity.findViewById(R.id.tvSkip).performClick();
		assertTrue(activity.isFinishing());
	}

	void open(String username, String password) {
		Stand.account(username, password);
		activity = Robolectric.buildActivity(SetCallerIDActivity.class).setup().get();
	}

	void start(String number) {
		((EditText) activity.findViewById(R.id.etVerifyPhoneToken)).setText(number);
		activity.findViewById(R.id.btnStartVerification).performClick();
	}

	void verify(String code) {
		((EditText) activity.findViewById(R.id.etCode)).setText(code);
		activity.findViewById(R.id.btnVerifyCode).performClick();
	}
}
