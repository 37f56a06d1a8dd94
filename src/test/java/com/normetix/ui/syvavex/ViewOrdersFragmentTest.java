package com.normetix.ui.syvavex;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.normetix.ui.SipHome;
import com.syvavex.voip.AppTestRunner;
import com.syvavex.voip.R;
import com.syvavex.voip.Stand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.TimeZone;

@RunWith(AppTestRunner.class)
public class ViewOrdersFragmentTest {
	TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Rows in the device's zone; a total of 0.15 reads as promo credits. */
	@Test
	public void ordersAreListed() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Stand.server();
		Stand.account("5550001", "alicepass1");
		SipHome home = Stand.home();
		Stand.tile(home, "Orders");
		ViewOrdersFragment orders = Stand.shown(home, "account", ViewOrdersFragment.class);
		final ListView list = (ListView) orders.getView().findViewById(R.id.listView1);
		Stand.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("Trans.ID: TX1001|30-11-2026 03:45:00|Credit: $10.0|Charge: $0.5|Total: $10.5|Completed",
				row(list, 0));
		assertEquals("Trans.ID: TX1002|02-12-2026 04:30:00|Credit: $0.15|Charge: $0.0|Total: $0.15|Promo credits",
				row(list, 1));
	}

	static String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ViewLogsFragmentTest.text(row, R.id.textView456) + "|" + ViewLogsFragmentTest.text(row, R.id.textView455)
				+ "|" + ViewLogsFragmentTest.text(row, R.id.textView458) + "|"
				+ ViewLogsFragmentTest.text(row, R.id.textView459) + "|"
				+ ViewLogsFragmentTest.text(row, R.id.textView460) + "|"
				+ ViewLogsFragmentTest.text(row, R.id.textView457);
	}
}
