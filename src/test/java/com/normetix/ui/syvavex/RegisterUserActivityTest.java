/*
 * Tests new-user registration opened from SipHome's New User button. A complete form confirmed
 * through the email dialog creates an account on the stub server and closes the screen. Empty
 * fields, a malformed email, a short password or an email already registered are refused.
 */
package com.normetix.ui.syvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.normetix.ui.SipHome;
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
public class RegisterUserActivityTest {
	AccountServer server;
	RegisterUserActivity register;

	@Before
	public void openFromNewUser() throws Exception {
		server = Stand.server();
		SipHome home = Stand.home();
		home.findViewById(R.id.btnNewUser).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		register = Robolectric.buildActivity(RegisterUserActivity.class, next).setup().get();
	}

	@Test
	public void registersANewAccount() throws Exception {
		fill("Zed New", "zed@mail.example", "zedpass99", "Pune");
		confirm();
		Stand.press(Stand.alert("Registration Successful"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(register.isFinishing());
		boolean created = false;
		// The server chooses account ids, so the test searches all accounts for the new email and
		// password.
		for (AccountServer.Account a : server.accounts.values()) {
			created |= a.email.equals("zed@mail.example") && a.password.equals("zedpass99");
		}
		assertTrue(created);
	}

	@Test
	public void checksTheFormAndRefusesAKnownEmail() throws Exception {
		fill("Zed", "zed2@mail.example", "zedpass99", "");
		// Each invalid form is stopped before the confirm dialog appears, with a toast naming the
		// broken rule.
		assertEquals("Fill in all the values", ShadowToast.getTextOfLatestToast());
		fill("Zed", "zed2-at-mail", "zedpass99", "Pune");
		assertEquals("Invalid email Id", ShadowToast.getTextOfLatestToast());
		fill("Zed", "zed2@mail.example", "short", "Pune");
		// "short" has five characters, under the required eight.
		assertEquals("Password length should be 8 or more", ShadowToast.getTextOfLatestToast());

		// This email already belongs to a server account, so the refusal comes only after
		// confirmation and the screen stays open.
		fill("Alice", "alice@mail.example", "alicepass1", "Pune");
		confirm();
		assertEquals("The Email ID you entered is already registered with us.",
				shadowOf(Stand.alert("Error")).getMessage().toString());
		assertTrue(!register.isFinishing());
	}

	void fill(String name, String email, String password, String city) {
		((EditText) register.findViewById(R.id.etName)).setText(name);
		((EditText) register.findViewById(R.id.etEmail)).setText(email);
		((EditText) register.findViewById(R.id.etPassword)).setText(password);
		((EditText) register.findViewById(R.id.etCity)).setText(city);
		// Every fill ends by pressing Register, so each call is one submission attempt.
		register.findViewById(R.id.btnRegister).performClick();
	}

	void confirm() throws Exception {
		Stand.press(Stand.alert("Confirm email address"), AlertDialog.BUTTON_POSITIVE);
	}
}
