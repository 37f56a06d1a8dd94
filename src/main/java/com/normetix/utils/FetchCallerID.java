/*
 * Looks up the caller ID stored on a server for the current account on a background thread, then
 * opens the caller ID screen if the reply matches "+1" plus the account name. getCallerID reads
 * the account name from preferences, signs it with the current time and posts both as a form. The
 * reply becomes "+<reply>", "Not Set" or "Error". onPostExecute compares against the username
 * field that the background step sets.
 */
package com.normetix.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.normetix.ui.syvavex.MySSLHttpClient;
import com.normetix.ui.syvavex.SetCallerIDActivity;
import com.normetix.ui.syvavex.StringCodec;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class FetchCallerID extends AsyncTask<String, Void, String> 
{
	/**
	 * Written during getCallerID and read again in onPostExecute, so it holds the name that was
	 * actually sent.
	 */
	private String username;
	
	  Context context;

     public FetchCallerID(Context context) {
         this.context = context;
     }
     
	     @Override
	     protected void onPreExecute() {
	   }
	    
	     @Override

	     protected String doInBackground(String... args)
	     {
	    	return getCallerID();
	     }

		private String getCallerID  ( )  {
			
			// Stays "Error" when an exception is thrown before a reply body is read, because the
			// catch leaves it unchanged.
			String resp = "Error";
			
			try { 
			
			PreferencesWrapper preferencesWrapper = new PreferencesWrapper(context);

			username = preferencesWrapper.getPreferenceStringValue("instausername");
			
			// Fall back to "0" when no account name is stored
			if (username == null || username.length() == 0)
			{
				username = "0";
			}

				String url = "https://sip.provider.example/servlets/ASTPPAdmin/GetCallerID";
				
				 MySSLHttpClient  client = new MySSLHttpClient(context);
				
				HttpPost 	post = new   HttpPost(url);
				
				 long timeStamp = System.currentTimeMillis();
			
				 // Request signature: HMAC-SHA1 over timestamp followed by user name
				 String generatedHash  = StringCodec.hmacSha1Digest(timeStamp + username,"HMAC_SECRET_PLACEHOLDER");
	
				   List<NameValuePair> formparams = new ArrayList<NameValuePair>();
				   
				   formparams.add(new BasicNameValuePair("user", username));
					formparams.add(new BasicNameValuePair("h", generatedHash ));
					// Sends the same timestamp that went into the hash so the server can rebuild
					// the signature.
					formparams.add(new BasicNameValuePair("t", timeStamp + ""));
					
					   UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");

					 post.setEntity(entity);
					  
				 HttpResponse response = client.execute( post );
				 
			 resp  = EntityUtils.toString(response.getEntity());

			// The "error" check is case-sensitive; a reply of " 15551234 " becomes "+15551234",
			// while an empty reply becomes "Not Set".
			if (resp.trim().length() != 0 && ! resp.contains("error"))
			{
   			resp = "+" + resp.trim();
			}
			else
			{
				resp = "Not Set";
			}
			
}
catch (Exception e) {}

			return resp;
		}


	     @Override
	     protected void onPostExecute( String callerid) 
{
		 // Open the caller ID screen only when the server reports "+1" followed by the user name
		 if ((callerid.trim().length() > 30) || callerid.equalsIgnoreCase("Not Set") || callerid.equalsIgnoreCase("Error") || !callerid.trim().equalsIgnoreCase("+1" + username))
		 {
		 }
		 
		 else
		 {
			 	// For example, user "5551234" and reply "15551234" give "+15551234", which equals
			 	// "+1" + username, so this screen opens.
			 	Intent intent = new Intent(context, SetCallerIDActivity.class);
						    	context.startActivity(intent);
		  }
     }
	
}
