/*
 * Lets the user pick a recipient for a new message from an autocomplete field backed by a contacts
 * adapter, then opens the SendMessage screen for that number and closes itself. Picking a
 * suggestion stores the number in the default shared preferences under the cont_num key and passes
 * it as the "sender" extra. On each resume the field is cleared and, when the preferences hold a
 * number under the tonumber key, that number is shown in the field. Each start also records a
 * screen view with analytics.
 */
package com.calrador.talkjockey.ui.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.normetix.ui.messages.SendMessage;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.model.Contacts;
import com.calrador.talkjockey.utils.MTAUtils;
import com.calrador.talkjockey.utils.contacts.ContactsAutocompleteAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for starting a new message: the user picks a contact from the autocomplete field, and the
 * chosen number is handed on to the conversation as its "sender" extra.
 */
public class NewMessageActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "NewMessageActivity";
	private EditText chatMsg;
	public AutoCompleteTextView searchTxt;
	private ImageButton contacts, searchDel;
	private ImageView send, backTj;
	/**
	 * Static, so one preferences object is shared by every instance of this activity; onCreate
	 * sets it, and onResume and the item-click listener read it, so onCreate must run first.
	 */
	private static SharedPreferences mPref;
	/**
	 * Created once in onCreate and reused by onResume to blank the tonumber entry.
	 */
	private SharedPreferences.Editor editor;
	private ContactsAutocompleteAdapter autoCompleteAdapter;
	private List<Contacts> cList = new ArrayList<Contacts>();
	private static final String SORT_ORDER = "lower(display_name) ASC";

	@Override
	protected void onStart() {
		super.onStart();
		// Exceptions from analytics are caught and printed, so they do not stop the screen from
		// starting.
		try {
			Tracker easyTracker = EasyTracker.getInstance(this);
			// Sets the screen name so the app view sent next is recorded under this activity.
			easyTracker.set("&cd", "NewMessageActivity");
			easyTracker.send(MapBuilder.createAppView().build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendmsgscreen);
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = mPref.edit();
		TextView hdrTitle = (TextView) findViewById(R.id.hdr_title);
		hdrTitle.setText(getResources().getString(R.string.new_msg));
		send = (ImageView) findViewById(R.id.send_new_message);
		backTj = (ImageView) findViewById(R.id.back_tj);
		backTj.setOnClickListener(this);
		contacts = (ImageButton) findViewById(R.id.search_contbtn);
		searchTxt = (AutoCompleteTextView) findViewById(R.id.edit_txt);
		chatMsg = (EditText) findViewById(R.id.new_chat_msg);
		searchDel = (ImageButton) findViewById(R.id.searchmsgdel);
		searchTxt.setText("");

		// Enter key-down in the message field calls sendNewMsg and consumes the event; other keys
		// and the Enter key-up fall through to default handling.
		chatMsg.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					sendNewMsg();
					return true;
				}
				return false;
			}
		});

		// Enter in the search field moves focus to the message field instead of being handled by
		// the field itself; only the key-down is consumed.
		searchTxt.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					searchTxt.clearFocus();
					chatMsg.requestFocus();

					return true;
				}
				return false;
			}
		});

		searchTxt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the clear button only while the field has text, e.g. typing one character
				// shows it and deleting that character hides it again.
				if (searchTxt.getText().length() > 0) {
					searchDel.setVisibility(View.VISIBLE);
				} else {
					searchDel.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}

		});
		autoCompleteAdapter = new ContactsAutocompleteAdapter(
				getApplicationContext());
		searchTxt.setAdapter(autoCompleteAdapter);
		// AutoCompleteTextView treats a threshold of 0 or less as 1, so suggestions start after
		// one typed character.
		searchTxt.setThreshold(0);
		searchTxt.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {

				hideSoftKeyboard();
				// The number comes from the tapped row's tag, not from the adapter item, so each
				// row must be tagged with its number as a String or this cast throws
				// ClassCastException.
				String number = (String) v.getTag();
				SharedPreferences.Editor edit = mPref.edit();
				edit.putString(getString(R.string.cont_num), number);
				// commit writes synchronously, so the number is stored before the next screen
				// starts.
				edit.commit();
				System.out.println("clicked Contact: " + number);
				Intent intent = new Intent(getApplicationContext(),SendMessage.class);
				intent.putExtra("sender", number);
				startActivity(intent);
				// Finishing removes this screen, so Back from the conversation does not return
				// here.
				finish();

			}
		});

		searchDel.setOnClickListener(this);
		contacts.setOnClickListener(this);
		send.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_tj:
			break;
		}

	}

	private void sendNewMsg() {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the field first so an earlier entry does not remain when no new number is
		// waiting.
		searchTxt.setText("");
		String number = mPref.getString(getString(R.string.tonumber), "");
				Log.i(TAG, "onResume");
		// Only a stored number fills the field; the default and a consumed (empty) value do not.
		if (!TextUtils.isEmpty(number)) {
			searchTxt.setText(number);
			Log.e(TAG, " onResume Number: " + searchTxt.getText().toString());
			// Blanking the key right after reading it means the number fills the field on this
			// resume only; a later resume finds it empty.
			editor.putString(getString(R.string.tonumber), "");
			editor.commit();
			// The field keeps the raw value; only this local copy is normalised for the checks
			// below.
			number = MTAUtils.formateNumber(number);
			if(!TextUtils.isEmpty(number)){
				if(MTAUtils.isNumber(number)){
				
				}
			}
			
		}
	}

	/**
	 * Hides the soft keyboard for the window that holds the search field; flag 0 adds no extra
	 * conditions.
	 */
	public void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchTxt.getWindowToken(), 0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
