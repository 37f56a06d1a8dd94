/*
 * Shows a sign-up form, checks its fields on the UI thread and asks the user to confirm their
 * email address. It then posts the details as a URL-encoded form on a background task and turns
 * the reply into a dialog or toast. onCreate fills the countries map before it builds the spinner
 * adapter from the map's keys, so the names on screen match the map's lookup keys; the click
 * handler later turns the selected name back into its numeric id. The RegisterUser task shares the
 * progress dialog pd with the activity and calls registerUser away from the main thread. Analytics
 * records a screen view on creation and an event when the user confirms registration.
 */
package com.normetix.ui.syvavex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.syvavex.voip.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class RegisterUserActivity extends Activity implements Configs {

	private EditText etFullname;
	private EditText etPassword;
	private EditText etEmail;
	private EditText etCity;
	private Button btnRegister;
	private Spinner spinrCountry;
	/**
	 * The one progress dialog, created in onCreate. RegisterUser.onPreExecute shows it and
	 * onPostExecute dismisses it, so each confirmed registration shows it for the length of its
	 * request.
	 */
	private ProgressDialog pd;
	/**
	 * Maps each display name to the country id string sent to the server. LinkedHashMap keeps
	 * insertion order, so the spinner lists names in the order populateCountries adds them.
	 */
	LinkedHashMap<String, String> countries;
	/**
	 * Created in onCreate before the register button gets its listener, so the confirm dialog can
	 * always send its event through it.
	 */
	private Tracker t;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.insta_register_user_fragment);

		etPassword = (EditText) findViewById(R.id.etPassword);
		etEmail = (EditText) findViewById(R.id.etEmail);
		etFullname = (EditText) findViewById(R.id.etName);
		etCity = (EditText) findViewById(R.id.etCity);
		btnRegister = (Button) findViewById(R.id.btnRegister);
		spinrCountry = (Spinner) findViewById(R.id.spinner2);

		// setCancelable(false) and setCanceledOnTouchOutside(false) keep the dialog up until
		// onPostExecute dismisses it, so the user can't start a second request while one is
		// running.
		pd = new ProgressDialog(RegisterUserActivity.this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("Please wait. Registering you with us !");
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);

		countries = new LinkedHashMap<String, String>();
		// This must run before the adapter below is built, because the adapter gets a new
		// ArrayList copied from keySet at construction; countries added later would not appear in
		// the spinner.
		populateCountries();

		final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, new ArrayList<String>(
						countries.keySet()));

		dataAdapter.setDropDownViewResource(R.layout.insta_register_spinner);

		spinrCountry.setAdapter(dataAdapter);
		// Position 0 is the first key added, "Afghanistan", so a country is always selected and
		// the lookup in the click handler finds a key.
		spinrCountry.setSelection(0);

		spinrCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// show the selected item text of the spinner in black
				((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
			}
		});

		// Google Analytics begin
		GoogleAnalytics ga = GoogleAnalytics.getInstance(RegisterUserActivity.this);
		// The tracker's settings come from the global_tracker XML resource.
		t = ga.newTracker(R.xml.global_tracker);
		t.setScreenName("Register new user screen");
		t.send(new HitBuilders.AppViewBuilder().build());
		// Google Analytics end

		btnRegister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// All four fields are trimmed, so a field of only spaces counts as empty, and
				// spaces at either end of the password are never sent.
				final String email = etEmail.getText().toString().trim();
				final String name = etFullname.getText().toString().trim();
				final String password = etPassword.getText().toString().trim();
				final String city = etCity.getText().toString().trim();
				// The selected display name is looked up in the map, for example "India" gives
				// "85".
				final String countryID = countries.get(spinrCountry
						.getSelectedItem().toString());

				// The fields are checked in order: name, email, password, city. The first empty
				// one shows the same toast and stops the click, so the later checks don't run.
				if (name.length() == 0) {
					Toast.makeText(RegisterUserActivity.this,
							"Fill in all the values", Toast.LENGTH_SHORT)
							.show();
					return;
				} else if (email.length() == 0) {
					Toast.makeText(RegisterUserActivity.this,
							"Fill in all the values", Toast.LENGTH_SHORT)
							.show();
					return;
				} else if (password.length() == 0) {
					Toast.makeText(RegisterUserActivity.this,
							"Fill in all the values", Toast.LENGTH_SHORT)
							.show();
					return;
				} else if (city.length() == 0) {
					Toast.makeText(RegisterUserActivity.this,
							"Fill in all the values", Toast.LENGTH_SHORT)
							.show();
					return;
				}

				Pattern pattern = Pattern.compile(".+@.+\\..+");
				Matcher matcher = pattern.matcher(email);

				if (!matcher.matches()) {
					Toast.makeText(RegisterUserActivity.this,
							"Invalid email Id", Toast.LENGTH_SHORT).show();
					return;
				} else if (password.length() < 8) {
					Toast.makeText(RegisterUserActivity.this,
							"Password length should be 8 or more",
							Toast.LENGTH_SHORT).show();
					return;
				}

				// The #1# placeholder in the message is replaced with the trimmed email. Only the
				// Register button starts the request.
				new AlertDialog.Builder(RegisterUserActivity.this)
						.setTitle("Confirm email address")
						.setMessage(
								("Please confirm your email id. "
										+ "We will send login details to this email ID:\n\n#1#\n")
										.replace("#1#", email))
						.setPositiveButton("Register",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// Google Analytics
										t.send(new HitBuilders.EventBuilder()
												.setCategory("User Registration")
												.setAction("Hit Register Button")
												.setLabel("Register")
												.setValue(1)
												.build());
										// A new task is made for each confirmation because an
										// AsyncTask instance can be executed only once. The order
										// of the array (name, email, countryID, password, city)
										// must match the indexes read in doInBackground.
										RegisterUser worker = new RegisterUser(
												RegisterUserActivity.this);
										worker.execute(new String[] {
												name, email, countryID,
												password, city });
									}
								})
						.setNegativeButton("Edit email id",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// Closes only the dialog; the form keeps its values so the
										// user can correct the email and press Register again.
										dialog.dismiss();
									}
								}).setIcon(android.R.drawable.ic_dialog_alert)
						.show();

			}
		});

	}

	/**
	 * Blocking network call, run from RegisterUser.doInBackground. It returns "done" when the
	 * response body contains "success", the trimmed body for any other reply, and "error" when
	 * anything throws.
	 */
	private String registerUser(String fullname, String email, String countryID,
			String password, String city) {
		// Fixed values fill the LastName and MobileNo form fields, which the screen does not
		// collect from the user.
		String lastname = "  ";
		String phone = "999999999";
		String result = "error";
		// A new client is made for each call, and its connection manager is shut down in the
		// finally block whether the request succeeds or fails.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			HttpPost httppost = new HttpPost("https://voip-signup.example/RegisterMobile");

			ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();

			formparams.add(new BasicNameValuePair("FirstName", fullname));
			formparams.add(new BasicNameValuePair("LastName", lastname));
			formparams.add(new BasicNameValuePair("CountryId", countryID));
			formparams.add(new BasicNameValuePair("MobileNo", phone));
			formparams.add(new BasicNameValuePair("EmailAddress", email));
			formparams.add(new BasicNameValuePair("Password", password));
			formparams.add(new BasicNameValuePair("Address", city));
			// The city value is sent as both Address and City.
			formparams.add(new BasicNameValuePair("City", city));
			formparams.add(new BasicNameValuePair("AcceptsTerms", "true"));

			// The form is encoded as UTF-8, so names outside ASCII are percent-encoded as UTF-8
			// bytes.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams,
					HTTP.UTF_8);
			httppost.setEntity(entity);

			HttpResponse resp = httpclient.execute(httppost);

			result = EntityUtils.toString(resp.getEntity());

			// A case-sensitive substring match anywhere in the body. A body such as
			// {"status":"success"} becomes "done", and so does any longer body that contains the
			// word.
			if (result.contains("success")) {
				result = "done";
			} else {
				result = result.trim();
			}
		} catch (Exception e) {
			// Network, I/O and parse failures all become "error", which onPostExecute shows as the
			// generic retry toast.
			result = "error";
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * Ids run from 1 to 214 in the order the countries are added. Every key is distinct; if a key
	 * were added twice, put would replace its id but keep the key's first place in the spinner
	 * order.
	 */
	private void populateCountries() {
		countries.put("Afghanistan", "1");
		countries.put("Alaska", "2");
		countries.put("Albania", "3");
		countries.put("Algeria", "4");
		countries.put("AmericanSamoa", "5");
		countries.put("Andorra", "6");
		countries.put("Angola", "7");
		countries.put("Antarctica", "8");
		countries.put("Argentina", "9");
		countries.put("Armenia", "10");
		countries.put("Aruba", "11");
		countries.put("Ascension", "12");
		countries.put("Australia", "13");
		countries.put("Austria", "14");
		countries.put("Azerbaijan", "15");
		countries.put("Bahrain", "16");
		countries.put("Bangladesh", "17");
		countries.put("Belarus", "18");
		countries.put("Belgium", "19");
		countries.put("Belize", "20");
		countries.put("Benin", "21");
		countries.put("Bhutan", "22");
		countries.put("Bolivia", "23");
		countries.put("Bosnia & Herzegovina", "24");
		countries.put("Botswana", "25");
		countries.put("Brazil", "26");
		countries.put("Brunei Darussalam", "27");
		countries.put("Bulgaria", "28");
		countries.put("Burkina Faso", "29");
		countries.put("Burundi", "30");
		countries.put("Cambodia", "31");
		countries.put("Cameroon", "32");
		countries.put("Canada", "33");
		countries.put("Cape Verde Islands", "34");
		countries.put("Central African Republic", "35");
		countries.put("Chad", "36");
		countries.put("Chile", "37");
		countries.put("China", "38");
		countries.put("Colombia", "39");
		countries.put("Comoros", "40");
		countries.put("Congo", "41");
		countries.put("Cook Islands", "42");
		countries.put("Costa Rica", "43");
		countries.put("Croatia", "44");
		countries.put("Cuba", "45");
		countries.put("Cuba Guantanamo Bay", "46");
		countries.put("Cyprus", "47");
		countries.put("Czech Republic", "48");
		countries.put("Denmark", "49");
		countries.put("Diego Garcia", "50");
		countries.put("Djibouti", "51");
		countries.put("Dominican Republic", "52");
		countries.put("East Timor", "53");
		countries.put("Ecuador", "54");
		countries.put("Egypt", "55");
		countries.put("El Salvador", "56");
		countries.put("Equatorial Guinea", "57");
		countries.put("Eritrea", "58");
		countries.put("Estonia", "59");
		countries.put("Ethiopia", "60");
		countries.put("Faroe Islands", "61");
		countries.put("Fiji Islands", "62");
		countries.put("Finland", "63");
		countries.put("France", "64");
		countries.put("French Guiana", "65");
		countries.put("French Polynesia", "66");
		countries.put("Gabonese Republic", "67");
		countries.put("Gambia", "68");
		countries.put("Georgia", "69");
		countries.put("Germany", "70");
		countries.put("Ghana", "71");
		countries.put("Gibraltar", "72");
		countries.put("Greece", "73");
		countries.put("Greenland", "74");
		countries.put("Guadeloupe", "75");
		countries.put("Guam", "76");
		countries.put("Guatemala", "77");
		countries.put("Guinea", "78");
		countries.put("Guyana", "79");
		countries.put("Haiti", "80");
		countries.put("Honduras", "81");
		countries.put("Hong Kong", "82");
		countries.put("Hungary", "83");
		countries.put("Iceland", "84");
		countries.put("India", "85");
		countries.put("Indonesia", "86");
		countries.put("Iran", "87");
		countries.put("Iraq", "88");
		countries.put("Ireland", "89");
		countries.put("Israel", "90");
		countries.put("Italy", "91");
		countries.put("Jamaica", "92");
		countries.put("Japan", "93");
		countries.put("Jordan", "94");
		countries.put("Kazakstan", "95");
		countries.put("Kenya", "96");
		countries.put("Kiribati", "97");
		countries.put("Kuwait", "98");
		countries.put("Kyrgyz Republic", "99");
		countries.put("Laos", "100");
		countries.put("Latvia", "101");
		countries.put("Lebanon", "102");
		countries.put("Lesotho", "103");
		countries.put("Liberia", "104");
		countries.put("Libya", "105");
		countries.put("Liechtenstein", "106");
		countries.put("Lithuania", "107");
		countries.put("Luxembourg", "108");
		countries.put("Macao", "109");
		countries.put("Madagascar", "110");
		countries.put("Malawi", "111");
		countries.put("Malaysia", "112");
		countries.put("Maldives", "113");
		countries.put("Mali Republic", "114");
		countries.put("Malta", "115");
		countries.put("Marshall Islands", "116");
		countries.put("Martinique", "117");
		countries.put("Mauritania", "118");
		countries.put("Mauritius", "119");
		countries.put("MayotteIsland", "120");
		countries.put("Mexico", "121");
		countries.put("Midway Islands", "122");
		countries.put("Moldova", "123");
		countries.put("Monaco", "124");
		countries.put("Mongolia", "125");
		countries.put("Morocco", "126");
		countries.put("Mozambique", "127");
		countries.put("Myanmar", "128");
		countries.put("Namibia", "129");
		countries.put("Nauru", "130");
		countries.put("Nepal", "131");
		countries.put("Netherlands", "132");
		countries.put("Netherlands Antilles", "133");
		countries.put("New Caledonia", "134");
		countries.put("New Zealand", "135");
		countries.put("Nicaragua", "136");
		countries.put("Niger", "137");
		countries.put("Nigeria", "138");
		countries.put("Niue", "139");
		countries.put("Norfolk Island", "140");
		countries.put("North Korea", "141");
		countries.put("Norway", "142");
		countries.put("Oman", "143");
		countries.put("Pakistan", "144");
		countries.put("Palau", "145");
		countries.put("Palestinian Settlements", "146");
		countries.put("Panama", "147");
		countries.put("PapuaNew Guinea", "148");
		countries.put("Paraguay", "149");
		countries.put("Peru", "150");
		countries.put("Philippines", "151");
		countries.put("Poland", "152");
		countries.put("Portugal", "153");
		countries.put("Puerto Rico", "154");
		countries.put("Qatar", "155");
		countries.put("Reunion Island", "156");
		countries.put("Romania", "157");
		countries.put("Russia", "158");
		countries.put("Rwandese Republic", "159");
		countries.put("San Marino", "160");
		countries.put("Saudi Arabia", "161");
		countries.put("Sao Toma and Principe", "162");
		countries.put("Senegal", "163");
		countries.put("Serbia and Montenegro", "164");
		countries.put("Seychelles Republic", "165");
		countries.put("Sierra Leone", "166");
		countries.put("Singapore", "167");
		countries.put("Slovak Republic", "168");
		countries.put("Slovenia", "169");
		countries.put("Solomon Islands", "170");
		countries.put("Somali Democratic Republic", "171");
		countries.put("South Africa", "172");
		countries.put("South Korea", "173");
		countries.put("Spain", "174");
		countries.put("Sri Lanka", "175");
		countries.put("St Kitts - Nevis", "176");
		countries.put("St. Helena", "177");
		countries.put("St. Lucia", "178");
		countries.put("St. Pierre & Miquelon", "179");
		countries.put("St. Vincent & Grenadines", "180");
		countries.put("Sudan", "181");
		countries.put("Suriname", "182");
		countries.put("Swaziland", "183");
		countries.put("Sweden", "184");
		countries.put("Switzerland", "185");
		countries.put("Syria", "186");
		countries.put("Taiwan", "187");
		countries.put("Tajikistan", "188");
		countries.put("Tanzania", "189");
		countries.put("Thailand", "190");
		countries.put("Togolese Republic", "191");
		countries.put("Tokelau", "192");
		countries.put("Tonga Islands", "193");
		countries.put("Trinidad & Tobago", "194");
		countries.put("Tunisia", "195");
		countries.put("Turkey", "196");
		countries.put("Turkmenistan", "197");
		countries.put("Tuvalu", "198");
		countries.put("Uganda", "199");
		countries.put("Ukraine", "200");
		countries.put("United Arab Emirates", "201");
		countries.put("United Kingdom", "202");
		countries.put("United States of America", "203");
		countries.put("Uruguay", "204");
		countries.put("Uzbekistan", "205");
		countries.put("Vanuatu", "206");
		countries.put("Venezuela", "207");
		countries.put("Vietnam", "208");
		countries.put("Wake Island", "209");
		countries.put("Wallisand Futuna Islands", "210");
		countries.put("Western Samoa", "211");
		countries.put("Yemen", "212");
		countries.put("Zambia", "213");
		countries.put("Zimbabwe", "214");

	}

	/**
	 * Inner, non-static class, so it uses the enclosing activity's pd and registerUser directly.
	 * Its parameters are the five strings passed to execute, and its result is the string from
	 * registerUser.
	 */
	class RegisterUser extends AsyncTask<String, Void, String> {

		Activity activity;
		/**
		 * Holds the email from doInBackground so that onPostExecute can name it in the success
		 * message.
		 */
		String emailid = "";

		public RegisterUser(Activity syvavex) {
			super();
			activity = syvavex;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground starts, so the dialog is showing for the
			// whole request.
			pd.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			// Index 1 is the email, following the order used in the click handler's execute call.
			emailid = params[1];
			return registerUser(params[0], params[1], params[2], params[3],
					params[4]);
		}

		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();

			// registerUser always sets result to a string before returning, so this branch guards
			// only against a null passed in some other way.
			if (result == null) {
				Toast.makeText(
						activity,
						"Error processing your request. Please try again in sometime.",
						Toast.LENGTH_LONG).show();
			} else if (result.equalsIgnoreCase("done")) {
				new AlertDialog.Builder(activity)
						.setTitle("Registration Successful")
						.setMessage(
								("Your registration was successful. Please check your #1# inbox folder (and SPAM folder"
										+ " too) for the login details.")
										.replace("#1#", emailid))
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Closes the registration screen only after the user
										// acknowledges the success dialog.
										activity.finish();
									}
								})
						.setIcon(android.R.drawable.ic_dialog_alert).show();

			} else if (result.equalsIgnoreCase("error")
					|| result.length() > 50) {
				Toast.makeText(
						activity,
						"Error processing your request. Please try again in sometime.",
						Toast.LENGTH_LONG).show();
			} else {

				// A short reply containing "email" (case-sensitive) is shown as an
				// already-registered address; the reply text itself is not displayed.
				if (result.contains("email")) {
					new AlertDialog.Builder(activity)
							.setTitle("Error")
							.setMessage(
									"The Email ID you entered is already registered with us.")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									})
							.setIcon(android.R.drawable.ic_dialog_alert).show();

				} else {

					// Any other reply of 50 characters or fewer is shown to the user as the
					// reason.
					Toast.makeText(
							activity,
							"Error processing your request.\nReason: " + result,
							Toast.LENGTH_LONG).show();
				}
			}
			super.onPostExecute(result);
		}
	}
}
