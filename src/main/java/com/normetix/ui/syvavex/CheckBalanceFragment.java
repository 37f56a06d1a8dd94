/*
 * Shows the account balance. On view creation a background task posts the stored username to the
 * balance service and writes the reply value, followed by " USD", into the text view. A back
 * button pops this fragment from the back stack. Any failure leaves the default "---", so the view
 * then reads "--- USD".
 */
package com.normetix.ui.syvavex;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class CheckBalanceFragment extends SherlockFragment implements Configs {

	private TextView tvBalanceShow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.insta_view_balance_fragment,
				container, false);

		Button btnBack = (Button) v.findViewById(R.id.btnBackBal);
		tvBalanceShow = (TextView) v.findViewById(R.id.tvBalanceShw);

		// Uses execute() without an executor, so on newer API levels this task waits behind any
		// other AsyncTask in the default serial queue.
		FetchBalanceTask worker = new FetchBalanceTask();
		worker.execute("");

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		return v;
	}

	/**
	 * Runs getBalance off the UI thread and always appends " USD" to its result, even to the "---"
	 * default.
	 */
	class FetchBalanceTask extends AsyncTask<String, Void, String> {
		Context context;

		public FetchBalanceTask() {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			return getBalance();
		}

		@Override
		protected void onPostExecute(String balance) {
			tvBalanceShow.setText(balance + " USD");
		}

	}

	/**
	 * The username falls back to "0" when none is stored, and the t and h fields carry the fixed
	 * strings shown. A reply without "{" counts as no balance; otherwise the JSON "balance" string
	 * is returned, so {"balance":"12.50"} gives "12.50". Any exception, including a JSON reply
	 * without that key, is printed and leaves "---".
	 */
	private String getBalance() {
		PreferencesWrapper prefs = new PreferencesWrapper(getActivity());
		String username = prefs
				.getPreferenceStringValue("instausername");
		if (username == null || username.length() == 0) {
			username = "0";
		}
		String balance = "---";
		try {
			MySSLHttpClient client = new MySSLHttpClient(getActivity());

			HttpPost httppost = new HttpPost(
					"https://voip.example/servlets/ASTPPAdmin/FetchBalance");

			String generatedHash = "hash";
			
			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("user", username));
			formparams.add(new BasicNameValuePair("t", "admin"));
			formparams.add(new BasicNameValuePair("h", generatedHash));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams,
					"UTF-8");
			httppost.setEntity(entity);

			HttpResponse resp = client.execute(httppost);
			String result = EntityUtils.toString(resp.getEntity());

			if (!result.contains("{"))
				balance = "---";
			else {
				JSONObject obj = new JSONObject(result);
				balance = obj.getString("balance");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return balance;
	}
}
