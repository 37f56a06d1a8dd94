package com.syvavex.voip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import voipstub.AccountServer;

/**
 * What the tests share: the stand-in server, a stored account, and waiting for the app's tasks.
 */
public final class Stand {

	public static AccountServer server() throws Exception {
		return AccountServer.start(new File("stubs/server"));
	}

	/** Stores the account as AccountsEditList does, with the intro already seen. */
	public static void account(String username, String password) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("instausername", username).putString("instapassword", password).commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("IntroWindow", 0).edit()
				.putString("intro", "shown").commit();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
			} catch (RuntimeException e) {
				// not there yet
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting");
			}
			Thread.sleep(10);
		}
	}
}
