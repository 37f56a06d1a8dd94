/*
 * Shows the user's recent orders in a list. Creating the view wires a back button, sends an
 * analytics screen hit, prepares a spinner dialog and two date formats, then starts a background
 * task. The task posts the stored credentials, a timestamp and an HMAC to the orders endpoint and
 * parses the JSON array with Gson. Back on the UI thread, the task installs an adapter that
 * renders each order. The list view and formatters are fields shared by onCreateView, the task and
 * the adapter, so onCreateView sets them before the task starts.
 */
package com.normetix.ui.syvavex;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.normetix.utils.PreferencesWrapper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.syvavex.voip.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ViewOrdersFragment extends SherlockFragment implements Configs {

	private ListView lst;
	private ProgressDialog pd;
	/**
	 * Parses the server's timestamp text. The trailing .0 is literal pattern text, so input must
	 * end in .0 or parsing fails.
	 */
	private SimpleDateFormat sourceSDF;
	/**
	 * Formats parsed dates for display as day-month-year with 24-hour time.
	 */
	private SimpleDateFormat destSDF;
	private TimeZone sourceTZ;
	private TimeZone destTZ;

	public ViewOrdersFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.insta_logs_fragment, container,
				false);

		TextView tv = (TextView) v.findViewById(R.id.textView1);

		tv.setText("Last 20 " + "orders");

		Button btnBack = (Button) v.findViewById(R.id.btnBackLogs);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns to the previous back-stack entry rather than finishing the activity.
				getFragmentManager().popBackStack();
			}
		});

		// A new tracker is built every time the view is created, so each creation sends one
		// screen-view hit.
		Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(
				R.xml.global_tracker);
		t.setScreenName("View orders Screen");
		t.send(new HitBuilders.AppViewBuilder().build());

		lst = (ListView) v.findViewById(R.id.listView1);

		pd = new ProgressDialog(getActivity());
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("Loading...");
		// Cancelling hides only the dialog. The download keeps running, and onPostExecute still
		// fills the list.
		pd.setCancelable(true);

		// Server dates are in IST; they are shown in the device's time zone
		sourceSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0");
		destSDF = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

		sourceTZ = TimeZone.getTimeZone("Asia/Calcutta");
		// A fresh Calendar reports the device's default zone at the moment the view is created.
		Calendar cal = Calendar.getInstance();
		destTZ = cal.getTimeZone();

		sourceSDF.setTimeZone(sourceTZ);
		destSDF.setTimeZone(destTZ);

		// Runs getData off the UI thread. doInBackground ignores the string argument.
		OrdersDownloadTask worker = new OrdersDownloadTask();
		worker.execute("");
		return v;
	}

	/**
	 * Yields the order list, or null on any failure, which onPostExecute turns into a toast.
	 */
	class OrdersDownloadTask extends AsyncTask<String, Void, ArrayList<OrderItemPojo>> {
		Context context;
		private String url;

		public OrdersDownloadTask() {

		}

		@Override
		protected void onPreExecute() {

			if (pd != null) {
				pd.show();
			}
		}

		@Override
		protected ArrayList<OrderItemPojo> doInBackground(String... params) {

			// getData reads preferences through getActivity, so it depends on the fragment still
			// being attached.
			return getData();
		}

		@Override
		protected void onPostExecute(ArrayList<OrderItemPojo> pojos) {

			if (pd != null) {
				pd.dismiss();
			}

			// Null means the request failed. An empty list means it succeeded with no orders.
			if (pojos != null) {

				// An empty result leaves the list with no adapter, so nothing is shown.
				if (pojos.size() != 0) {

					OrdersAdapter adp = new OrdersAdapter(pojos);
					lst.setAdapter(adp);
				}
			} else {
				// The list view's context is used for the toast, since the task holds no context
				// of its own.
				Toast.makeText(lst.getContext(), "Error processing your request. Try again",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Adapter over a fixed array of orders. Rows reuse their views through ViewHolder tags.
	 */
	class OrdersAdapter extends BaseAdapter {
		LayoutInflater inflater;
		OrderItemPojo[] orders;

		OrdersAdapter() {

		}

		/**
		 * Copies the list into an array. A list of 3 orders gives an array of length 3, so
		 * getCount returns 3, and later changes to the list are not seen.
		 */
		OrdersAdapter(ArrayList<OrderItemPojo> items) {

			orders = new OrderItemPojo[items.size()];

			for (int i = 0; i < items.size(); i++) {

				orders[i] = items.get(i);
			}
		}

		OrdersAdapter(OrderItemPojo[] items) {

			orders = items;
		}

		@Override
		public int getCount() {
			return orders.length;
		}

		@Override
		public String getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The inflater is fetched lazily from the activity when the first row is built.
			if (inflater == null) {
				inflater = getActivity().getLayoutInflater();
			}

			final ViewHolder viewholder;

			// A recycled row already carries its holder in the tag, so view lookups run only when
			// a row is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.insta_orders_log_list_item, parent, false);
				viewholder = new ViewHolder();
				viewholder.txid = (TextView) convertView
						.findViewById(R.id.textView456);
				viewholder.date = (TextView) convertView
						.findViewById(R.id.textView455);

				viewholder.credit = (TextView) convertView
						.findViewById(R.id.textView458);
				viewholder.status = (TextView) convertView
						.findViewById(R.id.textView457);
				viewholder.charge = (TextView) convertView
						.findViewById(R.id.textView459);
				viewholder.total = (TextView) convertView
						.findViewById(R.id.textView460);
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}

			// Status is set before the money block because that block may overwrite it.
			viewholder.status.setText(orders[position].getStatus());

			viewholder.txid.setText("Trans.ID: "
					+ orders[position].getTransactionId());

			try {
				// The date is parsed in the source zone and formatted in the device zone, so the
				// shown clock time shifts by the zone difference. An unparsable string shows a
				// blank date.
				Date dt = sourceSDF.parse(orders[position].getCreatedDate());
				viewholder.date.setText(destSDF.format(dt));
			} catch (ParseException e) {
				viewholder.date.setText("");
				e.printStackTrace();
			}

			try {
				// BigDecimal.valueOf reads the decimal as written, and setScale rounds it to cents.
				// For example, 1.005 shows as 1.01, and 2.5 shows as 2.50.
				BigDecimal bd = BigDecimal.valueOf(orders[position].getCredit()
						.doubleValue());
				bd = bd.setScale(2, RoundingMode.HALF_UP);
				viewholder.credit.setText("Credit: $" + bd.toPlainString());

				bd = BigDecimal.valueOf(orders[position].getCharge()
						.doubleValue());
				bd = bd.setScale(2, RoundingMode.HALF_UP);
				viewholder.charge.setText("Charge: $" + bd.toPlainString());

				bd = BigDecimal.valueOf(orders[position].getTotal().doubleValue());
				bd = bd.setScale(2, RoundingMode.HALF_UP);
				viewholder.total.setText("Total: $" + bd.toPlainString());

				// The status text is replaced when the total equals exactly 0.15.
				if (orders[position].getTotal().doubleValue() == 0.15D) {
					viewholder.status.setText("Promo credits");
				}
			} catch (Exception ex) {
				viewholder.credit.setText("");
				viewholder.charge.setText("");
				viewholder.total.setText("");
			}

			return convertView;
		}
	}

	/**
	 * Holds one row's six text views so getView avoids repeated lookups.
	 */
	public static class ViewHolder {
		public TextView status;
		public TextView txid;
		public TextView credit;
		public TextView charge;
		public TextView date;
		public TextView total;
	}

	/**
	 * Builds a signed form POST from the stored credentials and returns the parsed orders, or
	 * null.
	 */
	private ArrayList<OrderItemPojo> getData() {

		PreferencesWrapper prefs = new PreferencesWrapper(getActivity());

		ArrayList<OrderItemPojo> res = new ArrayList<OrderItemPojo>();

		String username = prefs.getPreferenceStringValue("instausername");
		String password = prefs.getPreferenceStringValue("instapassword");


		if (username == null || username.length() == 0) {
			// A missing or empty username is sent as 0, and that value also goes into the hash
			// key.
			username = "0";
		}

		String url = "https://voip-service.example/order/myorders";

		// A network, HTTP or JSON failure, or a body that parses to null, ends in the catch below,
		// so the method returns null.
		try {

			MySSLHttpClient client = new MySSLHttpClient(getActivity());

			// Request is signed with an HMAC-SHA1 of timestamp + credentials
			long timeStamp = System.currentTimeMillis();
			String secret = "YOUR_HMAC_SECRET";
			// The key is a plain concatenation, so timestamp 1000, username 0 and password pw give
			// 10000pw.
			String key = timeStamp + username + password;
			String generatedHash = StringCodec.hmacSha1Digest(key, secret);

			HttpPost httppost = new HttpPost(url);

			// Add your data
			ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("username", username));
			formparams.add(new BasicNameValuePair("password", password));
			formparams.add(new BasicNameValuePair("h", generatedHash));
			// t carries, as decimal text, the same timestamp that went into the hash.
			formparams.add(new BasicNameValuePair("t", timeStamp + ""));

			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams,
					"UTF-8");

			httppost.setEntity(entity);

			HttpResponse response = client.execute(httppost);

			String json = EntityUtils.toString(response.getEntity());

			Gson gson = new Gson();

			// Gson expects a top-level JSON array here. A body of another shape throws and is
			// caught below.
			OrderItemPojo[] pojos = gson.fromJson(json, OrderItemPojo[].class);

			res.addAll(Arrays.asList(pojos));
		}

		catch (Exception ex) {
			res = null;
		}

		return res;
	}

	/**
	 * Returns true only for a null reference, so an empty string gives false.
	 */
	private boolean checkForNull(String obj) {

		if (obj == null) {
			return true;
		}
		return false;
	}

}
