/*
 * Builds an Apache DefaultHttpClient whose https scheme uses a socket factory that accepts any
 * certificate chain and any host name. The constructor throws Exception because the
 * SSLSocketFactory constructor declares checked errors.
 */
package com.normetix.ui.syvavex;

import android.content.Context;

import java.security.cert.X509Certificate;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A DefaultHttpClient whose https accepts the provider's own certificate and host names,
 * whatever signed them.
 */
public class MySSLHttpClient extends DefaultHttpClient {

	public MySSLHttpClient(Context context) throws Exception {
		SSLSocketFactory factory = new SSLSocketFactory(new TrustStrategy() {
			@Override
			public boolean isTrusted(X509Certificate[] chain, String authType) {
				return true;
			}
		}, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
		// Registering "https" replaces the default entry in this client's scheme registry, so
		// every https request on port 443 goes through this factory.
		getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, factory));
	}
}
