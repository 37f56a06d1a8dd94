package com.normetix.ui.syvavex;

import static org.junit.Assert.assertEquals;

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
		String[] rows = Stand.rows(orders, 2, R.id.textView456, R.id.textView455, R.id.textView458,
				R.id.textView459, R.id.textView460, R.id.textView457);
		assertEquals("Trans.ID: TX1001|30-11-2026 03:45:00|Credit: $10.00|Charge: $0.50|Total: $10.50|Completed",
				rows[0]);
		assertEquals("Trans.ID: TX1002|02-12-2026 04:30:00|Credit: $0.15|Charge: $0.00|Total: $0.15|Promo credits",
				rows[1]);
	}
}
