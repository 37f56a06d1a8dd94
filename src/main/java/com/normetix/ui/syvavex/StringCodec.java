/*
 * Computes an HMAC-SHA1 tag of a value under a key and renders it as hex text.
 */
package com.normetix.ui.syvavex;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StringCodec {

	/**
	 * Lower-case hex of the HMAC-SHA1 of value under key, both taken as UTF-8.
	 */
	public static String hmacSha1Digest(String value, String key) throws GeneralSecurityException {
		Charset utf8 = Charset.forName("UTF-8");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(utf8), "HmacSHA1"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(value.getBytes(utf8))) {
			// %02x prints each byte as its unsigned value padded to two digits, so -1 becomes "ff"
			// and 10 becomes "0a". The 20-byte tag always yields 40 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
