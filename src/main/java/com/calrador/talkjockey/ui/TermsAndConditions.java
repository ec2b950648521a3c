/*
 * Shows the terms and conditions page in a WebView, loading the address from a string resource
 * with JavaScript turned on.
 */
package com.calrador.talkjockey.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.calrador.talkjockey.R;

public class TermsAndConditions extends Activity {

	private static final String TAG = "TermsAndConditions";
	private WebView web;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.terms_conditions);
		web = (WebView) findViewById(R.id.webView_layout);
		web.getSettings().setJavaScriptEnabled(true); // enable javascript
		web.loadUrl(getString(R.string.url_for_terms_conditon));
	}

	/**
	 * Only passes the change on to the superclass; if the manifest declares these changes as
	 * handled, the activity stays alive and the loaded page is not reloaded.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	
}
