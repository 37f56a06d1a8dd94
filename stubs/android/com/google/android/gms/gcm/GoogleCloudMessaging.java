/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm), which no registry here serves:
 * only the members this app calls. Messages arrive as the c2dm RECEIVE broadcast; register makes
 * a registration id on this device and keeps it, with no network.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * The "message_type" extra of a received broadcast; a plain message has none.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		String key = "regid:" + senderIds[0];
		String id = context.getSharedPreferences("gcm_standin", Context.MODE_PRIVATE).getString(key, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			context.getSharedPreferences("gcm_standin", Context.MODE_PRIVATE).edit().putString(key, id).commit();
		}
		return id;
	}
}
