/*
 * Shows an invitation form whose BCC field is prefilled from a comma-separated address string left
 * in the default shared preferences. On Send, it posts the addresses to a referral endpoint in the
 * background and also hands them to a mail app through a chooser. onCreate reads the stored
 * customer id and the address string, then clears the stored string so it is used once. sendEmail
 * splits the BCC text into the shared emailsList, starts SendEmails when there is at least one
 * address, builds an ACTION_SEND intent and finishes the activity straight away.
 */
package com.calrador.talkjockey.ui.referfriend;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.utils.TalkJockeyUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendActivity extends Activity {
	
	private TextView mainSubject;
	private ImageView cancel;
	private EditText toAddr, ccAddr, bccAddr, fromAddr, subjectTo;
	private ScrollView scroll;
	private LinearLayout bg;
	private Button send;
	/**
	 * The stored customer id, read for each instance; it keeps the empty string when the stored id
	 * is 0.
	 */
	private String REFER_CUST_ID = "";
	String path;

	private static final String PACKAGE_NAME = "com.calrador.talkjockey";
	/** Default Message shared Preferences */
	private SharedPreferences mPref;
	private SharedPreferences.Editor edit;

	/** Getting objects references and initialize **/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mytravelapp);
		
		bg =(LinearLayout)findViewById(R.id.recomend_bg);
		cancel = (ImageView) findViewById(R.id.back_tj);
		send = (Button) findViewById(R.id.send_btn);
		
		// One-shot listener: it removes itself on the first layout, using the newer removal call
		// above API 15 and the older one otherwise, and only logs the measured size of the
		// background.
		ViewTreeObserver vto = bg.getViewTreeObserver();
		vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
					bg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}else{
					bg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				Log.i("RecommendActivity", "screen w:" + bg.getWidth() + " screen h:" + bg.getHeight());
			}
		});
		
		// splitStringToArray appends to emailsList, so the list is emptied here and in onResume to
		// keep addresses from an earlier send out of the next one.
		emailsList.clear();
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		edit = mPref.edit();

		mainSubject = (TextView) findViewById(R.id.main_subject);
		toAddr = (EditText) findViewById(R.id.to_addr);		
		ccAddr = (EditText) findViewById(R.id.cc_addr);
		bccAddr = (EditText) findViewById(R.id.bcc_addr);
		fromAddr = (EditText) findViewById(R.id.from_addr);
		subjectTo = (EditText) findViewById(R.id.subject_to);
		scroll = (ScrollView) findViewById(R.id.scroll);		

		int custId = mPref.getInt(getString(R.string.cust_id), 0);
		if(custId != 0){
		 REFER_CUST_ID = "" + custId;
		}

		// Reads the addresses left by TellMyFriendsActivity, then clears the key, so opening this
		// screen again without a new selection starts with an empty BCC field.
		String allAddr = mPref.getString(getString(R.string.toaddress), "");
		bccAddr.setText(allAddr);				
		edit.putString(getString(R.string.toaddress), "");
		edit.commit();
		String myCallerId = mPref.getString(getString(R.string.pref_mycaller_id_key),
				null);
		
		// close button to cancel the email
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Send button to send the email
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String bccAddress = bccAddr.getText().toString();
				System.out.println("Send Mail " + bccAddress);
				// Whitespace-only input counts as empty and shows the toast instead of sending.
				if (!bccAddress.trim().equalsIgnoreCase("")) {
					sendEmail(bccAddress);
				} else {
					Toast.makeText(getApplicationContext(),
							"Please enter atleast one email address..",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// current screen keyboard will hide
		scroll.setOnTouchListener(new View.OnTouchListener() {
			// Returning false leaves the touch unconsumed, so the scroll view still scrolls while
			// the keyboard is hidden.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(toAddr.getWindowToken(),0);
				return false;
			}
		});

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		emailsList.clear();
	}

	// Email send button to perform intent to get mail client and send
	// multiple recipients..
	private JSONArray arrayOfEmails;
	private List<String> emailsList = new ArrayList<String>();

	public void sendEmail(String addrs) {
		
		String subject = subjectTo.getText().toString();
		
		// Returns the shared emailsList, so emails and arrayOfEmails both hold every trimmed piece
		// of the split that is not blank.
		List<String> emails = splitStringToArray(addrs);
		arrayOfEmails = new JSONArray(emails);
		
		SendEmails jsonEmail = new SendEmails();

		if (REFER_CUST_ID != null && arrayOfEmails.length() != 0) {
			jsonEmail.execute(REFER_CUST_ID, arrayOfEmails.toString());
		}
		System.out.println("arrayOfEmails" + arrayOfEmails);

		emails.toArray();

		System.out.println(addrs);
		String url1 = "http://www.app-site.example";	
        String s = "<a href =" + url1 + ">Click here to get started</a>";  
		// A stored caller id takes precedence; the phone number from TalkJockeyUtils is used only
		// when the key is absent. The result is trimmed, appended to the recommend text, and the
		// whole body is parsed as HTML.
		String myCallerId = mPref.getString(getString(R.string.pref_mycaller_id_key),
				TalkJockeyUtils.getPhoneNumber(this)).trim();
		String body = getString(R.string.recommendtxt) + myCallerId;
		
		String from = ccAddr.getText().toString();
		String to = bccAddr.getText().toString();
		
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// Every address goes in BCC, so recipients do not see each other's addresses.
		emailIntent.putExtra(Intent.EXTRA_BCC,
				emails.toArray(new String[emails.size()]));
		emailIntent.setType("text/html");
	
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				Html.fromHtml(body));
		// finish runs right after the chooser is launched, so this screen closes while the mail
		// app is open; onActivityResult also calls finish when control returns.
		startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), 0);
		finish();
	}
	

	/**
	 * Posts one JSON object to the referral endpoint, with refCustId from params[0] and emails
	 * from params[1], which goes in as a string rather than a nested array. The response is not
	 * read and failures are only printed. The returned true is not used, since no onPostExecute is
	 * defined.
	 */
	private class SendEmails extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			String s = params[0];
			try {
				HttpParams httpParameters = new BasicHttpParams();
				JSONObject json = new JSONObject();
				// Initialize
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				// Prepare a request object

				HttpPost httpPost = new HttpPost(
						"https://api.app-backend.example/app/customer/referemails");
				json.put("refCustId", params[0]);
				json.put("emails", params[1]);
				httpPost.addHeader("content-type", "application/json");
				httpPost.setEntity(new StringEntity(json.toString()));
				// Execute the request
				httpclient.execute(httpPost);

				Log.i("response : ", "" + json);
				System.out.println("Json :" + json.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

	}

	private List<String> splitStringToArray(String addrs) {
		
		String [] splitArray = addrs.split(",");
		for(int i=0;i<splitArray.length;i++){
			if(splitArray[i].trim().length() > 0)
			emailsList.add(splitArray[i].trim());	
		}
		return emailsList;
	}

	@Override
	public void onBackPressed() {		
		// The base call already finishes the activity; the BCC field is emptied afterwards.
		super.onBackPressed();
		if(bccAddr != null){
			bccAddr.setText("");
		}
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
	}
	
}
