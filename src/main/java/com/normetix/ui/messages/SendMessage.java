/*
 * Shows the message thread with one phone number and sends new messages through a bound SIP
 * service. onCreate sizes the header and input bar, binds the service, wires the send, call and
 * back controls, and registers a broadcast receiver that refreshes the list. onResume picks the
 * number (intent extra "sender", else the preference read in onCreate), queries the database for
 * day-grouped messages and installs an SmsHistoryAdapter that draws one header per day and one
 * bubble per message of that day. Static fields (number, mAdapter, listView, mList, sendMessage)
 * let outside code reach the live screen and refresh it. MTAUtils.setFLAG and
 * SipNotifications.setViewingMessageFrom are turned on in onResume and turned off in onPause and
 * onDestroy.
 */
package com.normetix.ui.messages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.normetix.api.ISipService;
import com.normetix.service.SipNotifications;
import com.normetix.service.SipService;
import com.normetix.utils.PreferencesWrapper;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyDBHelper;
import com.calrador.talkjockey.model.Message;
import com.calrador.talkjockey.model.UserSettings;
import com.calrador.talkjockey.ui.BuyCreditFragment;
import com.calrador.talkjockey.ui.SipHome;
import com.calrador.talkjockey.ui.addcredit.AddCreditFragment;
import com.calrador.talkjockey.utils.MTAUtils;
import com.calrador.talkjockey.UCConstants;
import com.calrador.talkjockey.utils.TalkJockeyUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class SendMessage extends Activity {

	private static final String TAG = "SendMessage";

	private static String toContactNumber = "";

	/**
	 * Static, so other code can refresh the list; replaced on each onResume that has a number and
	 * by createList, and updateListView does nothing while it is null.
	 */
	public static SmsHistoryAdapter mAdapter;

	private TextView contName;

	private TextView contNumber;

	private EditText chatMsg;

	private ImageView send;

	private LinearLayout back;

	/**
	 * Filled by GetSMSlHistory on a background thread and cleared by updateView; a copy-on-write
	 * list lets those adds run while another thread iterates a snapshot.
	 */
	private static List<Message> mList;

	private static ListView listView;

	private static SharedPreferences mPref;

	private SharedPreferences.Editor editor;

	private UserSettings userSettings;

	private PhoneNumberFormattingTextWatcher digitFormater;

	private PreferencesWrapper mPreferencesWrapper;

	/**
	 * Shared by every bubble that addView adds: full width, height from content.
	 */
	private LinearLayout.LayoutParams params;

	Map<String, Bitmap> map = new HashMap<String, Bitmap>();

	/**
	 * Boolean flags indexed by position, serialised to preferences by updateSettings.
	 */
	JSONArray settings = new JSONArray();

	public static Context mContext;

	private ISipService service;

	private SipNotifications mSipNotifications;

	AlertDialog alert;

	/**
	 * Reports a screen view named by TAG; analytics errors are only printed so they can't stop the
	 * activity from starting.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		try {
			Tracker track = EasyTracker.getInstance(this);

			track.set("&cd", TAG);

			track.send(MapBuilder.createAppView().build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static conversation number: seeded in onCreate from the "notification_contact_number"
	 * preference, then overwritten in onResume whenever the intent has extras, even with null when
	 * "sender" is absent.
	 */
	static String number;

	/**
	 * service stays null until the bind completes and again after a disconnect, so sendNewMsg and
	 * placeCallWithOption check it before use.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
		};

		public void onServiceDisconnected(ComponentName className) {
			service = null;
		};
	};

	static SendMessage sendMessage = null;

	/**
	 * Returns the activity set by the most recent onCreate, or null if none has run in this
	 * process.
	 */
	public static SendMessage getInstance() {
		return sendMessage;
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendmsg);
		mContext = this;
		sendMessage = this;

		mSipNotifications = new SipNotifications(this);

		mPreferencesWrapper = new PreferencesWrapper(this);
		params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		DisplayMetrics display = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(display);

		// Binding is asynchronous; the send and call paths see a null service until
		// onServiceConnected runs.
		bindService(new Intent(this, SipService.class), connection,
				Context.BIND_AUTO_CREATE);

		int deviceHeight = display.heightPixels;
		// Header and input bar each take a tenth of the screen height, e.g. 1920 px tall gives 192
		// px.
		int homeHeaderHeight = (int) (deviceHeight * 0.1f);

		RelativeLayout hdrLayout = (RelativeLayout) findViewById(R.id.msg_hdr_layout);
		LinearLayout msgFieldLayout = (LinearLayout) findViewById(R.id.msg_edit_text_layout);
		ViewGroup.LayoutParams hdrParams = hdrLayout
				.getLayoutParams();
		ViewGroup.LayoutParams msgFieldParams = msgFieldLayout
				.getLayoutParams();
		// The existing LayoutParams objects are changed in place before the first layout pass, so
		// the new sizes apply without calling setLayoutParams.
		hdrParams.height = homeHeaderHeight;
		hdrParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		msgFieldParams.height = homeHeaderHeight;
		msgFieldParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
		mPref = PreferenceManager.getDefaultSharedPreferences(this
				.getApplicationContext());
		editor = mPref.edit();
		number = mPreferencesWrapper
				.getPreferenceStringValue("notification_contact_number");

		Log.e(TAG, "Number : " + number);

		mList = new CopyOnWriteArrayList<Message>();

		contName = (TextView) findViewById(R.id.send_cont_name);
		contNumber = (TextView) findViewById(R.id.send_cont_number);

		chatMsg = (EditText) findViewById(R.id.send_chat_input);
		send = (ImageView) findViewById(R.id.send_send_message);

		// Send starts disabled; the text watcher enables it once the input holds non-blank text.
		send.setEnabled(false);
		send.setImageResource(R.drawable.rocket_dissable);
		back = (LinearLayout) findViewById(R.id.back_tj);

		ImageView contactPerson = (ImageView) findViewById(R.id.contact_per);
		final ImageView callBtn4mMsg = (ImageView) findViewById(R.id.call_btn_from_msg);
		// Converts the corner radius from pixels back to dp units, e.g. 24 px at density 2.0 gives
		// 12.
		int round =  (int) (getResources().getDimension(R.dimen.round_pixels_for_image)/getResources().getDisplayMetrics().density);
		// The shared contact bitmap is optional; without it the layout's default image stays.
		if (TalkJockeyUtils.getBitMap() != null)
			contactPerson.setImageBitmap(TalkJockeyUtils.getRoundedCornerBitmap(TalkJockeyUtils.getBitMap(),round));

		callBtn4mMsg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// contNumber holds the formatted number; placeCallWithOption strips the separators
				// before dialing.
				placeCallWithOption(contNumber.getText().toString().trim());

			}
		});

		chatMsg.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				CharSequence user_message_text = s;

				// Input of only spaces trims to length 0, so the button stays disabled.
				if (user_message_text.toString().trim().length() > 0) {
					send.setEnabled(true);
					send.setImageResource(R.drawable.rocket);
				} else {
					send.setEnabled(false);
					send.setImageResource(R.drawable.rocket_dissable);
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

		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendNewMsg();
			}
		});

		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The keyboard is hidden before finishing so it doesn't stay open over the
				// previous screen.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(chatMsg.getWindowToken(), 0);
				finish();
			}
		});

		chatMsg.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				boolean flag = false;
				// Only the key-down of Enter sends; returning true consumes that event so the
				// default handling doesn't also act on it.
				if ((keyCode == android.view.KeyEvent.KEYCODE_ENTER)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					flag = true;
					sendNewMsg();
				}
				return flag;
			}
		});
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		registerReceiver(update_message_view,new IntentFilter(
				"com.talkjockey.UPDATE_MESSAGE_VIEW"));
	}

	private BroadcastReceiver update_message_view = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter already limits the action; the check compares it ignoring case.
			if (intent.getAction().equalsIgnoreCase(
					"com.talkjockey.UPDATE_MESSAGE_VIEW")) {
				updateListView();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		SipService ss = new SipService();
		ss.receiveContext(this);
		try {
			Intent i = getIntent();
			Bundle bundle_extras = i.getExtras();
			if (bundle_extras != null) {
				// getString returns null when "sender" is absent, which clears the preference
				// value taken in onCreate.
				number = bundle_extras.getString("sender");
			}
			String contactName;
			if (number != "" && number != null) {
				// Removes formatting, e.g. "(555) 123-4567" becomes "5551234567", so database
				// lookups and the flag use one form.
				number = PhoneNumberUtils.stripSeparators(number);

				digitFormater = new PhoneNumberFormattingTextWatcher();

				contNumber.addTextChangedListener(digitFormater);
				// One row per day of messages with this number; each row's messages are loaded
				// again in bindView.
				Cursor cur = getSmsByNumber(number);

				// The adapter of an earlier resume is replaced: its cursor is closed.
				if (mAdapter != null)
					mAdapter.changeCursor(null);
				mAdapter = new SmsHistoryAdapter(this,
						R.layout.msg_empty_row, cur);
				// listView is kept statically so createList can reuse it later.
				listView = (ListView) findViewById(R.id.send_list_msgs);
				listView.setAdapter(mAdapter);
				mAdapter.notifyDataSetChanged();
				listView.setFastScrollEnabled(true);
				MTAUtils.setFLAG(number, true);
			}
			if (number != "") {
				contNumber.setText(number);
				// The lookup uses the text after the formatting watcher has run, not the stripped
				// number.
				contactName = getContactDetailsByNumber(contNumber.getText()
						.toString());
				Log.e(TAG, "contactName : " + contactName);
				if (contactName != null && contactName != "") {

					contName.setText(contactName);
				} else {
					// An empty or absent contact name shows as "UnKnown".
					contName.setText("UnKnown");
				}
				MTAUtils.setFLAG(number, true);
				// Records the number being viewed; onPause resets it to null.
				mSipNotifications.setViewingMessageFrom(number);
			}

			// Clears posted message notifications once the thread is on screen.
			SipNotifications nManager = new SipNotifications(this);
			nManager.cancelMessages();
		} catch (Exception e) {
			Toast.makeText(this.getApplicationContext(),
					"Unable to read messages", Toast.LENGTH_SHORT).show();

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (number != "" && number != null) {
			MTAUtils.setFLAG(number, false);
		}
		try {
			// Unbinding errors are ignored so the receiver is still unregistered below.
			unbindService(connection);
		} catch (Exception e) {
			// Just ignore that
		}
		service = null;
		unregisterReceiver(update_message_view);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Mirrors onResume: the number's flag goes off and no number is marked as viewed while
		// paused.
		if (number != "" && number != null) {
			MTAUtils.setFLAG(number, false);
			mSipNotifications.setViewingMessageFrom(null);
		}
	}

	@SuppressWarnings("deprecation")
	private static Cursor getSmsByNumber(String userNumber) {
		return TalkJockeyDBHelper.getInstance()
				.getSmsLogsByNumberAndGroupByDate(userNumber);
	}

	/**
	 * Passes empty from/to arrays, so super.bindView binds nothing and all row content is built by
	 * hand in bindView; FLAG_REGISTER_CONTENT_OBSERVER makes the adapter react to content changes
	 * in its cursor.
	 */
	public class SmsHistoryAdapter extends SimpleCursorAdapter {

		int layout;

		public SmsHistoryAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c, new String[] {}, new int[] {},
					FLAG_REGISTER_CONTENT_OBSERVER);
			this.layout = layout;
		}

		/**
		 * Each cursor row is one day group: the header gets that day, then a second cursor for the
		 * row's number and sms_time supplies the day's messages, each inflated into
		 * bind_view_parent.
		 */
		@Override
		public void bindView(View v, Context ctx, Cursor smsCursor) {
			super.bindView(v, ctx, smsCursor);
			TextView msgHdr = (TextView) v.findViewById(R.id.date_of_msg2);
			String SMS_NUMBER = "sms_number";
			String SMS_MSG = "sms_msg";
			String SMS_DATE = "sms_date";
			String SMS_TIME = "sms_time";
			String SMS_STATUS_CODE = "sms_status_code";
			String SMS_SEND_RECEIVE = "sms_send_receive";
			// Stored dates use this 12-hour pattern with an AM/PM marker; the same pattern parses
			// both the header date and each message date.
			SimpleDateFormat formatter = new SimpleDateFormat(
					"MM/dd/yy hh:mm:ss a");

			if (smsCursor != null) {

				String smsDateMain = smsCursor.getString(smsCursor
						.getColumnIndex(SMS_DATE));
				Log.i(TAG, "smsDateMain :" + smsDateMain);
				// Any exception while building the header is printed, and the header keeps the
				// text the recycled row already had.
				try {

					Date dateMain = null;
					try {
						dateMain = formatter.parse(smsDateMain);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					String stringMonthOfMsgMain = (String) DateFormat
							.format("MMM", dateMain);
					String yearOfMsgMain = (String) DateFormat.format(
							"yyyy", dateMain);
					String dayOfMsgMain = (String) DateFormat.format("dd",
							dateMain);
					// Header reads month abbreviation, day and year, as in the pattern "MMM dd,
					// yyyy".
					String msgHdrTextMain = stringMonthOfMsgMain
							+ " "
							+ dayOfMsgMain
							+ ", "
							+ yearOfMsgMain;

					msgHdr.setText(msgHdrTextMain);
					Log.e(TAG, "msgHdrTextMain: " + msgHdrTextMain);
				} catch (Exception e) {
					e.printStackTrace();
				}

				int timeIndex = smsCursor.getColumnIndex(SMS_TIME);
				int numberIndex = smsCursor.getColumnIndex(SMS_NUMBER);

				String phNumber = smsCursor.getString(numberIndex);
				String smsTime = smsCursor.getString(timeIndex);
				// A fresh child cursor is queried on every bind, so scrolling rebinds re-query the
				// database.
				Cursor childCurser = getChildrenCursor(phNumber, smsTime);

				LinearLayout ll = (LinearLayout) v
						.findViewById(R.id.bind_view_parent);
				// Row views are recycled, so bubbles from an earlier binding are removed before
				// new ones are added.
				ll.removeAllViews();
				if (childCurser.moveToFirst()) {
					do {
						String msgText = childCurser.getString(childCurser
								.getColumnIndex(SMS_MSG));
						String smsDate = childCurser.getString(childCurser
								.getColumnIndex(SMS_DATE));
						int msgstatus = childCurser.getInt(childCurser
								.getColumnIndex(SMS_STATUS_CODE));

						int send_flag = childCurser.getInt(childCurser
								.getColumnIndex(SMS_SEND_RECEIVE));
						Date d = null;
						try {
							d = formatter.parse(smsDate);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// A date that does not parse is shown as stored.
						String time = smsDate;
						if (d != null) {
							String hourOfMsg = (String) DateFormat.format("hh",
									d);
							String minuteOfMsg = (String) DateFormat.format(
									"mm", d);
							String aOfMsg = (String) DateFormat.format("a", d);

							// Example: a parsed time of 02:07:09 PM becomes "02:07pm".
							time = hourOfMsg + ":" + minuteOfMsg
									+ aOfMsg.toLowerCase();
						}
						addView(send_flag, msgText, time, ll, null);
					} while (childCurser.moveToNext());
				}
				// Each child cursor is closed within the same bind that opened it.
				childCurser.close();

			}
		}

		/**
		 * Inflates one bubble: when send_flag equals SEND_MESG_FLAG the "from" side is shown,
		 * otherwise the "to" side; the hidden side is set to GONE so it takes no space.
		 */
		@SuppressLint("NewApi")
		private void addView(int send_flag, String msgText, String time,
				LinearLayout parentLayout, BuyCreditFragment.MyValues mv) {

			View v = getLayoutInflater().inflate(R.layout.msg_row, null);
			final ViewHolder holder = new ViewHolder();

			holder.tomsg = (TextView) v.findViewById(R.id.tomsg);
			holder.todate = (TextView) v.findViewById(R.id.todate);

			holder.frommsg = (TextView) v.findViewById(R.id.frommsg);
			holder.fromdate = (TextView) v.findViewById(R.id.fromdate);

			holder.tolayout = (RelativeLayout) v.findViewById(R.id.tolayout);
			holder.fromlayout = (RelativeLayout) v
					.findViewById(R.id.fromlayout);

			if (send_flag == UCConstants.SEND_MESG_FLAG) {
				holder.tolayout.setVisibility(View.GONE);
				holder.fromlayout.setVisibility(View.VISIBLE);
				// The text is read as HTML first, then web URLs are turned into links.
				holder.frommsg.setText(Html.fromHtml(msgText));
				Linkify.addLinks(holder.frommsg, Linkify.WEB_URLS);
				holder.frommsg.setLinksClickable(true);
				holder.frommsg.setAutoLinkMask(Linkify.ALL);
				// From API 11 the text is selectable; older devices get a long-press that copies
				// it to the clipboard, and returning false leaves the long-click unconsumed.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					holder.frommsg.setTextIsSelectable(true);
				} else {
					holder.frommsg
							.setOnLongClickListener(new View.OnLongClickListener() {

								@Override
								public boolean onLongClick(View view) {
									ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									cm.setText(holder.frommsg.getText());
									Toast.makeText(getApplicationContext(),
											"Copied to clipboard",
											Toast.LENGTH_SHORT).show();
									return false;
								}
							});
				}
				holder.fromdate.setText(time);
			} else {
				holder.tolayout.setVisibility(View.VISIBLE);
				holder.fromlayout.setVisibility(View.GONE);
				holder.tomsg.setText(Html.fromHtml(msgText));
				Linkify.addLinks(holder.tomsg, Linkify.WEB_URLS);
				holder.tomsg.setLinksClickable(true);
				holder.tomsg.setAutoLinkMask(Linkify.ALL);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					holder.tomsg.setTextIsSelectable(true);
				} else {
					holder.tomsg
							.setOnLongClickListener(new View.OnLongClickListener() {

								@Override
								public boolean onLongClick(View view) {
									ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									cm.setText(holder.tomsg.getText());
									Toast.makeText(getApplicationContext(),
											"Copied to clipboard",
											Toast.LENGTH_SHORT).show();
									return false;
								}
							});
				}
				holder.todate.setText(time);
			}

			// The holder is stored under a tag key so the bubble's views can be found again
			// without lookups.
			v.setTag(R.id.VIEW_HOLDER_ID, holder);
			parentLayout.addView(v, params);
			parentLayout.requestLayout();
		}

		/**
		 * Inflates the day-row layout without attaching it; bindView fills it.
		 */
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			return inflater.inflate(layout, parent, false);
		}
	}

	/**
	 * Returns the query result for a number and time, or null when the query throws; the loop
	 * leaves the cursor past its last row, so callers must move to the first row before reading,
	 * as bindView does.
	 */
	protected Cursor getChildrenCursor(String name, String date) {
		Cursor smsLogsByNumberAndDate;
		try {
			smsLogsByNumberAndDate = TalkJockeyDBHelper.getInstance()
					.getSmsLogsByNumberAndDate(name, date);
			if (smsLogsByNumberAndDate != null) {
				while (smsLogsByNumberAndDate.moveToNext()) {
				}

			}

		} catch (Exception e) {
			smsLogsByNumberAndDate = null;
		}

		return smsLogsByNumberAndDate;
	}

	/**
	 * Returns the message time as "hh:mm" plus a lowercase marker and makes msgDateHdr visible
	 * with "MMM dd, yyyy" when there is no previous date or the previous message fell on another
	 * day; the day test compares "MM-yyyy-dd" strings, so two messages on the same day leave the
	 * header untouched.
	 */
	private String getDateForMsgDetails(String dateInString, TextView msgDateHdr,
			String dateInStringPrev) {
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy hh:mm:ss a");
		Date date = null, datePrev = null;
		try {
			date = formatter.parse(dateInString);
			if (dateInStringPrev != null)
				datePrev = formatter.parse(dateInStringPrev);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Date d = new Date();

		String s = (String) DateFormat.format("EEEE", date);
		String stringMonthOfMsg = (String) DateFormat.format("MMM", date);
		String intMonthOfMsg = (String) DateFormat.format("MM", date);
		String yearOfMsg = (String) DateFormat.format("yyyy", date);
		String dayOfMsg = (String) DateFormat.format("dd", date);
		String hourOfMsg = (String) DateFormat.format("hh", date);
		String minuteOfMsg = (String) DateFormat.format("mm", date);
		String aOfMsg = (String) DateFormat.format("a", date);

		String intMonthOfMsgPrev = null;
		String yearOfMsgPrev = null;
		String dayOfMsgPrev = null;

		if (datePrev != null) {
			intMonthOfMsgPrev = (String) DateFormat.format("MM", datePrev);
			yearOfMsgPrev = (String) DateFormat.format("yyyy", datePrev);
			dayOfMsgPrev = (String) DateFormat.format("dd", datePrev);
		}

		String presentMsgDate = intMonthOfMsg + "-" + yearOfMsg + "-"
				+ dayOfMsg;
		String previousMsgDate = intMonthOfMsgPrev + "-" + yearOfMsgPrev + "-"
				+ dayOfMsgPrev;
		String result = hourOfMsg + ":" + minuteOfMsg + aOfMsg.toLowerCase();
		// With no previous message, this is the first of the list and always gets a header.
		if (dateInStringPrev == null) {
			msgDateHdr.setVisibility(View.VISIBLE);
			String msgHdrText = stringMonthOfMsg + " " + dayOfMsg + ", "
					+ yearOfMsg;

			msgDateHdr.setText(msgHdrText);
		} else if (dateInStringPrev != null
				&& !previousMsgDate.equals(presentMsgDate)) {
			String msgHdrText = stringMonthOfMsg + " " + dayOfMsg + ", "
					+ yearOfMsg;
			msgDateHdr.setText(msgHdrText);
			msgDateHdr.setVisibility(View.VISIBLE);
		}
		return result;
	}

	/**
	 * Queries the contacts provider for the number and returns the display name of the last
	 * matching row, or "" when nothing matches.
	 */
	private String getContactDetailsByNumber(String number) {
		String name = "";
		// define the columns I want the query to return
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String[] projection = new String[] {
				ContactsContract.PhoneLookup.DISPLAY_NAME,
				ContactsContract.PhoneLookup.NUMBER };
		// query time
		Cursor people = getContentResolver().query(uri, projection,
				ContactsContract.PhoneLookup.NUMBER + " = ?",
				new String[] { number }, null);

		int indexName = people
				.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
		// Every row overwrites name, so with several matches the last one wins.
		if (people.getCount() > 0) {
			people.moveToFirst();
			do {
				name = people.getString(indexName);
			} while (people.moveToNext());
		}
		people.close();
		return name;
	}

	/**
	 * Records an analytics event, then sends the typed text to the stripped number through the
	 * bound service; a blank number, a non-numeric number or empty text returns before anything is
	 * sent or refreshed.
	 */
	private void sendNewMsg() {
		try {
			Tracker track = EasyTracker.getInstance(this);

			track.set("&cd", TAG);
			track.send(MapBuilder.createEvent(TAG, "Press", " Message Sended ",
					null).build());
		} catch (Exception e) {
			e.printStackTrace();
		}
		String msg = chatMsg.getText().toString();
		String sendTo = contNumber.getText().toString();

		PhoneNumberUtils.stripSeparators(sendTo);
		// Separators are removed so "555-1234" is sent as "5551234" and passes MTAUtils.isNumber.
		sendTo = PhoneNumberUtils.stripSeparators(sendTo);

		if (TextUtils.isEmpty(sendTo) || !MTAUtils.isNumber(sendTo)
				|| TextUtils.isEmpty(msg)) {
			return;
		}
		if (null != service) {
			try {
				service.sendMessage(msg, sendTo, 1L);
				SimpleDateFormat format = new SimpleDateFormat(
						"MM/dd/yy hh:mm:ss a");
				Date d = new Date();
				// The input is cleared only after a successful hand-off, so the text stays for a
				// retry when sending fails.
				chatMsg.setText("");
			} catch (RemoteException e) {
				Toast.makeText(this, " Message sending failed ",
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		} else {
			// An unbound service is reported as no network connection.
			Toast.makeText(this, " No Network Connection ", Toast.LENGTH_LONG)
					.show();
		}
		// Runs after a success, a failed send or a missing service, so the list always reflects
		// the database after a send attempt.
		updateListView();

	}

	@SuppressWarnings("unused")
	private void placeCallWithOptions(String toCall) {

	}

	/**
	 * Starts the balance fetch in the background; the pin is passed as the task's only parameter.
	 */
	public void getCurrentBalance(String pin) {

		try {
			GetBalanceAsyncTask getBalanceTask = new GetBalanceAsyncTask();
			getBalanceTask.execute(pin);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void updateBalance() {

		// Fetches only when SipHome reports a non-empty current connection; the pin is the stored
		// login phone number.
		if (!SipHome.getCurrCon().equalsIgnoreCase("")) {
			getCurrentBalance(mPref.getString(
					getString(R.string.pref_login_phone_number), null));
		}

	}

	public class GetBalanceAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {

			// Stays "0.00" when the server answers with anything other than 200 or the request
			// throws.
			String balance = "0.00";
			try {
				String pin = params[0];
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet request = new HttpGet(
						"https://api.calls.example/app/customer/balance?pin=" + pin);
				HttpResponse response = httpclient.execute(request);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String responseString = EntityUtils.toString(response
							.getEntity());
					// The raw response body is used as the balance and is both pushed to SipHome
					// and committed to preferences.
					balance = responseString;
					SipHome.setCurBalance(balance);
					editor.putString(
							getString(R.string.pref_active_pin_balance),
							balance).commit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return balance;
		}

		@Override
		protected void onPostExecute(final String balance) {
			// Tells the credit screen to refresh its balance when the activity still has an
			// application context.
			if (balance != null) {
				if (getApplicationContext() != null)
					AddCreditFragment.updateBalance();
			}
		}

	}

	@SuppressWarnings("deprecation")
	public class GetSMSlHistory extends AsyncTask<String, android.R.string, Boolean> {

		@SuppressWarnings("deprecation")
		@Override
		protected Boolean doInBackground(String... params) {

			Cursor smsCursor = TalkJockeyDBHelper.getInstance().getSmsLogs(
					params[0]);

			final String SMS_NUMBER = "sms_number";
			final String SMS_MSG = "sms_msg";
			final String SMS_DATE = "sms_date";
			final String SMS_STATUS_CODE = "sms_status_code";
			int numberIndex = smsCursor.getColumnIndex(SMS_NUMBER);
			int messageIndex = smsCursor.getColumnIndex(SMS_MSG);
			int dateIndex = smsCursor.getColumnIndex(SMS_DATE);
			int statusIndex = smsCursor.getColumnIndex(SMS_STATUS_CODE);
			int sendReceiveIndex = smsCursor
					.getColumnIndex("sms_send_receive");
			while (smsCursor.moveToNext()) {
				Message msg = new Message();
				String phNumber = smsCursor.getString(numberIndex);
				String msgText = smsCursor.getString(messageIndex);
				String smsDate = smsCursor.getString(dateIndex);
				int msgstatus = smsCursor.getInt(statusIndex);
				int send_flag = smsCursor.getInt(sendReceiveIndex);

				msg.setNumber(phNumber);
				msg.setMessage(msgText);
				msg.setDate(smsDate);

				if (msgstatus == 200 || msgstatus == 202) {
					msg.setSendSMS(true);
				} else {
					msg.setSendSMS(false);
				}
				msg.setSend_receive_flag(send_flag);
				mList.add(msg);
			}
			smsCursor.close();

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The adapter is only notified while the activity is not finishing.
			if (result && getApplicationContext() != null && !isFinishing())
				mAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * Posts to the main looper so receivers and other threads can call it; the runnable requeries
	 * with the current static number and swaps the cursor, which closes the old one.
	 */
	public void updateListView() {

		if (mAdapter != null) {

			final Handler mh = new Handler(Looper.getMainLooper());
			mh.post(new Runnable() {

				@Override
				public void run() {
					Cursor newCurosr = getSmsByNumber(number);
					mAdapter.changeCursor(newCurosr);
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Writes one flag into the JSON array and stores the array string under a key equal to the
	 * active pin; org.json pads gaps with null, so putting true at position 2 into an empty array
	 * gives [null,null,true].
	 */
	private void updateSettings(int position, boolean isChecked) {
		try {
			String activepin = mPref.getString(
					getString(R.string.pref_login_phone_number), null);

			// Without a stored login number nothing is written.
			if (activepin != null && !activepin.isEmpty()) {
				settings.put(position, isChecked);
				editor.putString(activepin, settings.toString());
				editor.commit();
				Log.i(TAG, "position: " + position + "checked change: "
						+ isChecked);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Requires listView from an earlier onResume with a number; builds a fresh adapter over a new
	 * day-group cursor for the static number.
	 */
	public void createList() {
		Cursor cur = getSmsByNumber(number);

		mAdapter = new SmsHistoryAdapter(getInstance(), R.layout.msg_empty_row,
				cur);
		listView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		listView.setFastScrollEnabled(true);
	}

	/**
	 * Does nothing while the service is unbound or when the stripped number is empty.
	 */
	private void placeCallWithOption(String num) {
		if (service == null) {
			return;
		}

		String toCall = PhoneNumberUtils.stripSeparators(num);

		if (!TextUtils.isEmpty(toCall)) {
			try {
				service.makeCallWithOptions(toCall, 1, null);
			} catch (RemoteException e) {
				Log.e(TAG, "Service can't be called to make the call");
			}
		}
	}

	/**
	 * Needs a focused view in the given activity, since the window token comes from
	 * getCurrentFocus.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
				.getWindowToken(), 0);
	}

	/**
	 * Clears the loaded message list, then refreshes the cursor only when a number is set.
	 */
	public void updateView() {
		mList.clear();
		if (number != null && number != "") {
			updateListView();
		}
	}

	/**
	 * addView assigns the two text pairs and the two side layouts; the remaining fields stay null
	 * there.
	 */
	public class ViewHolder {
		public TextView todate;
		public TextView tomsg;
		public TextView fromdate;
		public TextView frommsg;
		public RelativeLayout tolayout;
		public RelativeLayout fromlayout;
		public LinearLayout bindLayout;
		public ImageView loader;
		public TextView msgDateHdr;
	}
}
