package com.normetix.ui.syvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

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
		String[] rows = Stand.rows(logs, 2, R.id.textView455, R.id.textView456, R.id.textView458, R.id.textView457);
		assertEquals("+14155550123|03-12-2026 13:00:00|1mins|$0.01", rows[0]);
		assertEquals("Asha +919812345678|01-12-2026 06:30:00|2mins|$0.03", rows[1]);

		// Asha's row scrolled on to the unknown number before her photo came keeps the plain picture
		ListView list = (ListView) logs.getView().findViewById(R.id.listView1);
		View row = list.getAdapter().getView(1, null, list);
		list.getAdapter().getView(0, row, list);
		ImageView picture = (ImageView) row.findViewById(R.id.imageView12222);
		Drawable plain = picture.getDrawable();
		Stand.settle();
		assertSame(plain, picture.getDrawable());
	}
}
