package com.normetix.ui.syvavex;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.normetix.ui.SipHome;
import com.syvavex.voip.AppTestRunner;
import com.syvavex.voip.FakeContacts;
import com.syvavex.voip.R;
import com.syvavex.voip.Stand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.TimeZone;

@RunWith(AppTestRunner.class)
public class ViewLogsFragmentTest {
	TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Rows in the device's zone, minutes rounded up, and the contact's name where known. */
	@Test
	public void billedCallsAreListedNewestFirst() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		FakeContacts.install();
		Stand.server();
		Stand.account("5550001", "alicepass1");
		SipHome home = Stand.home();
		Stand.tile(home, "View Billed Calls");
		ViewLogsFragment logs = Stand.shown(home, "account", ViewLogsFragment.class);
		final ListView list = (ListView) logs.getView().findViewById(R.id.listView1);
		Stand.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("+14155550123|03-12-2026 13:00:00|1mins|$0.01", row(list, 0));
		assertEquals("Asha +919812345678|01-12-2026 06:30:00|2mins|$0.03", row(list, 1));
	}

	static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return text(row, R.id.textView455) + "|" + text(row, R.id.textView456) + "|" + text(row, R.id.textView458)
				+ "|" + text(row, R.id.textView457);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
