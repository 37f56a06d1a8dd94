/*
 * Picks one of two screens from the stored "instausername" preference and, for a saved account,
 * checks its login in the background. With a username it shows a spinner and runs
 * CheckCredentials, which reads the username, password and prefs fields set in onCreateView, so
 * the task needs onCreateView to have run first. Its three-state result either embeds
 * CallbackFragment in instaFragContainer or fills that container with an error message and a
 * button to account editing. Without a username it shows buttons to log in or register.
 * Contact-picker results are forwarded to child fragments.
 */
package com.normetix.ui.syvavex;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.normetix.ui.account.AccountsEditList;
import com.normetix.utils.PreferencesWrapper;
import com.syvavex.voip.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class InstaTabFragmentCallback extends SherlockFragment{
	
	PreferencesWrapper prefs;
	private String username,password;
	/**
	 * Created only on the saved-account branch. onPreExecute shows it without a check, but
	 * onPostExecute checks it for null before dismissing.
	 */
	private ProgressDialog pd;
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		prefs=new PreferencesWrapper(getActivity());
		username=prefs.getPreferenceStringValue("instausername");
		password=prefs.getPreferenceStringValue("instapassword");
		View v;
		if(username!=null && username.length()>0){
			pd=new ProgressDialog(getActivity());
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("Logging in...");
			pd.setCancelable(true);
			v= inflater.inflate(R.layout.insta_custom_tab, container, false);
			CheckCredentials task=new CheckCredentials();
			// Up to API 11, execute is used. Later versions use the thread pool so the check does
			// not queue behind other AsyncTasks on the default serial executor.
			if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.HONEYCOMB_MR1){
				task.execute("");
			}else{
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
			}
		}
		else{
			v= inflater.inflate(R.layout.insta_new_user_tab, container, false);
			Button btnLoginHere=(Button)v.findViewById(R.id.btnLoginHere);
			Button btnNewUser=(Button)v.findViewById(R.id.btnNewUser);
			btnLoginHere.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(),AccountsEditList.class));
				}});
			btnNewUser.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),RegisterUserActivity.class);
					startActivity(intent);
				}});
		}
		return v;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results with this request code go on to the child fragments, such as the
		// CallbackFragment added after a successful check; other codes stop at this fragment.
		if (requestCode == CallbackFragment.CONTACT_PICKER_RESULT) {
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
	}
	
	/**
	 * Returns true when the server answers "valid", false for any other answer, and null when the
	 * request or reading the reply throws.
	 */
	class CheckCredentials extends AsyncTask<String,Void,Boolean>{
		Context context;
		public CheckCredentials	() {
		}
		@Override
		protected void onPreExecute() {
			pd.show();
		}
		@Override
		protected Boolean doInBackground(String... params) {
			return checkCredentials();
		}
		private Boolean checkCredentials(){
			Boolean raw_result=false;
			Calendar calendar=Calendar.getInstance();
			// A successful check is cached per credentials and day
			String loginhash=username+"_"+password+"_"+calendar.get(Calendar.DAY_OF_YEAR)+"_"+calendar.get(Calendar.YEAR);
			// Only a cached true skips the network; a cached false still sends a new request. The
			// key ends with the day of year and the year, so a new key is used and the server is
			// asked again once the day changes.
			if(prefs.getPreferenceBooleanValue(loginhash)!=null && prefs.getPreferenceBooleanValue(loginhash)==true){
				raw_result=true;
			}
			else{
				try{
					// An empty username is sent as "0" so the signed string is never only the
					// timestamp.
					if(username==null || username.length()==0){
						username="0";
					}
					MySSLHttpClient client = new MySSLHttpClient(getActivity());
					HttpPost httppost = new HttpPost("https://sip.provider.example/servlets/ASTPPAdmin/CheckCredentials");
					long timeStamp = System.currentTimeMillis();
					// The h field is an HMAC-SHA1 over the millisecond timestamp followed by the
					// username, so t and h must come from the same timeStamp value.
					String generatedHash= StringCodec.hmacSha1Digest(timeStamp+username,"HMAC_SECRET_PLACEHOLDER");
					List<NameValuePair> formparams = new ArrayList<NameValuePair>();
					formparams.add(new BasicNameValuePair("user", username));
					formparams.add(new BasicNameValuePair("pass", password));
					formparams.add(new BasicNameValuePair("t", timeStamp+""));
					formparams.add(new BasicNameValuePair("h", generatedHash));
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, HTTP.UTF_8);
					httppost.setEntity(entity);
					HttpResponse resp = client.execute(httppost);
					String result= EntityUtils.toString(resp.getEntity());
					// The pattern "\\n" removes the two characters backslash and n, not real line
					// breaks; trim then strips real whitespace. Only an exact "valid" counts as
					// success.
					result=result.replace("\\n", "").trim();
					if(result.equals("valid")){
						prefs.setPreferenceBooleanValue(loginhash,true);
						raw_result=true;
					}else{
						prefs.setPreferenceBooleanValue(loginhash,false);
						raw_result=false;
					}
				}catch(Exception e){
					// No cache entry is written on an exception, so the next run tries the network
					// again, and the UI shows the network error text rather than the login error.
					raw_result=null;
				}
			}
			return raw_result;
		}
		@Override
		protected void onPostExecute(Boolean isValid) {
			if(pd!=null){
				pd.dismiss();
			}
			// Any exception here, such as getView() returning null once the view is gone, is only
			// printed, so a late result does not crash the app.
			try{
				if(isValid!=null && isValid){
					CallbackFragment frag = new CallbackFragment();
					// The child fragment manager puts CallbackFragment inside this fragment's own
					// layout, without a back stack entry.
					getChildFragmentManager().beginTransaction().replace(R.id.instaFragContainer, frag).commit();
				}
				else{
					// Everything in the container is cleared before the message and the button are
					// added.
					RelativeLayout layout=(RelativeLayout)getView().findViewById(R.id.instaFragContainer);
					layout.removeAllViews();
					TextView tv=new TextView(getActivity());
					// A null result means the check could not finish, so it shows neterr; false
					// shows loginerr.
					tv.setText(isValid==null ? R.string.neterr : R.string.loginerr);
					Button loginBtn = new Button(getActivity());
					loginBtn.setText("Review / Change account details");
					loginBtn.setTextColor(Color.WHITE);
					loginBtn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent=new Intent(getActivity(),AccountsEditList.class);
							startActivity(intent);
						}
					});
					RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					// Both rules centre the message in the container, while the button is pinned
					// full width to the bottom.
					params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
					params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
					int padding=getResources().getDimensionPixelOffset(R.dimen.insta_talk_padding);
					tv.setPadding(padding, 0, padding, 0);
					layout.addView(tv,params);
					RelativeLayout.LayoutParams p=new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
					p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					layout.addView(loginBtn,p);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
