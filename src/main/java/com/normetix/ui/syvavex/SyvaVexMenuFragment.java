/*
 * Shows a menu with the account balance and buttons that open the other screens. Each button
 * replaces whatever is in instaFragContainer, using the manager that holds this fragment, and adds
 * a back stack entry so Back returns here. Every time the view is created, FetchBalanceTask shows
 * a placeholder, calls getBalance off the UI thread, which posts the signed username, and then
 * writes the answer into tvBalance.
 */
package com.normetix.ui.syvavex;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.normetix.utils.PreferencesWrapper;
import com.syvavex.voip.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SyvaVexMenuFragment extends SherlockFragment {
	/**
	 * Shared between onCreateView and FetchBalanceTask. It is found under the id btnShowBalance
	 * but used as a TextView.
	 */
	TextView tvBalance;
	Button btnShowBalance,btnCallLogs,btnRates,btnShowCallerIds,btnAddFunds,btnGiveFeedback;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.insta_main_menu_fragment, container, false);
		tvBalance=(TextView)v.findViewById(R.id.btnShowBalance);
		btnCallLogs=(Button)v.findViewById(R.id.btnCallLogs);
		btnRates=(Button)v.findViewById(R.id.btnRates);
		btnShowCallerIds=(Button)v.findViewById(R.id.btnShowCallerIds);
		btnAddFunds=(Button)v.findViewById(R.id.btnAddFunds);
		btnGiveFeedback=(Button)v.findViewById(R.id.btnGiveFeedback);
		btnAddFunds.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Fragment frag= new AddFundsWebViewFragment();
				FragmentTransaction transaction=getFragmentManager().beginTransaction();
				// A null back stack name means the entry is only popped by Back, not looked up by
				// name.
				transaction.addToBackStack(null);
	    		transaction.replace(R.id.instaFragContainer, frag).commit();
			}
			
		});
		btnGiveFeedback.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Fragment fragment = new SupportTicketWebViewFragment();		    	
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.addToBackStack(null);
		    // Only this screen gets a tag, so it can be found later with
		    // findFragmentByTag("support_fragment").
		    transaction.replace(R.id.instaFragContainer, fragment,"support_fragment").commit();
				
			}
		});
		btnShowCallerIds.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Fragment frag= new ViewCallerIDFragment();
				FragmentTransaction transaction=getFragmentManager().beginTransaction();
				transaction.addToBackStack(null);
	    		transaction.replace(R.id.instaFragContainer, frag).commit();
			}
			
		});
		btnCallLogs.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Fragment frag = new ViewLogsFragment();
				FragmentTransaction transaction=getFragmentManager().beginTransaction();
				transaction.addToBackStack(null);
	    		transaction.replace(R.id.instaFragContainer, frag).commit();
			}
			
		});
		btnRates.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Fragment frag = new CheckRatesFragment();
				FragmentTransaction transaction=getFragmentManager().beginTransaction();
				transaction.addToBackStack(null);
	    		transaction.replace(R.id.instaFragContainer, frag).commit();
			}
			
		});
		FetchBalanceTask task=new FetchBalanceTask();
		// Plain execute, so this runs on the default executor. Because onCreateView runs again
		// when Back returns here, the balance is fetched each time.
		task.execute("");
		return v;
	}
	
	/**
	 * Runs on the background thread. Every path overwrites the initial value with the JSON
	 * "balance" field or with "---" after a non-JSON reply or any exception.
	 */
	private String getBalance(){
		String balance="0.000";
		try{
        	// If getActivity() returns null here, the exception is caught and "---" is returned.
        	PreferencesWrapper prefs=new PreferencesWrapper(getActivity().getApplicationContext());
    		String username=prefs.getPreferenceStringValue("instausername");
    		if(username==null || username.length()==0){
    			username="0";
    		}
    		MySSLHttpClient client = new MySSLHttpClient(getActivity());
    		HttpPost httppost = new HttpPost("https://sip.provider.example/servlets/ASTPPAdmin/FetchBalance");
			long timeStamp = System.currentTimeMillis();
			// Same signing as the credential check: HMAC-SHA1 over the timestamp followed by the
			// username. No password is sent.
			String generatedHash= StringCodec.hmacSha1Digest(timeStamp+username,"HMAC_SECRET_PLACEHOLDER");
			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("user", username));
			formparams.add(new BasicNameValuePair("t", timeStamp+""));
			formparams.add(new BasicNameValuePair("h", generatedHash));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, HTTP.UTF_8);
			httppost.setEntity(entity);
			HttpResponse resp = client.execute(httppost);
			String result= EntityUtils.toString(resp.getEntity());
			// Any body containing "{" is parsed as JSON. A missing "balance" key makes getString
			// throw, and the catch then gives "---".
			if(result.contains("{")){
				JSONObject jsonObj=new JSONObject(result);
        		balance=jsonObj.getString("balance");
			}else{
				balance="---";
			}
		}catch(Exception e){
			e.printStackTrace();
			balance="---";
		}
		return balance;
	}
	
	class FetchBalanceTask extends AsyncTask<String,Void,String>{
		Context context;
		public FetchBalanceTask	() {
			
		}
		@Override
		protected void onPreExecute() {
			// Stays on screen until the request finishes, so an old value is never shown during a
			// refetch.
			tvBalance.setText("Balance:  ---"+"  $");
		}
		@Override
		protected String doInBackground(String... params) {
			return getBalance();
		}
		@Override
		protected void onPostExecute(String balance) {
			// Runs on the UI thread. For example, a result of "12.50" is shown as "Balance: 12.50
			// $", and a failure as "Balance: --- $".
			tvBalance.setText("Balance: "+balance+" $");
		}
	}
}
