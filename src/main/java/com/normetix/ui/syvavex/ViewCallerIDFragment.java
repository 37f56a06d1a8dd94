/*
 * Shows the account's current caller ID. onCreateView records an analytics screen view, hides the
 * change button and starts FetchCallerID. Its background step runs getCallerID, which sends a
 * signed POST with the stored username and reduces the reply to "+number", "Not Set" or
 * "--Error--". onPostExecute then shows the note and button, with wording chosen by whether the
 * caller ID equals "+1" plus the username. The username field is written by getCallerID on the
 * worker thread and read afterwards in onPostExecute, so that comparison depends on the fetch
 * having run first.
 */
package com.normetix.ui.syvavex;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.normetix.utils.PreferencesWrapper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syvavex.voip.R;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ViewCallerIDFragment extends SherlockFragment implements Configs{
	/**
	 * Filled by getCallerID and read in onPostExecute; it stays null until the background fetch
	 * has started.
	 */
	private String username;
	private TextView tvCallerIDShow,tvNote;
	private Button tvChangeCallID;
	
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View v =inflater.inflate(R.layout.insta_view_callerids_fragment, container, false);
		Button btnBack=(Button)v.findViewById(R.id.btnBackBal);
		tvCallerIDShow=(TextView)v.findViewById(R.id.tvCallerIDShow);
		tvChangeCallID=(Button)v.findViewById(R.id.tvChangeCallID);
		tvNote=(TextView)v.findViewById(R.id.textView1);
		
		Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.global_tracker);
		t.setScreenName("View callerID Screen");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		// Hidden, but keeping its layout space. It becomes
		// visible only through onPostExecute, once a usable caller ID arrives.
		tvChangeCallID.setVisibility(View.INVISIBLE);
		
		tvChangeCallID.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			Intent intent=new Intent(getActivity(),SetCallerIDActivity.class);
			
			startActivity(intent);
			}
		});
		// The result arrives later, on the UI thread, through onPostExecute; until then the screen
		// shows the layout's default caller ID text.
		FetchCallerID worker=new FetchCallerID();
		worker.execute("");
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();  
			}
		});
		
        return v; 
    }
    
    /**
     * Called from doInBackground, so it runs off the UI thread. The default "--Error--" is
     * returned whenever anything in the try block throws, because the catch is empty.
     */
    private String getCallerID(){
		String s="--Error--";
		try{
			PreferencesWrapper preferencesWrapper=new PreferencesWrapper(getActivity());
			username=preferencesWrapper.getPreferenceStringValue("instausername");
			
			// A missing username becomes "0", so the request is still sent and the hash is
			// computed over the timestamp plus "0".
			if(username==null||username.length()==0)username="0";		
			MySSLHttpClient client = new MySSLHttpClient(getActivity());
						
			
			HttpPost httppost=new HttpPost("https://sip.voip-provider.example/servlets/ASTPPAdmin/GetCallerID");
			long timeStamp= System.currentTimeMillis();
			// The hash input is the millisecond timestamp followed by the username; for example,
			// t=1000 and user "42" gives "100042". The same t is sent as the "t" field.
			String generatedHash=  StringCodec.hmacSha1Digest(timeStamp+username,"YOUR_HMAC_SECRET");
			
			ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
	        formparams.add(new BasicNameValuePair("user", username));
	        formparams.add(new BasicNameValuePair("h", generatedHash));
	        formparams.add(new BasicNameValuePair("t", timeStamp+""));
	        
	        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");		        
	        httppost.setEntity(entity);
	        HttpResponse response=client.execute(httppost);
	        
	        String result=EntityUtils.toString(response.getEntity());
	        
	        // An empty body, or any body containing "error", maps to "Not Set". Otherwise the
	        // trimmed body gets a "+" prefix, so "15551234" becomes "+15551234".
	        if(result.trim().length()==0||result.contains("error"))
	        		s="Not Set";
	        else 
	        	s="+"+result.trim();
			
		}catch(Exception e){
		}
		
		return s;
	}
    class FetchCallerID extends AsyncTask<String, Void, String>{
    	Context context;
    	
 	   public FetchCallerID(){    		
 		   
 	   }
 	   
 	   @Override
		protected void onPreExecute() {
 		   // Both views stay hidden while the request runs, so stale text is never offered for
 		   // clicking.
 		   tvNote.setVisibility(View.INVISIBLE);
 		   tvChangeCallID.setVisibility(View.INVISIBLE);
		}
 	   
 	   @Override
 	   protected String doInBackground(String... params) {    	   
 		    return getCallerID();  
 	   }

 	   @Override
 	   protected void onPostExecute(String callerid) {
 		   
 		   // Values longer than 30 characters, equal to "Not Set" or the error value, leave the
 		   // note and button hidden and the caller ID text untouched.
 		   if(callerid.trim().length()<=30 && !callerid.equalsIgnoreCase("Not Set") && !callerid.equals("--Error--")){
 			  tvChangeCallID.setVisibility(View.VISIBLE);
 			  tvNote.setVisibility(View.VISIBLE);
 			  // Example: with username "5551234", a reply of "15551234" gives "+15551234", which
 			  // equals "+1"+username. The screen then shows "Not verified" and the verify wording
 			  // instead of the number.
 			  if(callerid.trim().equalsIgnoreCase("+1"+username)){
 				 tvChangeCallID.setText("  Verify your number  ");
 				 tvCallerIDShow.setText("Not verified");
 				 tvNote.setText("Click \"Verify your number\" and set your personal number as the Caller ID.");
 			  }
 			  else{
 				 tvNote.setText("This Phone Number will be shown to the person recieving the Call. Click \"Change  it\" to verify another number and set it as your CallerID.");
 				 tvChangeCallID.setText("  Change it  ");
 				 tvCallerIDShow.setText(callerid);
 			  }
 		   }
 	   }
    }
}
