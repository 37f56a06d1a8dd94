/*
 * Lets a signed-in user request a callback. The From field is filled with the caller ID fetched
 * from the server, and the To field is typed or picked from contacts. A click checks both numbers,
 * asks the server for rates and shows them in a confirmation dialog whose Proceed button starts
 * the callback request. Each network step runs in its own AsyncTask and reports back on the UI
 * thread. The shared progress dialog pd is shown by the rate and start tasks and dismissed when
 * they finish.
 */
package com.normetix.ui.syvavex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.normetix.utils.PreferencesWrapper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syvavex.voip.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself handles clicks on the callback button; the contacts icon has its own
 * listener.
 */
public class CallbackFragment extends SherlockFragment implements Configs,
		android.view.View.OnClickListener {

	private EditText etFromNumber, etToNumber;
	private Button btnCallback;

	/**
	 * Request code passed when the picker is started and matched in onActivityResult to recognize
	 * the contact-picker reply.
	 */
	public static final int CONTACT_PICKER_RESULT = 1111;

	private ImageView ivContacts;

	/**
	 * Created once per view and shared by GetCallbackRate and StartCallback, which show it only
	 * when hidden and dismiss it only when showing.
	 */
	private ProgressDialog pd;

	private Tracker t;

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.insta_callback_fragment, container,
				false);
		// Cancelable, so the user can close the spinner; the running task is not cancelled with it
		// and still shows its result dialog.
		pd = new ProgressDialog(getActivity());
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("Please Wait");
		pd.setCancelable(true);

		// Get tracker.
		t = GoogleAnalytics.getInstance(getActivity())
				.newTracker(R.xml.global_tracker);

		// Set screen name.
		t.setScreenName("Callback Screen");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

		etFromNumber = (EditText) v.findViewById(R.id.etPhoneNo);
		etToNumber = (EditText) v.findViewById(R.id.EditText01);
		ivContacts = (ImageView) v.findViewById(R.id.imageView1);
		btnCallback = (Button) v.findViewById(R.id.button1);

		btnCallback.setOnClickListener(this);

		// Runs on every view creation, and its result overwrites whatever is in the From field.
		FetchCallerID worker = new FetchCallerID();
		// Older versions use plain execute(); newer ones pass the thread pool so this task does
		// not wait behind other AsyncTasks in the default serial queue.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1)
			worker.execute("");
		else
			worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

		ivContacts.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				getContact();
			}
		});

		return v;
	}

	/**
	 * Reduces a dialed number to digits. Parentheses, hyphens, spaces and plus signs are removed,
	 * then leading zeros are dropped unless the number is only zeros. For example, "+1 (555)
	 * 010-2000" becomes "15550102000", "0044 20" becomes "4420", and "000" becomes "0". Other
	 * characters, such as dots, are kept.
	 */
	public String formatNumber(String number) {

		number = number.trim().replace(")", "")
				.replace("(", "").replaceAll("-", "").replaceAll(" ", "")
				.trim().replaceAll("\\+", "");

		// Strip leading zeros, keeping a lone zero.
		number = number.replaceFirst("^0+(?!$)", "");

		return number;
	}

	/**
	 * Opens the system picker filtered to phone entries. The picker is started on the host
	 * activity, and the chosen entry comes back under CONTACT_PICKER_RESULT.
	 */
	public void getContact() {
		Intent pickContactIntent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		pickContactIntent
				.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE); // Show user only contacts
														// w/ phone numbers

		getActivity().startActivityForResult(pickContactIntent,
				CONTACT_PICKER_RESULT);
	}

	/**
	 * Handles any reply with non-null data, whatever the result code. The first row of the
	 * returned URI supplies the NUMBER column, which formatNumber normalizes before it replaces
	 * the To field.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (data != null) {
			switch (reqCode) {
			case (CONTACT_PICKER_RESULT):
				Uri contactUri = data.getData();
				Cursor cursor = getActivity().getContentResolver().query(
						contactUri, null, null, null, null);
				cursor.moveToFirst();
				int column = cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				String phoneNo = cursor.getString(column);
				cursor.close();
				etToNumber.setText(formatNumber(phoneNo));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Loads the caller ID off the UI thread and writes it, or "Not Set", into the From field.
	 */
	class FetchCallerID extends AsyncTask<String, Void, String> {
		Context context;

		public FetchCallerID() {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			return getCallerID();
		}

		@Override
		protected void onPostExecute(String callerid) {
			etFromNumber.setText(callerid);
		}

	}

	/**
	 * Returns the caller ID with a leading "+". For example, a reply body of "15550100\n" becomes
	 * "+15550100". It returns "Not Set" when the reply is blank, contains "error" or equals
	 * "notset" ignoring case, or when the request throws. onClick treats any From value containing
	 * "Set" as a missing caller ID, so this spelling matters there.
	 */
	private String getCallerID() {
		PreferencesWrapper prefs = new PreferencesWrapper(getActivity());
		String username = prefs
				.getPreferenceStringValue("instausername");
		if (username == null || username.length() == 0) {
			username = "0";
		}
		String callerID = "Not Set";
		try {
			MySSLHttpClient client = new MySSLHttpClient(getActivity());

			HttpPost httppost = new HttpPost(
					"https://voip.example/servlets/ASTPPAdmin/GetCallerID");

			/*
			 * user : User Name Id. t : Current Time in milliseconds. h :
			 * HMAC-SHA1 of (t + user) keyed with the shared secret.
			 */
			long timeStamp = System.currentTimeMillis();

			// The digest covers the timestamp digits followed directly by the username, so t=1000
			// and user "42" hash "100042". The t and user fields below must carry these same
			// values.
			String generatedHash = StringCodec.hmacSha1Digest(timeStamp
					+ username, "SECRET_KEY_PLACEHOLDER");
			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("user", username));
			formparams.add(new BasicNameValuePair("t", timeStamp + ""));
			formparams.add(new BasicNameValuePair("h", generatedHash));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams,
					"UTF-8");
			httppost.setEntity(entity);

			HttpResponse resp = client.execute(httppost);
			String result = EntityUtils.toString(resp.getEntity());
			if (result.trim().length() == 0 || result.contains("error")
					|| result.equalsIgnoreCase("notset"))
				result = "Not Set";
			else
				result = "+" + result.trim();
			callerID = result;
		} catch (Exception e) {

		}

		return callerID;
	}

	/**
	 * Posts the two numbers without a signature and returns the trimmed reply body, or "error" if
	 * anything throws. GetCallbackRate reads "0.0000" as an unsupported route and otherwise
	 * expects JSON, so "error" ends in its failure toast.
	 */
	private String getCallbackRate(String from, String to) {
		String rate = "0.0000";
		try {
			MySSLHttpClient client = new MySSLHttpClient(getActivity());

			HttpPost httppost = new HttpPost(
					"https://voip.example/servlets/ASTPPAdmin/GetRateForCallBack");

			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("from", from));
			formparams.add(new BasicNameValuePair("to", to));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams,
					"UTF-8");
			httppost.setEntity(entity);

			HttpResponse resp = client.execute(httppost);
			rate = EntityUtils.toString(resp.getEntity()).trim();
		} catch (Exception e) {
			rate = "error";
		}

		return rate;
	}

	/**
	 * Sends the signed start request, including the stored password, and returns the trimmed
	 * reply, or "error" if the request throws. StartCallback parses the result as JSON, so "error"
	 * ends in its failure toast.
	 */
	private String startCallBack(String from, String to) {
		PreferencesWrapper prefs = new PreferencesWrapper(getActivity());
		String username = prefs
				.getPreferenceStringValue("instausername");
		String pass = prefs
				.getPreferenceStringValue("instapassword");
		if (username == null || username.length() == 0) {
			username = "0";
		}
		String result = "error";
		try {
			MySSLHttpClient client = new MySSLHttpClient(getActivity());

			HttpPost httppost = new HttpPost(
					"https://voip.example/servlets/ASTPPAdmin/StartCallBack");

			/*
			 * user : User Name Id. t : Current Time in milliseconds. h :
			 * HMAC-SHA1 of (t + user + from) keyed with the shared secret.
			 */
			long timeStamp = System.currentTimeMillis();

			// This digest adds from after timestamp and username, so the from value sent must
			// equal the one hashed.
			String generatedHash = StringCodec.hmacSha1Digest(timeStamp
					+ username + from, "SECRET_KEY_PLACEHOLDER");
			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("user", username));
			formparams.add(new BasicNameValuePair("from", from));
			formparams.add(new BasicNameValuePair("to", to));
			formparams.add(new BasicNameValuePair("pass", pass));
			formparams.add(new BasicNameValuePair("h", generatedHash));
			formparams.add(new BasicNameValuePair("t", timeStamp + ""));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams,
					"UTF-8");
			httppost.setEntity(entity);

			HttpResponse resp = client.execute(httppost);
			result = EntityUtils.toString(resp.getEntity()).trim();
		} catch (Exception e) {

		}

		return result;
	}

	class GetCallbackRate extends AsyncTask<String, Void, String> {

		/**
		 * Kept from doInBackground so the Proceed button starts the callback with the same numbers
		 * that were priced.
		 */
		String from, to;

		@Override
		protected void onPreExecute() {
			if (pd != null && pd.isShowing() == false)
				pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			from = params[0];
			to = params[1];
			return getCallbackRate(from, to);
		}

		@Override
		protected void onPostExecute(String res) {

			// Returns early when the fragment is detached, before touching pd or building dialogs
			// that need an activity.
			if (getActivity() == null)
				return;
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			// Only "0.0000", ignoring case, counts as unsupported; any other reply that is not
			// JSON falls to the JSONException branch.
			if (res.equalsIgnoreCase("0.0000")) {
				new AlertDialog.Builder(getActivity())
						.setTitle("Destination Not supported")
						.setMessage(
								"Sorry Callback between your and destination number is currently not supported.")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).setIcon(android.R.drawable.ic_dialog_alert)
						.show();
			} else {

				try {
					JSONObject reader = new JSONObject(res);
					// Each key except "total" becomes one line, with its "to#" or "from#" prefix
					// removed and its value shown in cents per minute; "total" is appended last.
					// For {"to#44":"0.012","total":"0.012"} the lines read "44 : 1.2¢ /min" then
					// "Total : 1.2¢ /min". Key order follows the JSONObject iterator.
					Iterator<?> keys = reader.keys();
					String rates = "\n";
					while (keys.hasNext()) {
						String key = (String) keys.next();
						if (!key.equalsIgnoreCase("total")) {
							String value = (String) reader.get(key);
							key = key.replace("to#", "").replace("from#", "");
							rates = rates + "\t" + key + " : "
									+ getRoundedDoubleValue(value) + " /min\n";
						}
					}
					rates = rates + "\t" + "Total : "
							+ getRoundedDoubleValue(reader.getString("total"))
							+ " /min\n";

					new AlertDialog.Builder(getActivity())
							.setTitle("Confirm")
							.setMessage("The Rates Applicable are as under:\n"
									+ rates)
							.setNegativeButton(android.R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setPositiveButton("Proceed",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();

											t.send(new HitBuilders.EventBuilder()
													.setCategory(
															"Start a callback")
													.setAction(
															"Hit callback proceed Button")
													.setLabel(
															"Callback Initialised")
													.setValue(1).build());

											// Uses plain execute(), so on newer API levels this
											// request runs in the default serial queue.
											new StartCallback()
													.execute(from, to);
										}
									})
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity().getApplicationContext(),
							"Error processing your request. Try again", Toast.LENGTH_SHORT).show();
				}

			}

		}
	}

	/**
	 * Converts a rate to cents: the value is multiplied by 100, rounded half-up to four decimals
	 * and given the cent sign decoded from the HTML entity. For "0.01234567" the steps give
	 * 1.234567, then 1.2346, so "1.2346¢". Input that cannot be parsed returns null.
	 */
	private String getRoundedDoubleValue(String value) {
		String result = null;
		try {
			String cent = Html.fromHtml("&cent;").toString();
			Double debit = Double.parseDouble(value);
			BigDecimal bd = new BigDecimal(debit.doubleValue() * 100);
			// Rounding through BigDecimal also drops the binary noise that multiplying by 100 can
			// add, such as 1.2000000000000002 for 0.012.
			bd = bd.setScale(4, BigDecimal.ROUND_HALF_UP);
			result = bd.doubleValue() + cent;
		} catch (Exception e) {
			/* Nothing */
		}
		return result;
	}

	/**
	 * Sends the start request and reports the JSON status: "success" gives an info dialog, and
	 * anything else shows the server's "desp" text.
	 */
	class StartCallback extends AsyncTask<String, Void, String> {
		Context context;

		public StartCallback() {
		}

		@Override
		protected void onPreExecute() {
			if (pd != null && pd.isShowing() == false)
				pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			return startCallBack(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (getActivity() == null)
				return;
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			try {
				JSONObject obj = new JSONObject(result);
				// A reply without "status", or a failure reply without "desp", throws
				// JSONException and ends in the toast below instead of a dialog.
				if (obj.getString("status").equalsIgnoreCase("success")) {
					new AlertDialog.Builder(getActivity())
							.setTitle("Call Back Request Successful !")
							.setMessage(
									"You will recieve a callback from us within a minute. Upon answering we will connect you to the destination number.")
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).setIcon(android.R.drawable.ic_dialog_info)
							.show();
				} else {
					new AlertDialog.Builder(getActivity())
							.setTitle("Call Back Request Failed")
							.setMessage(
									"Sorry Your callback request failed for the following reason :\n\n\t"
											+ obj.getString("desp"))
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).setIcon(android.R.drawable.ic_dialog_info)
							.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getActivity().getApplicationContext(),
						"Error processing your request. Try again", Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Checks the two numbers in order and stops at the first failure: a From field still reading
	 * "Loading...", a missing caller ID, or a number of five characters or fewer. The rate lookup
	 * starts only when all checks pass.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		// The "+" added by getCallerID is removed again, so the server gets bare digits.
		String from = etFromNumber.getText().toString().trim()
				.replace("+", "");
		if (from.equalsIgnoreCase("Loading...")) {
			return;
		}
		String to = etToNumber.getText().toString().trim();
		// A leading "00" is stripped once and written back to the field, so "00441234567" becomes
		// "441234567"; a single leading zero stays.
		if (to.startsWith("00")) {
			to = to.replaceFirst("00", "");
			etToNumber.setText(to);
		}
		PreferencesWrapper prefs = new PreferencesWrapper(getActivity());
		String username = prefs
				.getPreferenceStringValue("instausername");
		// "Set" matches the "Not Set" text from getCallerID. A From value containing "1" followed
		// by the stored username also counts as having no caller ID; with no stored username, the
		// text compared is "1null".
		if (from.contains("Set") || from.contains("1" + username)) {
			new AlertDialog.Builder(getActivity())
					.setTitle("Caller ID")
					.setMessage(
							"You dont have any Caller ID set. You need a verified number on which we can call you for the Callback service. Do u want to set your Caller ID now?")
					.setPositiveButton("Set Caller ID",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent intent = new Intent(getActivity(),
											SetCallerIDActivity.class);
									startActivity(intent);
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).setIcon(android.R.drawable.ic_dialog_alert)
					.show();
			return;
		}

		// Both values must be longer than five characters: "12345" is rejected and "123456"
		// accepted.
		if (!(from.length() > 5 && to.length() > 5)) {
			Toast.makeText(getActivity().getApplicationContext(),
					"Please Check the Values", Toast.LENGTH_SHORT).show();
			return;
		}

		GetCallbackRate worker = new GetCallbackRate();
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1)
			worker.execute(from, to);
		else
			worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, from, to);

	}
}
