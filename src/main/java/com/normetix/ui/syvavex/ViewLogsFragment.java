/*
 * Lists the account's recent calls. onCreateView sets up the back button, analytics, a progress
 * dialog and two date formats, then starts LogsDownloadTask. That task calls getData to fetch call
 * records through a signed POST and parse them with Gson, then hands them to CallLogsAdapter. For
 * each row the adapter looks up the called number in the device contacts with getPersonName,
 * starts a BitmapDownloaderTask when the contact has a photo, and formats duration, start time and
 * charge. The date-format fields are shared between onCreateView and the adapter, and they are set
 * before the task starts.
 */
package com.normetix.ui.syvavex;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.normetix.utils.PreferencesWrapper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.syvavex.voip.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ViewLogsFragment extends SherlockFragment implements Configs{
	private ListView lst;
	private ProgressDialog pd;
	/**
	 * sourceSDF parses server start times and destSDF renders them for display. Both are used only
	 * on the UI thread, inside getView.
	 */
	private SimpleDateFormat sourceSDF,destSDF;
	private TimeZone sourceTZ,destTZ; 
    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View v =inflater.inflate(R.layout.insta_logs_fragment, container, false);
		Button btnBack=(Button)v.findViewById(R.id.btnBackLogs);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();  
			}
		});
		Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.global_tracker);
		t.setScreenName("View logs Screen");
		t.send(new HitBuilders.AppViewBuilder().build());
		
		lst = (ListView)v.findViewById(R.id.listView1);
		pd = new ProgressDialog(getActivity());
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("Loading...");
		pd.setCancelable(true);
		// In this pattern the ".0" is matched literally, so a callstart without that trailing ".0"
		// fails to parse and the row shows an empty time.
		sourceSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0");
		destSDF = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		// Server times are read in this fixed zone and re-rendered in the device zone, so the
		// shown clock time shifts by the difference between the two zones.
		sourceTZ = TimeZone.getTimeZone("Asia/Calcutta");
		// Gets device's default timezone
		Calendar cal = Calendar.getInstance();
		destTZ = cal.getTimeZone();

		sourceSDF.setTimeZone(sourceTZ);
		destSDF.setTimeZone(destTZ);
		LogsDownloadTask worker=new LogsDownloadTask();
		worker.execute("");
		
        return v; 
    }
    /**
     * Gson fills these fields by matching JSON object keys to the field names. The adapter reads
     * the fields directly rather than through the getters.
     */
    public class CallLogPojo{
    	private String callstart,callednum,debit,billseconds,callerip;

		public void setCallstart(String callstart) {
			this.callstart = callstart;
		}

		public String getCallstart() {
			return callstart;
		}

		public void setCallednum(String callednum) {
			this.callednum = callednum;
		}

		public String getCallednum() {
			return callednum;
		}

		public void setDebit(String debit) {
			this.debit=debit;
		}

		public String getDebit() {
			return debit;
		}

		public void setBillseconds(String billseconds) {
			this.billseconds = billseconds;
		}

		public String getBillseconds() {
			return billseconds;
		}

		public void setCallerip(String callerip) {
			this.callerip = callerip;
		}

		public String getCallerip() {
			return callerip;
		}
    	
    }
    /**
     * Runs on the worker thread. Any failure, including a network error, malformed JSON, or Gson
     * returning null for an empty body, is swallowed and leaves the list empty, so the adapter
     * gets zero rows and never a null list.
     */
    private ArrayList<CallLogPojo> getData(){
    	PreferencesWrapper prefs = new PreferencesWrapper(getActivity());
    	ArrayList<CallLogPojo> res = new ArrayList<CallLogPojo>();
		
		String username = prefs.getPreferenceStringValue("instausername");
		if(username == null || username.length()== 0)username = "0";
		
		try{
			MySSLHttpClient client = new MySSLHttpClient(getActivity());
			
			long timeStamp= System.currentTimeMillis();
			// Signed the same way as the caller-ID request: HMAC-SHA1 over the timestamp followed
			// by the username, with the same t sent alongside.
			String generatedHash=  StringCodec.hmacSha1Digest(timeStamp+username, "YOUR_HMAC_SECRET");
			
			HttpPost httppost = new HttpPost("https://sip.voip-provider.example/servlets/ASTPPAdmin/FetchCallLogs");
			ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("user", username));
			formparams.add(new BasicNameValuePair("h", generatedHash));
			formparams.add(new BasicNameValuePair("t", timeStamp+""));
			formparams.add(new BasicNameValuePair("limit", "20"));

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF-8");		        
			httppost.setEntity(entity);
			
			HttpResponse response=client.execute(httppost);			
			String json=EntityUtils.toString(response.getEntity());
			
			Gson gson = new Gson();
			// The body must be a top-level JSON array of objects, because it is parsed straight
			// into a CallLogPojo array.
			CallLogPojo pojos[] = gson.fromJson(json,CallLogPojo[].class);			
			res.addAll(Arrays.asList(pojos));
		}catch(Exception e){
		}
		
		
    	return res;
    }
    class LogsDownloadTask extends AsyncTask<String, Void, ArrayList<CallLogPojo>>{
    	Context context;
    	private String url;
 	   
 	   public LogsDownloadTask(){
    		
 		   
 	   }
 	   
 	   @Override
		protected void onPreExecute() {
 		  // The dialog is cancelable, so the user may dismiss it early. The task keeps running and
 		  // still installs the adapter when it finishes.
 		  if(pd != null) pd.show();
		}
 	   
 	   @Override
 	   protected ArrayList<CallLogPojo> doInBackground(String... params) {
 		    
 		    return getData();
 	   }

 	   @Override
 	   protected void onPostExecute(ArrayList<CallLogPojo> pojos) {
 		   if(pd != null) pd.dismiss();
 		  // pojos cannot be null, since getData always returns its list, so the adapter's array
 		  // copy is safe even when the fetch failed.
 		  CallLogsAdapter adp=new CallLogsAdapter(pojos);
			lst.setAdapter(adp);
 	   }
    }
    /**
     * Returns a three-element array of display name, contact ID and photo ID. Any column that is
     * null or missing comes back as "". Only the first matching contact is read, and on an
     * exception the same defaults are logged and returned.
     */
    private String[] getPersonName(Context context, String phonenumber) {

		
		String name= "";
		String ID="";
		String photo_id = "";
		try{
			// Dashes are removed before lookup, so "555-1234" is searched as "5551234".
			String number=phonenumber.replace("-", "");
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
			
			 Cursor cursor = context.getContentResolver()
					            .query(uri, new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID,PhoneLookup.PHOTO_ID}, null, null, null);
				if (cursor.moveToFirst()) {
	
					if (checkForNull(cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME)))) {
						name = "";
					} else {
						name = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
						}
					if (checkForNull(cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup._ID)))) {
						ID = "";
					} else {
						ID = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup._ID));
						}
					if (checkForNull(cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.PHOTO_ID)))) {
						photo_id = "";
					} else {
						photo_id = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.PHOTO_ID));
						}
					cursor.moveToNext();
				}
	
				cursor.close();

		} catch (Exception e) {
			Log.e("getName", e.toString());
			return new String[] { name, ID, photo_id};
		}

		return new String[] { name, ID, photo_id};
	}
	private boolean checkForNull(String value) {
		if (value == null) {
			return true;
		} else
			return false;
	}

	/*
	 * Loads a contact's photo into an ImageView
	 */
	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		
		private String url;
		/**
		 * A weak reference, so a pending photo load does not keep a row's ImageView alive after
		 * the list is gone.
		 */
		private final WeakReference<ImageView> imageViewReference;
		Context context;
		public BitmapDownloaderTask(Context context, ImageView imageView) {
			
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.context = context;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// params[0] is the contact ID as a decimal string. The adapter passes the contact ID
			// first and the photo ID second, and only the first is used here.
			this.url = params[0];
			Uri conUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
					Long.parseLong(url));
			InputStream photoInputStream = Contacts
					.openContactPhotoInputStream(
							context.getContentResolver(), conUri);
			return photoInputStream == null ? null
					: getPhoto(photoInputStream);
		}

		private Bitmap getPhoto(InputStream photoInputStream) {
			Bitmap bitmap = BitmapFactory.decodeStream(photoInputStream);
			try {
				photoInputStream.close();
			} catch (IOException e) {
			}
			return bitmap;

		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled load is treated as having no image, so it cannot overwrite the picture
			// of a row that has been reused for another call.
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null && bitmap != null) {

				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}

		}


	}

    class CallLogsAdapter extends BaseAdapter{
    	CallLogPojo callLogs[];
    	LayoutInflater inflater;
		
		
    	CallLogsAdapter(){
    		
    	}
    	/**
    	 * Copies the list into an array, whose length getCount reports. An empty list gives zero
    	 * rows.
    	 */
    	CallLogsAdapter(ArrayList<CallLogPojo> logs){
    		this.callLogs=new CallLogPojo[logs.size()];
    		for(int i=0;i<logs.size();i++)
    			this.callLogs[i]=logs.get(i);
    	}
    	
    	CallLogsAdapter(CallLogPojo logs[]){
    		this.callLogs=logs;
    	}
		
		

    	public int getCount() { 
    		return callLogs.length;
    	}
	
    	@Override
    	public String getItem(int position) {
    		return null;
    	}
	
    	@Override
    	public long getItemId(int position) {
    		return position;
    	}
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		// A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
    		
    		if(inflater==null)inflater=getActivity().getLayoutInflater();
    		ViewHolder viewholder;
    		
    		if (convertView == null) {
                convertView = inflater.inflate(R.layout.insta_call_log_list_item, parent, false);
                // Creates a ViewHolder and stores references to the child views
                viewholder = new ViewHolder();
                viewholder.imageViewListItemContact = (ImageView) convertView.findViewById(R.id.imageView12222);
                viewholder.calltime = (TextView) convertView.findViewById(R.id.textView456);
                viewholder.callednum = (TextView) convertView.findViewById(R.id.textView455);
                viewholder.billmins = (TextView) convertView.findViewById(R.id.textView458);
                viewholder.debit = (TextView) convertView.findViewById(R.id.textView457);

                convertView.setTag(viewholder);
            } else {

                // Get the ViewHolder back to get fast access to the TextViews.
                viewholder = (ViewHolder) convertView.getTag();
            }
    		// Reset to the default image first, because a recycled row still holds the previous
    		// row's picture until a new photo loads, and stop that row's photo load.
    		if(viewholder.photoTask!=null)viewholder.photoTask.cancel(true);
    		viewholder.imageViewListItemContact.setImageResource(R.drawable.profile);
    		// The contact lookup runs every time a row is bound, including when a recycled row is
    		// bound again.
    		String callednum=callLogs[position].callednum;
			String data[]=getPersonName(getActivity(), callednum);
			String name=data[0];
			
			try{
				// A photo task starts only when the contact has a photo ID. The task is stored on
				// the holder so the next bind of this row can cancel it.
				if(data[2].length()>0){
					String C_ID=data[1];
					BitmapDownloaderTask bdTask=new BitmapDownloaderTask(getActivity(),  viewholder.imageViewListItemContact);
					viewholder.photoTask=bdTask;
					bdTask.execute(C_ID,data[2]);
				}
			}catch(Exception e){
			}
			
    		
    		if(name.length()>0){
	    		viewholder.callednum.setText(name+" +"+callLogs[position].callednum);
    		}else{
    			viewholder.callednum.setText("+"+callLogs[position].callednum);	
    		}
    		
    		
    		try{
    			// Rounds billed seconds up to whole minutes: 120 gives "2mins", 121 gives "3mins"
    			// and 0 gives "0mins". A non-numeric value leaves the view's existing text in
    			// place.
    			int min = Integer.parseInt(callLogs[position].billseconds);
    			if(min%60 == 0){
    				
    				min = min/60;
    				viewholder.billmins.setText(min+"mins");
    			}else{
    				min = min/60;
    				viewholder.billmins.setText((min+1)+"mins");
    			}
    			
    		}catch(Exception e ){
    			System.out.println(e);
    		}
    		try{
    			// Parses in the source zone and formats in the device zone. Only ParseException is
    			// caught here.
    			viewholder.calltime.setText(destSDF.format(sourceSDF.parse(callLogs[position].callstart)));
    		}catch (ParseException e) {
    			viewholder.calltime.setText("");
    			e.printStackTrace();
    		}
    		try {
    				Double debit = Double.parseDouble(callLogs[position].debit);
    				// Rounds to four decimals, half-up, so 0.123456 is shown as "$0.1235". Because
    				// doubleValue drops trailing zeros, 0.5 is shown as "$0.5".
    				BigDecimal bd = new BigDecimal(debit).setScale(4, RoundingMode.HALF_UP);
    				viewholder.debit.setText("$"+bd.doubleValue());
    		} catch (Exception e) {
    			
    		}
			return convertView;
    	}
    }
    
    
    // This holds references to each view.
    public static class ViewHolder {
    		public ImageView imageViewListItemContact;
            public TextView calltime;
            public TextView callednum;
            public TextView billmins;
            public TextView debit;
            /**
             * The photo load most recently started for this row. getView cancels it at the start
             * of the next bind.
             */
            public BitmapDownloaderTask photoTask;
    }
}
