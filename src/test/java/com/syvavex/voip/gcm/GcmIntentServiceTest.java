package com.syvavex.voip.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.normetix.ui.SipHome;
import com.sun.net.httpserver.HttpServer;
import com.syvavex.voip.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(AppTestRunner.class)
public class GcmIntentServiceTest {
	Application app = RuntimeEnvironment.getApplication();
	NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void aPushMessageIsNotifiedAndOpensSipHome() {
		push(new Intent().putExtra("message", "Rates to India are down"));
		Notification notice = shadowOf(notices).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals("SyvaVex Voip", notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Rates to India are down", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(SipHome.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void urlAndImageMarkersOpenTheUrlAndShowThePicture() throws Exception {
		HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/step2.png"));
		images.createContext("/offer.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(png);
			}
		});
		images.start();
		try {
			push(new Intent().putExtra("message", "#url##imgurl#New offer").putExtra("url", "http://voip.example/offer")
					.putExtra("imgurl", "http://localhost:" + images.getAddress().getPort() + "/offer.png"));
		} finally {
			images.stop(0);
		}
		Notification notice = shadowOf(notices).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertEquals(Intent.ACTION_VIEW, shadowOf(notice.contentIntent).getSavedIntent().getAction());
		assertEquals("http://voip.example/offer", shadowOf(notice.contentIntent).getSavedIntent().getDataString());
		assertEquals("New offer", notice.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
		assertTrue(notice.extras.get(Notification.EXTRA_PICTURE) != null
				|| notice.extras.get(Notification.EXTRA_PICTURE_ICON) != null);
	}

	@Test
	public void noMessageNoNotice() {
		push(new Intent().putExtra("from", "12345"));
		assertEquals(0, shadowOf(notices).size());
	}

	/** The c2dm broadcast reaches GcmBroadcastReceiver, which starts the service with it. */
	void push(Intent message) {
		app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory("com.syvavex.voip"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
	}
}
