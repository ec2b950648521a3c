/*
 * Shows a phone keypad whose buttons insert characters at the cursor of a number field and play
 * matching DTMF tones, then places calls through a bound SIP service and shows an account balance
 * fetched over HTTP. onAttach binds the service and onDetach unbinds it; the connection callbacks
 * set and clear the service field that placeCallWithOption checks before dialing. Shared
 * preferences carry state between screens: the last called number, a number handed in for dialing,
 * a balance-request flag and the cached balance. onResume reads these preferences, refills the
 * field and may start a BalanceRequest, whose result updates this screen and other screens through
 * their static setters. The balance view and the preference handles are static, so static methods
 * can reach the most recently created view.
 */
package com.calrador.talkjockey.ui.dialpad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import com.normetix.api.ISipService;
import com.normetix.api.SipManager;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.db.DBProvider;
import com.normetix.utils.DialingFeedback;
import com.normetix.utils.PreferencesWrapper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.model.UserSettings;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.ui.BuyCreditFragment;
import com.calrador.talkjockey.utils.AppPreferences;
import com.calrador.talkjockey.utils.Log;
import com.calrador.talkjockey.utils.Networking;
import com.calrador.talkjockey.utils.TalkJockeyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the single click listener; onClick dispatches on the view id for every keypad, call,
 * clear, contacts and add-contact view wired up in onCreateView.
 */
public class DialerFragment extends Fragment implements OnClickListener {
	/**
	 * Number edit text
	 */
	private EditText number;

	/**
	 * Container acting as the call button; it is made non-clickable for a few seconds after each
	 * placed call.
	 */
	private LinearLayout call;
	/**
	 * Backspace button; its image switches between the active cross and the idle clear drawable
	 * depending on whether the number field holds text.
	 */
	private ImageView clear;

	private ImageView contacts;
	private ImageView addContact;
	private static final String TAG = "DialerFragment";
	private DialingFeedback dialFeedback;
	private PreferencesWrapper prefsWrapper;
	private static Animation mRotateAnim;
	/**
	 * Static so that setBalance and BalanceRequest can update the balance view from outside the
	 * instance; it stays null until onCreateView has run at least once.
	 */
	private static TextView balance_txt;
	private ProgressBar mProgressBar;
	/**
	 * Holds "WiFi", "3G" or an empty string, refreshed from the connectivity service in
	 * onCreateView and onResume.
	 */
	private static String currentConnection = "";
	private Map<String, String> bal = new HashMap<String, String>();
	AlertDialog alert;
	public static String is_call_occured = "NO";
	public String is_get_bal = "NO";
	private PhoneNumberFormattingTextWatcher digitFormater;
	private static DialerFragment instance;
	/**
	 * Both are assigned in onCreateView, so onClick and onResume, which read and write through
	 * them, depend on a view having been created first.
	 */
	private static SharedPreferences mPref;
	private static SharedPreferences.Editor editor;
	/**
	 * Set in onCreate, so it always points at the fragment created most recently, not necessarily
	 * one that is currently shown.
	 */
	public static DialerFragment dialer_istance = null;

	/**
	 * Returns null until a DialerFragment has passed through onCreate.
	 */
	public static DialerFragment getInstance() {

		return dialer_istance;
	}

	ConnectivityManager conMan;
	private UserSettings userSettings;
	private ImageView one, two, three, four, five, six, seven, eight, nine,
			zero;

	private ImageView star, hash;

	/**
	 * Created for each view in onCreateView on the DTMF audio stream at volume 70, and released in
	 * onDestroyView.
	 */
	private ToneGenerator tone;
	private static final int TONE_LENGTH_MS = 150;

	public AppPreferences mAppPreferences;

	/**
	 * Service binded for current activity
	 */
	private ISipService service;

	JSONArray settings = new JSONArray();

	/**
	 * Binding completes asynchronously, so service stays null for a short time after onAttach; a
	 * call placed in that window does nothing.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}

	};

	/**
	 * Reports a screen view to analytics each time the fragment starts; any failure is only
	 * printed and does not block the screen.
	 */
	@Override
	public void onStart() {
		super.onStart();
		try {
			Tracker track = EasyTracker.getInstance(getActivity());
			track.set(Fields.SCREEN_NAME, "DialerFragment");
			track.send(MapBuilder.createAppView().build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the SIP service if it is not already running, and setPackage limits
	 * the intent to this application's own package. The dialing feedback helper is created once
	 * and resumed on every attach.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Start service
		Intent serviceIntent = new Intent(SipManager.INTENT_SIP_SERVICE);
		serviceIntent.setPackage(activity.getPackageName());
		getActivity().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

		if (prefsWrapper == null) {
			prefsWrapper = new PreferencesWrapper(getActivity());
		}

		if (dialFeedback == null) {
			dialFeedback = new DialingFeedback(getActivity(), false);
		}
		dialFeedback.resume();
	}

	/**
	 * Unbinding is guarded because unbindService throws when the connection is not currently
	 * bound.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		try {
			getActivity().unbindService(connection);
		} catch (Exception e) {
			Log.w(TAG, "Unable to un bind", e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		mAppPreferences = new AppPreferences(getActivity());

		dialer_istance = this;
		if (prefsWrapper == null) {
			prefsWrapper = new PreferencesWrapper(getActivity());

		}
	}

	/**
	 * Without a container no view is built and null is returned, but the preferences are still
	 * assigned before that check. Button sizes are set later, once the first layout pass has
	 * measured the keypad.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		getActivity()
				.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Log.i(TAG, "onCreateView");
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = mPref.edit();
		if (container == null) {
			return null;
		}
		digitFormater = new PhoneNumberFormattingTextWatcher();
		View v = inflater.inflate(R.layout.dialer, container, false);

		number = (EditText) v.findViewById(R.id.dial_numer_edittext);

		clear = (ImageView) v.findViewById(R.id.dial_clear_btn);

		zero = (ImageView) v.findViewById(R.id.dial_zero_btn);

		one = (ImageView) v.findViewById(R.id.dial_one_btn);
		two = (ImageView) v.findViewById(R.id.dial_two_btn);
		three = (ImageView) v.findViewById(R.id.dial_three_btn);
		four = (ImageView) v.findViewById(R.id.dial_four_btn);
		five = (ImageView) v.findViewById(R.id.dial_five_btn);
		six = (ImageView) v.findViewById(R.id.dial_six_btn);
		seven = (ImageView) v.findViewById(R.id.dial_seven_btn);
		eight = (ImageView) v.findViewById(R.id.dial_eight_btn);
		nine = (ImageView) v.findViewById(R.id.dial_nine_btn);

		star = (ImageView) v.findViewById(R.id.dial_star_btn);
		hash = (ImageView) v.findViewById(R.id.dial_hash_btn);

		contacts = (ImageView) v.findViewById(R.id.dial_contacts_btn);
		call = (LinearLayout) v.findViewById(R.id.dialer_call_btn);

		mProgressBar = (ProgressBar) v.findViewById(R.id.balance_indicator);
		balance_txt = (TextView) v.findViewById(R.id.balance_txt);

		// Shows the cached balance, or "0.00", until a BalanceRequest replaces it.
		balance_txt.setText(TalkJockeyApplication.mPref.getString(
				getString(R.string.balance), "0.00"));

		final TextView dialerserarchtext = (TextView) v
				.findViewById(R.id.dialerserarchtext);
		addContact = (ImageView) v.findViewById(R.id.add_contact);
		// Stays hidden until the typed number finds no matching contact.
		addContact.setVisibility(View.INVISIBLE);
		dialerserarchtext.setOnClickListener(this);
		addContact.setOnClickListener(this);

		final LinearLayout dialerView = (LinearLayout) v
				.findViewById(R.id.dialerview);

		// The first keypad row is the reference for sizing: its height decides how much room three
		// square digits need.
		final TableRow tableRow = (TableRow) v.findViewById(R.id.numberRow1);

		// Size the keypad buttons once the layout has been measured
		ViewTreeObserver vto = dialerView.getViewTreeObserver();
		// The listener removes itself on its first call, so the sizing runs once per view. API 16
		// and later use removeOnGlobalLayoutListener; older releases only have
		// removeGlobalOnLayoutListener.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					dialerView.getViewTreeObserver()
							.removeOnGlobalLayoutListener(this);
				} else {
					dialerView.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);
				}

				int trHeight = tableRow.getHeight();
				int trWidth = tableRow.getWidth();
				// Three digit buttons are treated as squares of the row height.
				int widthOfDigits = (int) (trHeight * 3f);
				int margin = 0;
				// Spare width is split into side margins, roughly spare / 9.6 per side. For a row
				// of 720 by 150: 720 - 450 = 270, then 270 / 4 = 67, then 67 / 2.4 = 27. A row
				// narrower than three squares gets no margin.
				if (widthOfDigits < trWidth) {
					margin = trWidth - widthOfDigits;
					Log.e(TAG, "margin: " + margin);

					margin = (int) (margin / 4.0f);
					margin = (int) (margin / 2.4f);
					Log.e(TAG, "margin: " + margin);
				}

				// Each button is a seventh of the whole dialer height, so a dialer 1050 high gives
				// 150 by 150 buttons.
				int digithight = (int) (dialerView.getHeight() / 7.0f);

				// The call button spans its own margins plus almost two row heights, and the full
				// height of its row.
				int callWidth = (int) (2f * margin) + (int) (trHeight * 1.9f);

				Log.i(TAG,
						"screen w:" + dialerView.getWidth() + " screen h:"
								+ dialerView.getHeight() + " , " + digithight);

				// Every digit button and the contacts button share one square parameter object
				// that carries the same horizontal margins.
				LayoutParams params = new LayoutParams(digithight, digithight);
				LayoutParams callParams = new LayoutParams(callWidth, LayoutParams.MATCH_PARENT);
				params.setMargins(margin, 0, margin, 0);
				callParams.setMargins(margin, 0, margin, 0);
				one.setLayoutParams(params);
				two.setLayoutParams(params);
				three.setLayoutParams(params);
				four.setLayoutParams(params);
				five.setLayoutParams(params);
				six.setLayoutParams(params);
				seven.setLayoutParams(params);
				eight.setLayoutParams(params);
				nine.setLayoutParams(params);
				hash.setLayoutParams(params);
				star.setLayoutParams(params);
				zero.setLayoutParams(params);
				contacts.setLayoutParams(params);
				call.setLayoutParams(callParams);
			}
		});
		instance = this;

		tone = new ToneGenerator(AudioManager.STREAM_DTMF, 70);
		conMan = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// Network type 1 is Wi-Fi and 0 is mobile; either may have no network info on a device.
		// Unlike onResume, no branch clears currentConnection when neither is connected.
		if (conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
				&& conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {
			currentConnection = "WiFi";
		} else if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
				&& conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()) {
			currentConnection = "3G";
		}

		// Rotation animation is loaded from resources into a static field.
		mRotateAnim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.rotate_and_scale);

		// Bind some events
		number.setOnClickListener(this);
		zero.setOnClickListener(this);
		one.setOnClickListener(this);
		two.setOnClickListener(this);
		three.setOnClickListener(this);
		four.setOnClickListener(this);
		five.setOnClickListener(this);
		six.setOnClickListener(this);
		seven.setOnClickListener(this);
		eight.setOnClickListener(this);
		nine.setOnClickListener(this);
		star.setOnClickListener(this);
		hash.setOnClickListener(this);

		call.setOnClickListener(this);
		clear.setOnClickListener(this);
		contacts.setOnClickListener(this);

		// Long-pressing zero on an empty (trimmed) field inserts "+", and otherwise inserts "0".
		// Returning true consumes the press, so the click handler does not insert a second zero or
		// play a tone.
		zero.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				android.util.Log.i(TAG, "onLongClick");
				int length = number.getText().toString().trim().length();
				if (length == 0) {
					insertDigit("+");
				} else {
					insertDigit("0");
				}

				return true;
			}
		});

		// Long press empties the whole field. Because it returns false, the click may still
		// follow, but it finds an empty field and deletes nothing.
		clear.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				number.setText("");
				return false;
			}
		});

		number.addTextChangedListener(digitFormater);

		number.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {


				// On each change a non-empty field shows the cursor and looks up a contact name
				// for the current text. A match is shown and the add-contact button hidden; no
				// match clears the label and offers the add-contact button. This lookup queries
				// the contacts provider on the UI thread for every keystroke.
				if (number.getText().length() != 0) {
					number.setCursorVisible(true);
					clear.setImageResource(R.drawable.cross_btn_sel);

					String name = getNameDetailsByNumber(getActivity()
							.getApplicationContext(), number.getText()
							.toString());
					if (name != "") {
						addContact.setVisibility(View.INVISIBLE);
						dialerserarchtext.setText(name);
					} else {
						addContact.setVisibility(View.VISIBLE);
						dialerserarchtext.setText("");
					}
				} else {
					number.setCursorVisible(false);
					clear.setImageResource(R.drawable.clear_btn);
					dialerserarchtext.setText("");
					addContact.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Long press only reveals the cursor; returning false lets the normal long-press handling
		// continue.
		number.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				number.setCursorVisible(true);
				if (number.getText().length() > 0)
					clear.setImageResource(R.drawable.cross_btn_sel);

				return false;
			}
		});

		// The event is passed to the view itself, so taps still move the cursor. The soft keyboard
		// is then hidden, so digits enter only through the keypad. Returning true stops any
		// further touch handling.
		number.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.onTouchEvent(event);
				InputMethodManager imm = (InputMethodManager) v.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return true;
			}
		});

		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_contact:
			addContact();
			break;
		case R.id.dial_clear_btn:
			// Deletes the single character before the cursor. With "12|3" the "2" is removed,
			// leaving "13"; with the cursor at position 0, or a field holding only whitespace,
			// nothing changes.
			String digits = number.getText().toString().trim();
			if (digits.length() != 0) {
				if (number.getSelectionStart() != 0) {
					Editable text = number.getText();
					text.delete(number.getSelectionStart() - 1,
							number.getSelectionStart());
				}

			}

			break;
		case R.id.dialerserarchtext:
			addContact();
			break;
		case R.id.dial_one_btn:
			insertDigit("1");
			// Stopping first cuts off the previous tone so rapid taps don't overlap.
			tone.stopTone();
			tone.startTone(ToneGenerator.TONE_DTMF_1, TONE_LENGTH_MS);
			break;
		case R.id.dial_two_btn:
			insertDigit("2");
			tone.stopTone();
			tone.startTone(ToneGenerator.TONE_DTMF_2, TONE_LENGTH_MS);
			break;
		case R.id.dial_three_btn:
			insertDigit("3");
			tone.stopTone();
			tone.startTone(ToneGenerator.TONE_DTMF_3, TONE_LENGTH_MS);
			break;
		case R.id.dial_four_btn:
			insertDigit("4");
			tone.stopTone();
			tone.startTone(ToneGenerator.TONE_DTMF_4, TONE_LENGTH_MS);
			break;
		case R.id.dial_five_btn:
			insertDigit("5");
			tone.stopTone();
			tone.startTone(ToneGenerator.TONE_DTMF_5, TONE_LENGTH_MS);
			break;
		case R.id.dial_six_btn:
			insertDigit("6");
			tone.stopTone();
			tone.startTone(ToneGenerator.TONE_DTMF_6, TONE_LENGTH_MS);
			break;
		case R.id.dial_seven_btn:
			insertDigit("7");
			tone.stopTone();
			tone.startTone(ToneGenerator.TONE_DTMF_7, TONE_LENGTH_MS);
			break;
		case R.id.dial_eight_btn:
			insertDigit("8");
			tone.stopTone();
			tone.startTone(ToneGenerator.TONE_DTMF_8, TONE_LENGTH_MS);
			break;
		case R.id.dial_nine_btn:
			insertDigit("9");
			tone.stopTone();
			tone.startTone(ToneGenerator.TONE_DTMF_9, TONE_LENGTH_MS);
			break;
		case R.id.dial_star_btn:
			insertDigit("*");
			tone.stopTone();
			tone.startTone(ToneGenerator.TONE_DTMF_S, TONE_LENGTH_MS);
			break;
		case R.id.dial_zero_btn:
			insertDigit("0");
			tone.stopTone();
			tone.startTone(ToneGenerator.TONE_DTMF_0, TONE_LENGTH_MS);
			break;
		case R.id.dial_hash_btn:

			insertDigit("#");
			tone.stopTone();
			// TONE_DTMF_P is the ToneGenerator tone for the pound key, as TONE_DTMF_S is for the
			// star key.
			tone.startTone(ToneGenerator.TONE_DTMF_P, TONE_LENGTH_MS);
			break;
		// Opens the in-app contacts list; a failure to start it is only printed.
		case R.id.dial_contacts_btn:
			try {
				Intent intent = new Intent(getActivity(),
						ContactsActivity.class);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		case R.id.dialer_call_btn:
			String num = number.getText().toString().trim();
			Log.i(TAG, "original number: " + num);

			// With an empty field the call button dials nothing: it refills the field with the
			// last called number from preferences, so a second press places the call.
			if (num.length() == 0) {
				Log.i(TAG, "entered number: " + num);
				String lastNo = mPref.getString(
						getString(R.string.lastcall_number), "");
				insertDigit(lastNo);

				if (lastNo.length() != 0) {
					clear.setImageResource(R.drawable.cross_btn_sel);
				}
			} else {
				// A non-empty number goes to placeCallWithOption, and any exception it raises is
				// swallowed, so the press then has no visible effect.
				try {
					Bundle b = new Bundle();
					placeCallWithOption(num, b);
				} catch (Exception e) {
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Starts the call screen in a new task with a "csip" URI built from the canonical contact form
	 * of the number and account id 1. A null or empty number does nothing.
	 */
	public void placeCall(String number) {
		if (!TextUtils.isEmpty(number)) {
			Intent it = new Intent(getActivity(), IncomingCallActivity.class);
			it.putExtra("NUMBER", number);
			it.setData(SipUri.forgeSipUri("csip",
					SipUri.getCanonicalSipContact(number, false)));
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.putExtra(SipProfile.FIELD_ACC_ID, 1L);
			startActivity(it);
		}
	}

	/**
	 * Opens the system insert-contact screen with the typed number already filled in.
	 */
	private void addContact() {
		Intent in = new Intent(Intent.ACTION_INSERT);
		in.putExtra(Intents.Insert.PHONE, number.getText());
		in.setType("vnd.android.cursor.dir/raw_contact");
		startActivity(in);
	}

	/**
	 * Loads the stored SIP profile for the given database id with the full account projection.
	 */
	public SipProfile getAccountById(long accountId) {
		return SipProfile.getProfileFromDbId(getActivity(),
				accountId, DBProvider.ACCOUNT_FULL_PROJECTION);
	}

	/**
	 * Inserts at the cursor rather than appending, so digits can be typed in the middle of the
	 * number; longer strings such as a stored last number go in as one piece.
	 */
	public void insertDigit(String digit) {
		Editable text = number.getText();
		text.insert(number.getSelectionStart(), digit);
	}

	/**
	 * Nothing happens until the service is bound. Separators are stripped before dialing, so
	 * "(555) 123-4567" becomes "5551234567", while the number as typed is what gets saved as the
	 * last call.
	 */
	private void placeCallWithOption(String num, Bundle options) {

		if (service != null) {
			android.util.Log.e(TAG, "=== num === " + num);
			String toCall = PhoneNumberUtils.stripSeparators(num);
			android.util.Log.e(TAG, "=== toCall after Strips === " + toCall);
			if (!TextUtils.isEmpty(toCall)) {
				try {
					Bundle extra_header = new Bundle();
					Bundle b = new Bundle();

					// The call goes out on account 1 with an extra SIP header, X-PSTN set to
					// INT_CALL, passed in the options bundle.
					extra_header.putString("X-PSTN", "INT_CALL");
					b.putBundle("opt_call_extra_headers", extra_header);

					// The flag and the last number are committed before the service is asked to
					// call. commit writes synchronously, so the number can still be redialed if
					// the call attempt then fails.
					TalkJockeyApplication.mEditor.putBoolean(
							getString(R.string.dissable_multiple_calls), true)
							.putString(getString(R.string.lastcall_number), num)
							.commit();
					dissableCallButtonForFewSeceonds();
					service.makeCallWithOptions(toCall, 1, b);
				} catch (RemoteException e) {
					Log.e(TAG, "Service can't be called to make the call");
				}
			}
		}
	}

	/**
	 * Blocks repeated taps for 4000 ms. The Handler is created on the UI thread, so re-enabling
	 * also happens there.
	 */
	private void dissableCallButtonForFewSeceonds() {
		call.setClickable(false);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				call.setClickable(true);

			}
		}, 4000);

	}

	/**
	 * Each resume clears the field and refreshes the connection type. A number handed in under the
	 * preference key is inserted once and the key is then emptied, so it is not inserted again on
	 * the next resume. A balance request starts only when the request flag is set and a network is
	 * available.
	 */
	@Override
	public void onResume() {
		super.onResume();
		android.util.Log.i(TAG, "DialerFragment onResume ");

		number.setText("");
		conMan = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		if (conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
				&& conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting())

		{
			currentConnection = "WiFi";
		} else if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
				&& conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()) {
			currentConnection = "3G";
		} else {

			currentConnection = "";
		}

		mPref.getBoolean("IS_FIRST_TIME_LOGIN", true);

		String activePin = mPref.getString(
				getString(R.string.pref_active_pin_key), null);
		if (activePin == null) {
			getAllPinsBalance();
		}

		String dialNum = mPref.getString(getString(R.string.number), "");
		if (dialNum != "") {
			insertDigit(dialNum);
			editor.putString(getString(R.string.number), "");
			editor.commit();
			if (dialNum.length() != 0) {
				clear.setImageResource(R.drawable.cross_btn_sel);
			}

		}

		if ((prefsWrapper != null)
				&& (prefsWrapper
						.getPreferenceBooleanValue(getString(R.string.balance_request_flag)))) {
			if (Networking.isNetworkAvailable(getActivity())) {

				new BalanceRequest().execute();
			}
		}

	}

	/**
	 * Frees the native tone resources; the next onCreateView creates a new generator.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (tone != null) {
			tone.release();
		}
	}

	/**
	 * Sets the shared call marker to "YES".
	 */
	public static void getbalancetask() {
		if (is_call_occured != null)
			is_call_occured = "YES";
	}

	/**
	 * Shows a dialog that cannot be dismissed with back and whose title text auto-links any links
	 * or numbers. Yes opens the system Wi-Fi settings; no only closes the dialog.
	 */
	public void enableWifiSettings() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		TextView lDialogTextView = new TextView(getActivity());

		lDialogTextView.setAutoLinkMask(Linkify.ALL);
		lDialogTextView.setPadding(10, 10, 10, 10);
		lDialogTextView.setText(getString(R.string.wifi_text));

		builder.setCustomTitle(lDialogTextView)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(
										Settings.ACTION_WIFI_SETTINGS);
								startActivity(intent);
							}
						})
				.setNeutralButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		builder.create().show();

	}

	public void getAllPinsBalance() {

	}

	/**
	 * Writes default settings only for a non-null pin that has no stored value yet, so existing
	 * settings are never overwritten. They are stored as a JSON array in the order receive calls,
	 * calling on 3G, cellular fallback, remember login, giving "[true,true,true,true]".
	 */
	public void setUserSettingValues(String activepin) {
		SharedPreferences.Editor edit = mPref.edit();
		if ((activepin != null)
				&& (mPref.getString(activepin, null) == null)) {
			JSONArray defaults = new JSONArray();
			Log.i(TAG, "set the defualt settings at first time login.");
			UserSettings userSettings = new UserSettings(true, true, true, true);
			defaults.put(userSettings.isReceiveCalls());
			defaults.put(userSettings.isCallingOn3g());
			defaults.put(userSettings.isCellularFallbak());
			defaults.put(userSettings.isRememberLogin());
			edit.putString(activepin, defaults.toString());
			edit.commit();

		}
	}

	public void updateMycallerId(String myCallerId) {

	}

	public static void updateConnection() {

	}
	
	/**
	 * Looks the number up through the contacts PhoneLookup filter URI and returns the first
	 * display name. It returns an empty string when nothing matches or the query yields no cursor,
	 * and any cursor it gets is closed.
	 */
	public static String getNameDetailsByNumber(Context act, String number) {
		String name = "";

		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String[] projection = new String[] { ContactsContract.Data.DISPLAY_NAME };

		Cursor people = act.getContentResolver().query(uri, projection,

		ContactsContract.PhoneLookup.NUMBER + " = ?",
				new String[] { number },

				null);
		if (people != null) {
			while (people.moveToNext()) {
				int indexName = people
						.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);

				name = people.getString(indexName);

				break;
			}
			people.close();

		}
		return name;
	}
	
	/**
	 * Safe to call before any view exists, because a null view is skipped.
	 */
	public static void setBalance(String balance) {
		if (balance_txt != null) {
			balance_txt.setText(balance);
		}
	}

	/**
	 * Inner class, so it reads and updates the fragment's progress bar, preferences and app
	 * preferences directly. The progress bar replaces the balance text while the request runs.
	 */
	public class BalanceRequest extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {

			mProgressBar.setVisibility(View.VISIBLE);
			balance_txt.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(String... params) {

			// Returns the raw response body for any HTTP status, or null when the request or
			// reading fails. onPostExecute takes only a body holding a balance.
			String responseString = null;
			try {
				HttpClient httpclient = new DefaultHttpClient();

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// The phone number and the hash code are sent as URL-encoded UTF-8 query
				// parameters.
				nameValuePairs.add(new BasicNameValuePair("phoneNo",
						TalkJockeyUtils.getPhoneNumber(getActivity())));
				nameValuePairs.add(new BasicNameValuePair("hash", TalkJockeyUtils.gethashCode(getActivity())));

				String query = URLEncodedUtils.format(nameValuePairs,
						"utf-8");

				HttpGet request = new HttpGet(
						"https://api.voiceapp.example/voiceapp/customer/balance?"
								+ query);

				HttpResponse response = httpclient.execute(request);
				int responceCode = response.getStatusLine().getStatusCode();
				responseString = EntityUtils.toString(response.getEntity());

				if (responceCode == 200) {
					Log.e("Balance Responce", " balance: " + responseString
							+ "responceCode: " + responceCode);
				}

			} catch (Exception e) {
				Log.e(TAG, "Error while getting balance:" + e);

			}
			return responseString;

		}

		@Override
		protected void onPostExecute(String balance) {
			String bal = "0.00";

			// Only a body holding a balance clears the request flag in both preference stores,
			// resets the call state and is shown and saved as the balance. Any other body, such as
			// an error page, keeps the old balance and the flag, so the next resume asks again.
			// The strings come from the application, as the fragment may be detached by now.
			if (balance != null) {
				try {

					JSONObject json = new JSONObject(balance);
					// A body that is not a JSON object, or one without a "balance" key, throws
					// here and falls into the empty catch, so none of the steps below run.
					bal = json.getString("balance");
					Log.e(TAG, "====bal" + bal);

					DialerFragment.this.prefsWrapper
							.setPreferenceBooleanValue(
									TalkJockeyApplication.mContext.getString(R.string.balance_request_flag),
									false);
					TalkJockeyApplication.mEditor.putBoolean(
							TalkJockeyApplication.mContext.getString(R.string.balance_request_flag), false)
							.commit();
					mAppPreferences.saveCallOcceredState(0);

					if (balance_txt != null) {
						balance_txt.setText(bal);
					}
					// Pushes the new balance to the slider menu and the buy-credit screen through
					// their static setters, then caches it in application preferences.
					SliderActivity.setbalance(bal);
					BuyCreditFragment.setBalance(bal);
					TalkJockeyApplication.mEditor.putString(
							TalkJockeyApplication.mContext.getString(R.string.balance), bal).commit();
				} catch (Exception e) {

				}

				mProgressBar.setVisibility(View.GONE);
				balance_txt.setVisibility(View.VISIBLE);

			}
			// Hides the spinner and shows the balance text in every case, including a null
			// response, so the progress bar never stays visible after a failed request.
			mProgressBar.setVisibility(View.GONE);
			balance_txt.setVisibility(View.VISIBLE);

		}

	}

}
