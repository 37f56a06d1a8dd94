package com.syvavex.voip;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.normetix.ui.SipHome;
import com.normetix.ui.syvavex.SyvaVexMenuFragmentNew;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

	/** SipHome started as the launcher starts it. */
	public static SipHome home() {
		return Robolectric.buildActivity(SipHome.class).setup().get();
	}

	/** Waits until the tab tagged "account" or "callback" shows a screen of that class. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T shown(final SipHome home, String tab, final Class<T> type)
			throws Exception {
		final FragmentTabHost tabs = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
		tabs.setCurrentTabByTag(tab);
		home.getSupportFragmentManager().executePendingTransactions();
		final Fragment tabFragment = home.getSupportFragmentManager().findFragmentByTag(tab);
		waitFor(() -> type.isInstance(screen(tabFragment)));
		return (T) screen(tabFragment);
	}

	/** Clicks the menu tile with that title once the Account tab shows the menu. */
	public static void tile(SipHome home, String title) throws Exception {
		GridView grid = (GridView) shown(home, "account", SyvaVexMenuFragmentNew.class).getView()
				.findViewById(R.id.gridView);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			if (title.equals(((TextView) tile.findViewById(R.id.textView1)).getText().toString())) {
				tile.performClick();
				return;
			}
		}
		fail("no tile " + title);
	}

	static Fragment screen(Fragment tab) {
		tab.getChildFragmentManager().executePendingTransactions();
		return tab.getChildFragmentManager().findFragmentById(R.id.instaFragContainer);
	}

	/** Lets the app's serial tasks queued so far finish, and their results reach the screen. */
	public static void settle() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the screen's list has that many rows, and reads each as its texts joined by "|". */
	public static String[] rows(Fragment screen, int count, int... ids) throws Exception {
		final ListView list = (ListView) screen.getView().findViewById(R.id.listView1);
		waitFor(() -> list.getAdapter().getCount() == count);
		String[] rows = new String[count];
		for (int i = 0; i < count; i++) {
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder texts = new StringBuilder();
			for (int id : ids) {
				texts.append(texts.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
			}
			rows[i] = texts.toString();
		}
		return rows;
	}

	/** Waits until an alert with that title shows, and hands it back. */
	public static AlertDialog alert(final String title) throws Exception {
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the alert, such as AlertDialog.BUTTON_POSITIVE. */
	public static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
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
