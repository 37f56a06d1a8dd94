/*
 * Lets the user look up the per-minute call cost for a phone number. onCreateView wires the
 * screen: a typed or contact-picked number goes through formatNumber, and the get-rate button
 * starts CheckRatesTask. That task shows the shared spinner dialog, runs getRate on a background
 * thread and writes the resulting sentence into tvRes. getRate posts the number with a timestamp
 * and digest, then builds the sentence from the JSON reply through getRoundedDoubleValue and
 * getMins. Contact picking is launched from the activity with request code 1144, and the pick
 * comes back through onActivityResult.
 */
package com.normetix.ui.syvavex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syvavex.voip.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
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

public class CheckRatesFragment extends SherlockFragment implements Configs {
EditText etNumber;
private TextView tvRes;
private TextView viewAllRates;
private ProgressDialog pd;

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.insta_rates_fragment, container, false);
    Button btnBack = (Button) v.findViewById(R.id.btnBackRates);
    Button btnvAll=(Button)v.findViewById(R.id.Button01);
     etNumber = (EditText) v.findViewById(R.id.etPhoneNo);
     tvRes = (TextView)v.findViewById(R.id.tvResult);
     viewAllRates=(TextView) v.findViewById(R.id.textView2);
     viewAllRates.setTextColor(Color.GREEN);
     viewAllRates.setPaintFlags(viewAllRates.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
     viewAllRates.setVisibility(View.GONE);
     // A screen-view hit is sent every time the view is created, so returning from the back stack
     // counts again.
     Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.global_tracker);
     t.setScreenName("Check rates Screen");
     t.send(new HitBuilders.AppViewBuilder().build());

     btnvAll.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ViewRatesWebViewFragment frag = new ViewRatesWebViewFragment();
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
	    	// Putting the transaction on the back stack before replacing lets popBackStack, or the
	    	// back key, bring this screen back.
	    	transaction.addToBackStack(null);
	    	transaction.replace(R.id.instaFragContainer, frag).commit();
		}
	});
     etNumber.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Clearing and then requesting focus before forcing the soft keyboard means a tap
			// always opens the keyboard, even when the field already had focus.
			v.clearFocus();     
            v.requestFocus();                
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
		}
	});
    btnBack.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			getFragmentManager().popBackStack();
		}
	});

    
    // One dialog per view is shared by every CheckRatesTask started from this view; the task still
    // checks it for null.
    pd= new ProgressDialog(getActivity());
    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    ImageView ivContacts = (ImageView) v.findViewById( R.id.imageView1);
  pd.setMessage("Loading...");
  
  pd.setCancelable(true);
    Button btnExecute = (Button) v.findViewById(R.id.btnGetRate);
    btnExecute.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only an empty field is rejected; text of spaces alone is still sent, and
			// formatNumber empties it inside getRate.
			if(etNumber.getText().toString().length() > 0){

		    	// A new task is needed per click because an AsyncTask instance can be executed
		    	// only once.
		    	CheckRatesTask worker = new CheckRatesTask();
		        worker.execute(etNumber.getText().toString());
	    	
	    }
		}
	});
    ivContacts.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			getContact();
		}
	});
    return v;
}


public void getContact(){
Intent pickContactIntent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
pickContactIntent.setType(Phone.CONTENT_TYPE); // Show user only contacts w/ phone numbers
// The activity, not this fragment, receives the result; InstaTabFragment.onActivityResult hands
// code 1144 down to its child fragments.
getActivity().startActivityForResult(pickContactIntent, 1144);
}

@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Results with no data, such as a cancelled pick, are ignored; resultCode is not checked.
        if (data!=null && requestCode == 1144) {
        try{
            Uri uri = data.getData();
 
            // A null cursor, an empty result, a missing NUMBER column or a null number all throw
            // here and end in the toast below instead of a crash.
            Cursor cursor = getActivity().getContentResolver().query(uri,null,null,null,null);
            cursor.moveToFirst();
 
            int phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
 
            String phoneNo = cursor.getString(phoneIndex);
            cursor.close();
            // A leading 00 international prefix is dropped first, so "0044 1234" becomes "44 1234"
            // and formatNumber then gives "441234".
            if(phoneNo.startsWith("00")){
            	phoneNo=phoneNo.replaceFirst("00", "");
            }
            etNumber.setText(formatNumber(phoneNo));
        }catch (Exception e) {
            Toast.makeText(getActivity(), "No phone number found for this contact", Toast.LENGTH_SHORT).show();
        }
    }
    }

/**
 * Strips brackets, dashes, spaces and plus signs, then leading zeros; the (?!$) lookahead keeps
 * one zero when the text is all zeros, so "+44 (20) 7946-000" gives "44207946000" and "000" gives
 * "0".
 */
public String formatNumber(String number){
	return number.trim().replace(")", "").replace("(", "").replaceAll("-", "").replaceAll(" ", "").trim().replaceAll("\\+", "").replaceFirst("^0+(?!$)", "");
	
}
class CheckRatesTask extends AsyncTask<String, Void, String> {
    Context context;
    private String url;

    public CheckRatesTask() {
    }

    @Override
    protected void onPreExecute() {
    	if(pd!=null){
    		pd.show();
    	}
        
    }

    @Override
    protected String doInBackground(String... params) {
        // getRate catches everything, so this always hands back either a sentence or a fixed
        // message for onPostExecute to show.
        return getRate(params[0]);
    }

    @Override
    protected void onPostExecute(String res) {
    	if(pd!=null){
    		pd.dismiss();
    	}
    	 tvRes.setText(res);
      
    }
    
}
/**
 * Returns "Error" if anything in the request or parsing throws, a fixed unsupported-destination
 * text if the reply has no brace, and otherwise the filled-in cost sentence.
 */
private String getRate(String num){
    String s = "Error";
    try{
    	MySSLHttpClient client = new MySSLHttpClient(getActivity());
    
    	HttpPost httppost = new HttpPost("https://sip.voicecall.example/servlets/ASTPPAdmin/GetRatesForNumber");
        // The same timeStamp value is sent as t and the formatted number as mob, so the digest
        // input can be rebuilt from the sent fields.
        long timeStamp=System.currentTimeMillis();
        // Request signature: HMAC-SHA1 over timestamp followed by the formatted number
    	String generatedHash=StringCodec.hmacSha1Digest((timeStamp+formatNumber(num)),"HMAC_SECRET_PLACEHOLDER");
    	List<NameValuePair> formparams = new ArrayList<NameValuePair>();
    	formparams.add(new BasicNameValuePair("mob", formatNumber(num)));
    	formparams.add(new BasicNameValuePair("t", timeStamp+""));
    	formparams.add(new BasicNameValuePair("h", generatedHash));

    	
    	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, HTTP.UTF_8);
    	httppost.setEntity(entity);

    	HttpResponse resp = client.execute(httppost);
    	
    	String result= EntityUtils.toString(resp.getEntity());
    	if(!result.contains("{")){
    		s="Destination Not Suported";
    	}else{
    		JSONObject mainObject = new JSONObject(result);
    		// #3# is the number as typed, not formatted. With Cost "0.0125", #2# becomes "1.25¢"
    		// and #4# becomes "80". A missing Location or Cost, or a null from either helper (for
    		// example Cost "0"), throws here and the result stays "Error".
    		s="Call to #3# (#1#) will cost you just #2#/min. In 1 USD you can talk for #4# minutes !".replace("#1#",mainObject.getString("Location")).replace("#2#",getRoundedDoubleValue(mainObject.getString("Cost"))).replace("#3#",num).replace("#4#",getMins(mainObject.getString("Cost")));
    	}
    }
    catch (Exception e){
    	
    }
   
    return s;
}
/**
 * Converts a dollar cost to cents rounded half-up to four places, e.g. "0.0125" gives 1.25 and
 * then "1.25¢"; returns null if the value does not parse.
 */
private String getRoundedDoubleValue(String value){
	String s=null;
    try{ 
    	String cent= Html.fromHtml("&cent;").toString();
    	Double debit = Double.parseDouble(value);
    	BigDecimal bd = new BigDecimal(debit*100);
        bd = bd.setScale(4, RoundingMode.HALF_UP);
        s=(bd.doubleValue()) + cent;
    	
    }catch (Exception ex) {
	}
    return s;
}
/**
 * Minutes for one dollar are 1/cost rounded half-up to a whole number, e.g. "0.0125" gives "80".
 * Cost 0 yields Infinity, which BigDecimal rejects, so the method returns null.
 */
private String getMins(String value){
	String s=null;
    try{ 
    	Double debit = Double.parseDouble(value);
    	BigDecimal bd = new BigDecimal(1/debit);
        bd = bd.setScale(0, RoundingMode.HALF_UP);
        s=(bd.intValue()) + "";
    	
    }catch (Exception ex) {
	}
    return s;
}
}
