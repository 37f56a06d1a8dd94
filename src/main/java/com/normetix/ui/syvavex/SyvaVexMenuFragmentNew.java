/*
 * Builds a main menu of eight image tiles in a grid, logs a screen view to Google Analytics and
 * starts two background requests. The balance task sends a signed form POST and shows the returned
 * amount rounded to three decimals in tvBalance. The alert task GETs a JSON array of messages and
 * shows the ones not yet dismissed in a WebView dialog, recording dismissals in the "alertmsg"
 * SharedPreferences. Tapping a tile either swaps a fragment into instaFragContainer with a
 * back-stack entry or starts another activity, chosen by the tile's drawable id.
 */
package com.normetix.ui.syvavex;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.normetix.utils.PreferencesWrapper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.syvavex.voip.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SyvaVexMenuFragmentNew extends SherlockFragment  {
	

	private GridView gridView;
	/**
	 * Written by FetchBalanceTask on the UI thread, once as a placeholder before the request and
	 * again when the result arrives.
	 */
	TextView tvBalance;
	Button btnRates;
	Button btnCallLogs;
	Button btnAddFunds;
	Button btnGiveFeedback;
	Button btnShowCallerIds;
	Button btnSettings;
	/**
	 * tvBalance must be assigned before FetchBalanceTask.execute, because execute runs
	 * onPreExecute on this thread right away and that writes to tvBalance. Both results arrive
	 * later, on the UI thread.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		 View v = inflater.inflate(R.layout.insta_main_menu_fragment_new2, container, false);
		 gridView = (GridView) v.findViewById(R.id.gridView);
		 tvBalance = (TextView) v.findViewById(R.id.btnShowBalance);
		 Tracker t = GoogleAnalytics.getInstance( getActivity()).newTracker(R.xml.global_tracker);
	     t.setScreenName("Main Menu Screen");
	     t.send(new HitBuilders.AppViewBuilder().build());
		 // The "" argument is ignored; doInBackground calls getBalance without reading params.
		 new FetchBalanceTask().execute("");
		 new FetchAlert().execute("");
		 GridViewAdapter customGridAdapter = new GridViewAdapter(getActivity().getApplicationContext(), generateMenuItems());
	     gridView.setAdapter(customGridAdapter);
	     return v;
	}
	
	
	/**
	 * List order sets each tile's grid position. resID is both the icon and the key that the click
	 * switch dispatches on, so no two tiles may share a drawable.
	 */
	private ArrayList<ImageItem> generateMenuItems(){
		ArrayList<ImageItem> data = new ArrayList<ImageItem>();
		ImageItem item = new ImageItem();
		   item.title = "View Rates";
		   item.resID = R.drawable.insta_check_rates;
		   data.add(item);
		ImageItem item1= new ImageItem();
		item1.title = "View Billed Calls";
		item1.resID = R.drawable.insta_billed_calls;
		   data.add(item1);
		ImageItem item2 = new ImageItem();
		  item2.title = "Manage Your Caller ID";
		  item2.resID = R.drawable.insta_caller_id;
		  data.add(item2);
		ImageItem item3 = new ImageItem();
		   item3.title = "Purchase Credits";
		   item3.resID = R.drawable.insta_purchase_credits;
		   data.add(item3);
		ImageItem item4 = new ImageItem();
		    item4.title = "Orders";
		    item4.resID = R.drawable.insta_orders;
		    data.add(item4);
		ImageItem item5 = new ImageItem();
		     item5.title = "Contact Support";
		     item5.resID= R.drawable.insta_contact_support;
		     data.add(item5);
		ImageItem item6 = new ImageItem();
		     item6.title = "Settings";
		     item6.resID = R.drawable.insta_settings;
		     data.add(item6);
		ImageItem item7 = new ImageItem();
		     item7.title = "Rate Us";
		     item7.resID = R.drawable.insta_rate_us;
		     data.add(item7);
		     
		return data;
		
		
		
	}
	
	
	class ImageItem{
		String title;
		int resID;
	}
	
	
	/**
	 * The same list is passed to ArrayAdapter, which supplies the count, and kept in data for the
	 * lookups in getView and onClick.
	 */
	class GridViewAdapter extends ArrayAdapter<ImageItem>{
	    private Context context;
	    private int layoutResourceId = R.layout.syvavex_menu_item;
	    private ArrayList<ImageItem> data = new ArrayList<ImageItem>();
	    public GridViewAdapter(Context context,  ArrayList<ImageItem> data) {
	        super(context, R.layout.syvavex_menu_item, data);
	        this.context = context;
	       this.data = data;
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        View row = convertView;
	        ViewHolder holder = null;
	        // Inflates and looks up the child views only for a fresh row and stores them in a
	        // ViewHolder tag. A recycled convertView reuses that holder, so findViewById is not
	        // repeated on every bind.
	        if(row == null){
	            LayoutInflater inflater = getActivity().getLayoutInflater();
	            row = inflater.inflate(layoutResourceId, parent, false);
	            holder = new ViewHolder();
	            holder.tvTile = (TextView) row.findViewById(R.id.textView1);
	            holder.image = (ImageView) row.findViewById(R.id.image);
	            row.setTag(holder);
	        }else{
	            holder = (ViewHolder)row.getTag();
	        }

	        // each tile opens its screen, selected by the tile's drawable
	        row.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// getFragmentManager() can return null when the fragment is not attached, and
					// the tap is then ignored. For the rate and settings tiles the transaction is
					// begun but never committed, so nothing is swapped.
					FragmentManager fm = getFragmentManager();
					if (fm != null) {
						FragmentTransaction ft = fm.beginTransaction();
				
						// A drawable without a case falls through silently, so a new tile needs a
						// matching case here.
						switch (data.get(position).resID) {
						
							case R.drawable.insta_check_rates:{
								// Adding to the back stack before replace/commit lets Back return
								// to this menu instead of leaving the container.
								ft.addToBackStack(null);
								ft.replace(R.id.instaFragContainer,
										new CheckRatesFragment()).commit();
								break;
							}
							case R.drawable.insta_billed_calls:{
								ft.addToBackStack(null);
								ft.replace(R.id.instaFragContainer,
										new ViewLogsFragment()).commit();
								break;
							}
							case R.drawable.insta_caller_id:{
								ft.addToBackStack(null);
								ft.replace(R.id.instaFragContainer,
										new ViewCallerIDFragment()).commit();
								break;
							}
							case R.drawable.insta_purchase_credits:{
								ft.addToBackStack(null);
								ft.replace(R.id.instaFragContainer,
										new AddFundsWebViewFragment()).commit();
								break;
							}
							case R.drawable.insta_orders:{
								ft.addToBackStack(null);
								ft.replace(R.id.instaFragContainer,
										new ViewOrdersFragment()).commit();
								break;
							}
							case R.drawable.insta_contact_support:{
								ft.addToBackStack(null);
								ft.replace(R.id.instaFragContainer,
										new SupportTicketWebViewFragment()).commit();
								break;
							}
							case R.drawable.insta_rate_us:{
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id=com.example.voip"));
								startActivity(intent);
								
								break;
							}
							case R.drawable.insta_settings:{
								// Request code 1 tags the result that comes back through
								// onActivityResult for the preferences activity.
								final int CHANGE_PREFS = 1;
								Intent prefsIntent = new Intent(
										"com.normetix.ui.action.PREFS_GLOBAL");
								startActivityForResult(prefsIntent, CHANGE_PREFS);
								break;
							}
							
						}
					}
					
				}
			});

	        ImageItem itm = data.get(position);
	        holder.tvTile.setText(itm.title);
	        holder.image.setImageResource(itm.resID);
	        return row;
	    }

	    class ViewHolder{
	        TextView tvTile;
	        ImageView image;
	    }
	}
	 /**
	  * Parses the text, rounds it to 3 decimals with HALF_DOWN and prints it without exponent. For
	  * example "12.3456" gives "12.346" and "7" gives "7.000". Unparsable input such as "abc" or
	  * null is caught and yields "0.000".
	  */
	 private String getRoundedDoubleValue(String value) {
		    String s= "0.000";
			try {
			
			
			Double debit = Double.parseDouble(value);
			BigDecimal bd = new BigDecimal(debit.doubleValue());
			bd = bd.setScale(3,  RoundingMode.HALF_DOWN);
			 s = bd.toPlainString();
			
			
			} catch (Exception e) {

			}
		return s;
		}
	 /**
	  * Blocking network call, run only from FetchBalanceTask.doInBackground. It returns the
	  * server's "balance" string, or null when the body has no "{" or on any exception, including
	  * a missing key, since getString throws.
	  */
	 private String getBalance(){
		 String s = null;
		 try {
				
				final PreferencesWrapper prefWrapper = new PreferencesWrapper(getActivity().getApplicationContext());
				
				String username = prefWrapper.getPreferenceStringValue("instausername");
				// A missing or empty stored username is sent as "0", so the request is still
				// signed and posted.
				if (username == null || username.length() == 0) {
					username = "0";
				}
				
				MySSLHttpClient client = new MySSLHttpClient(getActivity());
				HttpPost httppost = new HttpPost("https://sip.voip-provider.example/servlets/ASTPPAdmin/FetchBalance");
				// The same millisecond value goes into both the hash and the "t" field, so the two
				// always match.
				long timeStamp = System.currentTimeMillis();
				// request is signed with an HMAC over timestamp and username
				String generatedHash = StringCodec.hmacSha1Digest(
						timeStamp + username, "YOUR_HMAC_KEY");
				ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
				formparams.add(new BasicNameValuePair("user", username));
				formparams.add(new BasicNameValuePair("t", timeStamp + ""));
				formparams.add(new BasicNameValuePair("h", generatedHash));
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams,
						"UTF-8");
				httppost.setEntity(entity);
				HttpResponse resp = client.execute(httppost);
				String result = EntityUtils.toString(resp.getEntity());
				// Rejects bodies with no "{" before parsing, so a plain-text or HTML reply returns
				// null without a JSONException.
				if(!result.contains("{"))
					return s;
				JSONObject ack = new JSONObject(result);
				s = ack.getString("balance");
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		 return s;
	 }
	class FetchBalanceTask extends AsyncTask<String, Void, String> {
		Context context;

		public FetchBalanceTask() {

		}

		/**
		 * Shows a dash placeholder while the request is in flight.
		 */
		protected void onPreExecute() {
			tvBalance.setText("Balance:  ---  $");
		}

		protected String doInBackground(String... params) {
			
			return getBalance();
		}

		/**
		 * A null result leaves the placeholder in place. A non-numeric balance string shows as
		 * "0.000" through getRoundedDoubleValue.
		 */
		protected void onPostExecute(String balance) {
			if (balance != null)
				tvBalance.setText("Balance: " + getRoundedDoubleValue(balance)
						+ " $");

		}

	}
	
	/**
	 * Gson fills id and data by field name from each element of the alert array. id forms the
	 * preference key "alertm"+id that marks a message as dismissed.
	 */
	class AlertMsg{
		private int id;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}
		private String data;
	}
	
	class FetchAlert extends AsyncTask<String, Void, AlertMsg[]> {
		Context context;
		SharedPreferences pref = null;

		public FetchAlert() {
			// Needs getActivity() to be non-null when the task is created. The preferences are
			// then ready for onPostExecute and the dialog buttons.
			pref = getActivity().getSharedPreferences("alertmsg", Context.MODE_PRIVATE);
			
		}

		protected void onPreExecute() {
		}

		protected AlertMsg[] doInBackground(String... params) {
			
			return getAlertMessages();
		}

		/**
		 * Joins every message whose preference key is still empty and whose text is non-empty,
		 * each prefixed with a newline. For example, ids 3 "A" and 4 "B" with alertm4 already set
		 * give "\nA".
		 */
		protected void onPostExecute(AlertMsg[] messages) {
			if(messages == null||messages.length==0)
				return;
			String data ="";
			// only messages not yet dismissed with "don't show again"
			for(AlertMsg alertMsg:messages){
				if(pref.getString("alertm"+alertMsg.getId(), "").length()==0&&alertMsg.getData()!=null&&alertMsg.getData().length()!=0){
					data +="\n"+alertMsg.getData();
				}
			}
			// The dialog opens only if some text survived the filter. Any exception from building
			// or showing it is caught, so the menu still loads.
			if (data.length()>0){
				try{
					createDialog(data, messages, pref);
				}catch(Exception e){}
			}
		}
		
		/**
		 * Shows the joined HTML in a WebView inside a Dialog. OK only closes it, while Don't show
		 * again marks every message as dismissed before closing.
		 */
		void createDialog(String webviewData,final AlertMsg[] messages,final SharedPreferences pref){
			
			final Dialog dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.insta_alert_dialog);
			dialog.setTitle("Notice");
			WebView web = (WebView)dialog.findViewById(R.id.webviewAlertDialog);
			web.getSettings().setJavaScriptEnabled(true);
			web.setWebChromeClient(new WebChromeClient());
	        web.setWebViewClient(new WebViewClient() {
                //fit web page to device width
                public void onPageFinished(WebView view, String url) {
	                    super.onPageFinished(view, url);
	                    
	                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		 		        DisplayMetrics dm = new DisplayMetrics();
		 		        // Converts the screen width to density-independent units; for example 1080
		 		        // px at density 3 gives 360.
		 		        wm.getDefaultDisplay().getMetrics(dm);int w = dm.widthPixels;
		                w =(int)(w/dm.density);

	 		
	                    // Sets the body zoom to width / scrollWidth, so a 720-wide page on a 360
	                    // screen is zoomed to 0.5 to fit without horizontal scrolling.
	                    view.loadUrl("javascript:var scale = "+ w +" / document.body.scrollWidth; document.body.style.zoom = scale;");
                    }
            });
	        web.loadData("\n"+webviewData, "text/html", "utf-8");
	        Button btnOk=(Button) dialog.findViewById(R.id.btnok);
	        Button btnDontShowAgain = (Button)dialog.findViewById(R.id.button1);
	        btnOk.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					dialog.dismiss();
				}
	        	
	        });
	        btnDontShowAgain.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Marks every non-empty message in the fetched array, including ones already
					// hidden. onPostExecute treats any non-empty stored value as dismissed.
					// commit() writes synchronously before the dialog closes.
					for(AlertMsg alertMsg:messages){
						if(alertMsg.getData()!=null&&alertMsg.getData().length()!=0){
							pref.edit().putString("alertm"+alertMsg.getId(), "shown").commit();
						}
					}
					dialog.dismiss();
					
				}
	        	
	        });
	      
			dialog.show();
		}

		/**
		 * GETs the alert body and lets Gson map it to AlertMsg[]. A network failure or malformed
		 * JSON is caught and yields null, which onPostExecute treats as nothing to show.
		 */
		private AlertMsg[] getAlertMessages() {
			AlertMsg[] res = null;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet("https://voip-provider.example/alert.html");
                HttpResponse resp = httpclient.execute(httpget);
				String result = EntityUtils.toString(resp.getEntity());
				Gson gson = new Gson(); 
				res = gson.fromJson(result, AlertMsg[].class);

			} catch (Exception e) {
			}
			return res;
		}
	}
	
	
	
}
