/*
 * Lets the user verify a mobile number in two stages: first the number is posted to a server to
 * request a code, then a four-digit code is posted back. Each request runs in an AsyncTask. Its
 * background step calls a private method that reads the stored username from PreferencesWrapper,
 * posts a form and returns the trimmed response body, or "error" on any exception. Its UI-thread
 * step matches keywords in that text to choose a toast or dialog. Both tasks share the
 * ProgressDialog pd, and toggleView moves the screen to the code stage.
 */
package com.normetix.ui.syvavex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.normetix.utils.PreferencesWrapper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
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

public class SetCallerIDActivity extends Activity implements Configs {

	private EditText etCode;
	private EditText etVerifyPhoneToken;
	private Button btnStartVerification;
	private Button btnVerifyCode;
	private TextView  tvSkip;
	private TextView tvVerifyTitle;
	private TextView tvCLIHelp;
	private TextView tvAlreadyCode;
	private ProgressDialog pd;
	/**
	 * Assigned at the end of onCreate; the listeners that use it only run on later clicks or task
	 * completions, by which point it is set.
	 */
	private Tracker t;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insta_setcli_activity);
		etCode = (EditText) findViewById(R.id.etCode);
		etVerifyPhoneToken = (EditText) findViewById(R.id.etVerifyPhoneToken);
		btnStartVerification = (Button) findViewById(R.id.btnStartVerification);
		btnVerifyCode = (Button) findViewById(R.id.btnVerifyCode);
		tvSkip = (TextView) findViewById(R.id.tvSkip);
		tvVerifyTitle = (TextView) findViewById(R.id.tvVerifyTitle);
		tvCLIHelp = (TextView) findViewById(R.id.tvCLIHelp);
		tvAlreadyCode =  (TextView) findViewById(R.id.tvAlreadyCode);

		tvAlreadyCode.setTextColor(Color.BLACK);
		tvAlreadyCode.setPaintFlags(tvAlreadyCode.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		tvSkip.setTextColor(Color.BLACK);
		tvSkip.setPaintFlags(tvSkip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// Caps the code at four characters, so the exact-length check in the verify listener only
		// rejects codes that are too short.
		etCode.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
		setTitle("Voxline-Verify your mobile no.");

		// One non-cancelable spinner shared by both tasks, so the user cannot dismiss it or touch
		// the screen while a request is in flight.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("Please wait...");
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);

		btnStartVerification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Needs more than five characters after trimming: "12345" is rejected, "123456"
				// passes. The untrimmed text goes to the task, and startVerification does the
				// cleanup.
				if(etVerifyPhoneToken.getText().toString().trim().length()>5) {
					t.send(new HitBuilders.EventBuilder().setCategory("Phone number verification")
							.setAction("Hit start verification").setLabel("Verification started")
							.setValue(1)
							.build());
					new StartVerification(SetCallerIDActivity.this).execute(etVerifyPhoneToken.getText().toString());
				} else {
					Toast.makeText(SetCallerIDActivity.this, "The entered phone number is too short !", Toast.LENGTH_SHORT).show();
				}


			}
		});


		tvSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});

		tvAlreadyCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes straight to code entry without sending a new request, for users who already
				// received a code.
				toggleView();

			}
		});
		// Get tracker.
		t = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
		// Set screen name.
		t.setScreenName("Set callerID native");
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

	}
	
	/**
	 * One-way switch to the code stage: it hides the phone input, start button, help text and this
	 * link, and shows the code field. No code shown switches back. The verify button gets its
	 * listener only here, so it does nothing before this runs; a second call just replaces the
	 * listener.
	 */
	private void toggleView() {
		
		etVerifyPhoneToken.setVisibility(View.INVISIBLE);
		etCode.setVisibility(View.VISIBLE);
		btnStartVerification.setVisibility(View.INVISIBLE);
		tvCLIHelp.setVisibility(View.INVISIBLE);
		tvVerifyTitle.setText("Enter verification code below");
		tvAlreadyCode.setVisibility(View.INVISIBLE);
		
		
		btnVerifyCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(etCode.getText().toString().trim().length() ==4) {
					new VerifyCode(SetCallerIDActivity.this).execute(etCode.getText().toString());
				} else {
					Toast.makeText(SetCallerIDActivity.this, "The verification code is too short !", Toast.LENGTH_SHORT).show();
				}
			}
			
			
		});
		
	}
	
	
	/**
	 *  Strips brackets, dashes, spaces, plus signs and leading zeros from a phone number.
	 */
	
	private String formatNumber(String initial) {
		// Example: "(0) 12-345 678" becomes "0123456 78" after the bracket and dash removal,
		// "012345678" after the space removal, then "12345678" after the regex below.
		initial = initial.trim().replace(")", "").replace("(", "").replaceAll("-", "").replaceAll(" ", "").trim();
		initial = initial.replaceAll("\\+", "");
		// The lookahead leaves one zero when the string is all zeros, so "000" becomes "0" rather
		// than an empty string.
		return initial.replaceFirst("^0+(?!$)", "");
	}
	
	private String startVerification(String mobile) {
		mobile = formatNumber(mobile);	
		PreferencesWrapper prefs = new PreferencesWrapper(this);
		String username = prefs.getPreferenceStringValue("instausername");
		String pass = prefs.getPreferenceStringValue("instapassword");
		
		
		// A missing or empty username is sent as "0" so the form field is never blank.
		if(username==null || username.length()==0)
					username="0";
		
		// Stays "error" if anything in the request throws; callers treat any reply containing
		// "error" as failure.
		String result = "error";
		try {
			
			MySSLHttpClient client = new MySSLHttpClient(this);

			HttpPost httppost = new HttpPost("https://sip.voxline.example/servlets/ASTPPAdmin/StartPhoneNumberVerification");


			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("username", username));
			formparams.add(new BasicNameValuePair("password", pass));
			formparams.add(new BasicNameValuePair("mobile", mobile));


			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, HTTP.UTF_8);
			httppost.setEntity(entity);

			HttpResponse resp = client.execute(httppost);
			result = EntityUtils.toString(resp.getEntity()).trim();
		} catch (Exception exc) {
			// Any failure leaves the result as "error"
		}
		return result;

	}
	
	/**
	 * Sends only the username and the code; the server is expected to match the code to the number
	 * sent earlier by startVerification.
	 */
	private String verifyCode(String code) {
		PreferencesWrapper prefs = new PreferencesWrapper(this);
		String username = prefs.getPreferenceStringValue("instausername");
		if(username==null || username.length()==0)
					username="0";
		
		String result = "error";
		try {
			
			MySSLHttpClient client = new MySSLHttpClient(this);

			HttpPost httppost = new HttpPost("https://sip.voxline.example/servlets/ASTPPAdmin/VerifyPhoneNumberCLI");


			List<NameValuePair> formparams = new ArrayList<NameValuePair>();
			formparams.add(new BasicNameValuePair("username", username));
			formparams.add(new BasicNameValuePair("code", code));



			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, HTTP.UTF_8);
			httppost.setEntity(entity);

			HttpResponse resp = client.execute(httppost);
			result = EntityUtils.toString(resp.getEntity()).trim();
		} catch (Exception exc) {
			// Any failure leaves the result as "error"
		}
		return result;

	}
	
	
	/**
	 * Requests a verification code. The request runs off the UI thread, and the reply decides
	 * whether the screen moves to the code stage.
	 */
	class StartVerification extends AsyncTask<String,Void,String> {

		Activity activity;

		public StartVerification(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			pd.show();


		}

		@Override
		protected String doInBackground(String... params) {
			// Runs on the background thread, because Android does not allow network calls on the
			// main thread.
			return startVerification(params[0]);
		}

		@Override
		protected void onPostExecute(final String result) {
			pd.dismiss();

			if(result==null) {
				Toast.makeText(activity,
						"Error processing your request. Please try again in sometime.", Toast.LENGTH_LONG).show();
			} else {
				// "error" is matched as written, before lowercasing. A reply over 250 characters
				// is also treated as failure, for example a full HTML error page.
				if(result.contains("error") || result.length()>250) {
					Toast.makeText(activity,
							"Error processing your request. Please try again in sometime.", Toast.LENGTH_LONG).show();
					return;
				}

				String reply = result.toLowerCase();
				if(reply.contains("success")) {
					// Switches to code entry before the dialog, so the code field is ready once
					// the user taps OK.
					toggleView();
					new AlertDialog.Builder(activity).setTitle("Request successful")
					.setMessage("You will get a verification code on your phone number through CALL/SMS soon. Enter the same on the screen")
					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();
				} else if (reply.contains("exceeded")) {
					
					// For the request-limit reply, OK closes the whole activity instead of only
					// the dialog.
					new AlertDialog.Builder(activity).setTitle("Error")
					.setMessage("You have crossed the maximum allowed requests for verification. Please try again after 24 hours or contact support")
					.setPositiveButton("OK",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.finish();
							
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();
				
				} else {
					// Any other reply is shown to the user in lowercase as the reason.
					Toast.makeText(activity,
							"Error processing your request.\nReason: "+reply, Toast.LENGTH_LONG).show();
				}


			}

		}
	}
	
	/**
	 * Submits the entered code and reports the outcome; only a success reply closes the activity.
	 */
	class VerifyCode extends AsyncTask<String,Void,String> {

		String emailid="";

		Activity activity;

		public VerifyCode(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			pd.show();


		}

		@Override
		protected String doInBackground(String... params) {
			return verifyCode(params[0]);			
		}

		@Override
		protected void onPostExecute(final String result) {
			pd.dismiss();

			// Unlike StartVerification, an empty reply is also treated as failure here.
			if(result==null || result.length()==0) {
				Toast.makeText(SetCallerIDActivity.this, "Error processing your request. Try again",Toast.LENGTH_SHORT).show();
				return;
			}

			// The checks run in order: "error", then "failed", then "not verified", then
			// "success". A reply that matches none of them shows nothing after the spinner closes.
			if(result.trim().toLowerCase().contains("error")) {

				Toast.makeText(SetCallerIDActivity.this, "Error processing your request. Try again",Toast.LENGTH_SHORT).show();
				return;
			} else if(result.trim().toLowerCase().contains("failed")) {

				Toast.makeText(SetCallerIDActivity.this, "Error processing your request. Try again",Toast.LENGTH_SHORT).show();
				return;
			} else if(result.trim().toLowerCase().contains("not verified")) {
				new AlertDialog.Builder(activity).setTitle("Wrong code")
				.setMessage("Sorry the verification code you entered is wrong. Kindly enter the exact code you got by CALL/SMS from us.")
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Clears the field so the user can retype the code; the screen stays on
						// the code stage.
						etCode.setText("");
					}
				}).setIcon(android.R.drawable.ic_dialog_alert).show();
			} else if(result.trim().toLowerCase().contains("success")) {
				// Build and send an Event.
				t.send(new HitBuilders.EventBuilder().setCategory("Phone number verification").
						setAction("Hit verification success").setLabel("Verification Success")
						.setValue(1)
						.build());

				new AlertDialog.Builder(activity).setTitle("Success")
				.setMessage("Hurray ! You have successfully verified your phone number !")
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Closes the activity only after the user confirms the success dialog.
						activity.finish();
					}
				}).setIcon(android.R.drawable.ic_dialog_info).show();
			}
		}
	}

}
