/*
 * Chooses what the account tab shows from stored credentials. With a saved username, onCreateView
 * shows a loading layout and runs CheckCredentials, which trusts a same-day cached success or else
 * posts the credentials with a timestamp and digest. On success it swaps a menu fragment into
 * instaFragContainer and starts SendPushTokenToBackend; otherwise it fills that container with an
 * error message and an account-settings button. Without a username it offers login and
 * registration screens instead. Contact-pick results (code 1144) are relayed to its child
 * fragments.
 */
package com.normetix.ui.syvavex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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

public class InstaTabFragment extends SherlockFragment{
private String username, password;
/**
 * Shared by onCreateView, which reads the credentials, and checkCredentials, which reads and
 * writes the daily cache flag.
 */
PreferencesWrapper prefs;
/**
 * Created only in the logged-in branch; CheckCredentials.onPreExecute shows it without a null
 * check, so the task must only be started after this setup.
 */
private ProgressDialog pd;
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
	View v =null;
	prefs=new PreferencesWrapper(getActivity());
	 username=prefs.getPreferenceStringValue("instausername");
	 password=prefs.getPreferenceStringValue("instapassword");
	 if(username!=null && (username.length()>0)){
		 
		 pd= new ProgressDialog(getActivity());
		    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		  pd.setMessage("Logging in...");
		  pd.setCancelable(true);
		  
		  
		 v = inflater.inflate(R.layout.insta_custom_tab, container, false);
		 CheckCredentials task=new CheckCredentials();
		 task.execute("");
		
	 }else{
		 v = inflater.inflate(R.layout.insta_new_user_tab, container, false);
	     Button btnLoginHere = (Button) v.findViewById(R.id.btnLoginHere);
	     Button btnNewUser = (Button) v.findViewById(R.id.btnNewUser);
	     
	     btnLoginHere.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 startActivity(new Intent(getActivity(), AccountsEditList.class));
			}
		});
	     btnNewUser.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 Intent intent = new Intent(getActivity(), RegisterUserActivity.class);
					 startActivity(intent);

				}
			});
	 }
    
    return v;
}
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == 1144) {
        // Forward the contact pick result to the child fragments
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments){
        	// Each non-null child gets the result and filters by request code itself; other codes
        	// only reach super.
        	if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
        	
        }
        return;
    }
}


class CheckCredentials extends AsyncTask<String, Void, Boolean> {
    Context context;

    public CheckCredentials() {
    }

    @Override
    protected void onPreExecute() {
    	pd.show();
        
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return checkCredentials();
    }

    /**
     * Returns true for valid credentials, false when the server rejects them, and null when the
     * request fails, which onPostExecute treats as a network error.
     */
    private Boolean checkCredentials() {
    	Boolean res=false;
        Calendar calendar = Calendar.getInstance();
        // A successful check is remembered for the current day
        String loginhash=username+"_"+password+"_"+calendar.get(Calendar.DAY_OF_YEAR)+"_"+calendar.get(Calendar.YEAR);
        // The key changes with the credentials and the calendar day: user "u" with password "p" on
        // day 45 gives "u_p_45_" followed by the year. A stored true therefore skips the network
        // only until midnight, and a missing value (null) is checked before unboxing.
        if(prefs.getPreferenceBooleanValue(loginhash)!=null && prefs.getPreferenceBooleanValue(loginhash)){
        	return true;
        }
       
        // onCreateView starts this task only with a non-empty username, so this fallback covers
        // other callers and keeps the digest input non-null.
        if(username==null || username.length()==0){
        	username="0";
        }
        try{
        	MySSLHttpClient client = new MySSLHttpClient(getActivity()); 	   
        	HttpPost httppost = new HttpPost(Configs.SERVER_URL_HTTPS+"CheckCredentials");
            long timeStamp=System.currentTimeMillis();
        	// Only the timestamp and username feed the digest; the password is sent as a plain
        	// form field beside it.
        	String generatedHash=StringCodec.hmacSha1Digest((timeStamp+username),"HMAC_SECRET_PLACEHOLDER");
        	List<NameValuePair> formparams = new ArrayList<NameValuePair>();
        	formparams.add(new BasicNameValuePair("user", username));
        	formparams.add(new BasicNameValuePair("pass", password));
        	formparams.add(new BasicNameValuePair("t", timeStamp+""));
        	formparams.add(new BasicNameValuePair("h", generatedHash));

        	
        	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, HTTP.UTF_8);
        	httppost.setEntity(entity);

        	HttpResponse resp = client.execute(httppost);
        	// Removes the two-character text \n, then trim drops real surrounding whitespace and
        	// newlines; only a body of exactly "valid" counts as success.
        	res =(EntityUtils.toString(resp.getEntity()).replace("\\n", "").trim().equals("valid"));
        	if(res){
        		prefs.setPreferenceBooleanValue(loginhash, true);
        		try {
        			// The token upload is fire-and-forget; a failure to start it is logged and
        			// does not change the login result.
        			new SendPushTokenToBackend(getActivity()).execute("");
				} catch (Exception e) {
					e.printStackTrace();
				}
        		
        		
        		
        	}else{
        		// A cached false never short-circuits, because only a stored true returns early,
        		// so the next check asks the server again.
        		prefs.setPreferenceBooleanValue(loginhash, false);
        	}
          
        }
        catch (Exception e){
        	res=null;
        }
       return res;
    }

    @Override
    protected void onPostExecute(Boolean isValid) {
    	if(pd!=null){
    		pd.dismiss();
    	}
    	try {

             
            
            if(isValid!=null && isValid){
            	  
              	SyvaVexMenuFragmentNew frag = new SyvaVexMenuFragmentNew();
          		getChildFragmentManager().beginTransaction().replace(R.id.instaFragContainer, frag).commit();
            }else{
            	// Both failure kinds replace whatever the container held with a centred message
            	// and a bottom-aligned button.
            	RelativeLayout layout=(RelativeLayout) getView().findViewById(R.id.instaFragContainer);
            	layout.removeAllViews();
            	
            	TextView tv = new TextView(getActivity());
            	// A null result means the request failed and shows the network-error string; false
            	// shows the login-error string.
            	tv.setText(isValid==null ? R.string.neterr : R.string.loginerr);
            	Button loginBtn = new Button(getActivity());
            	loginBtn.setText("Review / Change account details");
            	loginBtn.setTextColor(Color.WHITE);
            	 loginBtn.setOnClickListener(new OnClickListener() {
        			
        			@Override
        			public void onClick(View v) {
        				 startActivity(new Intent(getActivity(), AccountsEditList.class));
        			}
        		});
            	LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            	params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
            	params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
            	int padding = getResources().getDimensionPixelOffset(R.dimen.insta_talk_padding);
            	tv.setPadding(padding, 0, padding, 0);
            	layout.addView(tv, params);
            	
            	LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            	p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            	layout.addView(loginBtn, p);
            
            }
        } catch (Exception e) {
            // Catches failures such as getView() returning null when the fragment was detached
            // before the task finished.
            e.printStackTrace();
        }
    }

    
}
/**
 * Uploads the stored push registration id for the saved user. It is cancelled before running when
 * no id is stored, and reports true whenever the request completes without an exception.
 */
class SendPushTokenToBackend extends AsyncTask<String, Void, Boolean> {
    public static final String PROPERTY_REG_ID = "registration_id";

    private String registrationId="";
    Context context;
    public SendPushTokenToBackend(Context context) {
		super();
		this.context = context;
		registrationId="";
	}

    @Override
    protected void onPreExecute() {
    	
    	SharedPreferences prefs = context.getSharedPreferences(
                "syvavex", Context.MODE_PRIVATE);
        // Read in onPreExecute on the UI thread so doInBackground sees the id or the cancelled
        // state.
        registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            cancel(true);
        }
        
    }

    @Override
    protected Boolean doInBackground(String... params) {
    	// cancel(true) in onPreExecute comes before doInBackground, so an empty id ends here with
    	// false and nothing is sent.
    	if(!isCancelled()){
    		return sendRegistrationIdToBackend(registrationId,context);
    	}else{
    		return false;
    	}
        
    }
    
    
  private Boolean sendRegistrationIdToBackend(String regid,Context ctx){
	    
	    try{
	    	MySSLHttpClient client = new MySSLHttpClient(ctx);
	    	HttpPost httppost = new HttpPost(Configs.SERVER_URL_HTTPS+"AddPushToken");
	        long timeStamp=System.currentTimeMillis();
	    	// The digest covers the timestamp and token only; the username and deviceType are sent
	    	// outside it.
	    	String generatedHash=StringCodec.hmacSha1Digest((timeStamp+regid),"HMAC_SECRET_PLACEHOLDER");
	    	List<NameValuePair> formparams = new ArrayList<NameValuePair>();
	    	formparams.add(new BasicNameValuePair("user", new PreferencesWrapper(ctx).getPreferenceStringValue("instausername")));
	    	formparams.add(new BasicNameValuePair("token", regid));
	    	formparams.add(new BasicNameValuePair("deviceType", "0"));
	    	formparams.add(new BasicNameValuePair("h", generatedHash));
	    	formparams.add(new BasicNameValuePair("t", timeStamp+""));

	    	
	    	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, HTTP.UTF_8);
	    	httppost.setEntity(entity);

	    	HttpResponse resp = client.execute(httppost);
	    	String result= EntityUtils.toString(resp.getEntity());
	    	// The reply body is only printed; its content never affects the returned true.
	    	System.out.println(result);
	    }catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	    return true;
}
  
}
}
