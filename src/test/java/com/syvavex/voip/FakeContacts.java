package com.syvavex.voip;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The phone's contacts: one contact, Asha, whose number is 0091 98123-45678, with a photo.
 */
public class FakeContacts extends ContentProvider {

	public static void install() {
		Robolectric.buildContentProvider(FakeContacts.class).create(ContactsContract.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		if (uri.getPath().endsWith("/photo")) {
			MatrixCursor photo = new MatrixCursor(projection);
			try {
				photo.addRow(new Object[] { Files.readAllBytes(Paths.get("src/main/res/drawable/profile.png")) });
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return photo;
		}
		MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.PHOTO_ID });
		if (!uri.getPath().startsWith("/phone_lookup/") || uri.getLastPathSegment().equals("919812345678")) {
			cursor.addRow(new Object[] { "0091 98123-45678", "Asha", "7", "9" });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
