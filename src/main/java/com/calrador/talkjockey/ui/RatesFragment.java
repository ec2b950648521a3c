/*
 * Shows call rates per destination in a list, with a search box that filters the list's adapter as
 * the user types. With a network, GetCallRatesAsyncTask requests rates, sending the cached rates
 * version, and keeps the reply in shared preferences. Without a network, the last stored JSON
 * reply is shown instead. parseCountryRatesResponse turns either source into countryList, with a
 * fixed free first row, and builds a fresh adapter. onPostExecute then attaches that adapter.
 * countryList, mRatesArrayAdapter and the two preference keys rates_sync and save_rates_string are
 * the state shared between these steps.
 */
package com.calrador.talkjockey.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.model.CountryRates;
import com.calrador.talkjockey.model.RatesArrayAdapter;
import com.calrador.talkjockey.utils.MTAUtils;
import com.calrador.talkjockey.utils.Networking;
import com.calrador.talkjockey.utils.TalkJockeyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RatesFragment extends Fragment {

	private static final String TAG = "RatesFragment";
	
	/**
	 * Rebuilt by parseCountryRatesResponse and cleared at the start of each fetch; the adapter is
	 * built over this same list.
	 */
	ArrayList<CountryRates> countryList = new ArrayList<CountryRates>();
	ArrayList<String> al ;
	RatesArrayAdapter mRatesArrayAdapter;
	private String responseString = null;
	ListView lv;

	EditText search;
	LayoutInflater lInflater;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.rates_tj, container, false);
		
		lInflater = inflater;
		al = new ArrayList<String>();
	
		  setUpList();
		  
		  lv = (ListView) v.findViewById(R.id.rates_lv_id);
		
		  
	  search = (EditText) v.findViewById(R.id.search_rates);
	  search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {

				String text;
				try {
					text = search.getText().toString()
							.toLowerCase(Locale.getDefault());

					// The adapter is null until a parse has run, so typing before then throws and
					// the empty catch turns it into a no-op.
					mRatesArrayAdapter.filter(text);

				} catch (Exception e) {}

			}
		});
	  
	  // A length above 1 detects stored data, because the missing-value default "0" is one
	  // character long; with nothing cached the list is left empty.
	  if (Networking.isNetworkAvailable(getActivity())) {
			new GetCallRatesAsyncTask().execute();
		}else if (TalkJockeyApplication.mPref.getString(getString(R.string.save_rates_string),"0").length()>1) {

				parseCountryRatesResponse(TalkJockeyApplication.mPref.getString(getString(R.string.save_rates_string),"0"));
				lv.setAdapter(mRatesArrayAdapter);
				mRatesArrayAdapter.notifyDataSetChanged();
		}
	  
	  return v;
	}
	  
	
	private void setUpList() {
		
	}
	

	 /**
	  * Does both the network call and the parsing in doInBackground; it always returns null, and
	  * the parsed rows reach the UI only through the mRatesArrayAdapter field.
	  */
	 public class GetCallRatesAsyncTask extends AsyncTask<String, Void, String> {

		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(String... params) {

			countryList.clear();
			try {
				HttpClient httpclient = MTAUtils.getHttpclient();

				HttpGet request = null;
				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

				nameValuePairs.add(new BasicNameValuePair("phoneNo", TalkJockeyUtils.getPhoneNumber(getActivity())));
				nameValuePairs.add(new BasicNameValuePair("hash",TalkJockeyUtils.gethashCode(getActivity())));
				// Sends the cached version, or "0" when none is stored.
				nameValuePairs.add(new BasicNameValuePair("version", TalkJockeyApplication.mPref.getString(getString(R.string.rates_sync),"0")));
				
				String query = URLEncodedUtils.format(nameValuePairs,"utf-8");
				request = new HttpGet("https://api.calls.example/service/customer/callrates?" + query);

				HttpResponse response = httpclient.execute(request);

				if (response.getStatusLine().getStatusCode() == 200) {

					responseString = EntityUtils.toString(response.getEntity());
					
					
					
					JSONObject retesJsonObject = new JSONObject(responseString);
					String rates_sync = retesJsonObject.getString("version");
					
					// When the server reports the cached version, the cached body is parsed
					// instead of the new one. Otherwise the new version and body are stored first,
					// and the stored copy is parsed.
					if (rates_sync.equals(TalkJockeyApplication.mPref.getString(getString(R.string.rates_sync),"0"))) {

						parseCountryRatesResponse(TalkJockeyApplication.mPref.getString(getString(R.string.save_rates_string),"0"));
						
					}else{

						// Each commit writes to disk synchronously, which is acceptable here
						// because this runs on the background thread.
						TalkJockeyApplication.mEditor.putString(getString(R.string.rates_sync), rates_sync).commit();
						TalkJockeyApplication.mEditor.putString(getString(R.string.save_rates_string), responseString).commit();
					
						parseCountryRatesResponse(TalkJockeyApplication.mPref
								.getString(getString(R.string.save_rates_string),"0"));
					}
				}else{

					// On a non-200 reply the cached rates are shown if any exist, using the same
					// length check as the offline path.
					if (TalkJockeyApplication.mPref
							.getString(getString(R.string.save_rates_string),"0").length()>1) {

							parseCountryRatesResponse(TalkJockeyApplication.mPref
									.getString(getString(R.string.save_rates_string),"0"));
					}
					
				}
					

				

			} catch (Exception e) {
				// A network or JSON failure is only printed; countryList stays cleared, or partly
				// filled if a parse stopped midway.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Please wait...");
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(String json) {

			// Null only when no parse has run at all, for example when the request threw before
			// any parse.
			if (mRatesArrayAdapter != null) {
				lv.setAdapter(mRatesArrayAdapter);
				mRatesArrayAdapter.notifyDataSetChanged();
				
			}

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

		}

	}


	/**
	 * Each entry of callRates needs destName and rate. rate goes through toString, so a number
	 * such as 0.05 and a string "0.05" both become "0.05". The fixed free row is always first. On
	 * a JSON error, the rows added so far are kept, and the code after the catch still saves them
	 * and builds the adapter. The version is written to preferences again on each call.
	 */
	public void parseCountryRatesResponse(String responseString) {

		

		try {

			JSONObject retesJsonObject = new JSONObject(responseString);

			

			String rates_sync = retesJsonObject.getString("version");
			TalkJockeyApplication.mEditor.putString(getString(R.string.rates_sync), rates_sync).commit();

			JSONArray conutry_array = retesJsonObject.getJSONArray("callRates");

			countryList.clear();
			countryList.add(new CountryRates("Calls to other Talk Jockey", "FREE"));

			for (int i = 0; i < conutry_array.length(); i++) {

				JSONObject rates = (JSONObject) conutry_array.get(i);

				countryList.add(new CountryRates(rates.getString("destName"),rates.get("rate").toString()));

			}

		} catch (Exception e) {
			e.printStackTrace();

		}


		// Saved even when the parse failed part way, so a partial or near-empty list can be
		// stored.
		TalkJockeyApplication.saveTempCountryRates(countryList);

		mRatesArrayAdapter = new RatesArrayAdapter(getActivity(), countryList);

	}

	
}
