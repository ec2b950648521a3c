/*
 * Shows the app's own stored call log as a list, places a call through a bound SIP service when a
 * row is tapped, and lets the user delete one entry by swiping or clear the whole history after a
 * confirmation dialog. onAttach binds the service, and the connection callback stores the
 * interface in a field that placeCallWithOption checks before dialling. onCreateView builds the
 * list from the database helper's cursor, and onResume and every delete refresh it through
 * updateView, which swaps in a fresh cursor. Before a call, per-login settings are read as a
 * four-boolean JSON array stored under the login number. If one of those settings is off and the
 * connection is 3G or 4G, a dialog can switch it on and then dial.
 */
package com.calrador.talkjockey.ui.logs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.normetix.api.ISipService;
import com.normetix.api.SipManager;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.TalkJockeyDBHelper;
import com.calrador.talkjockey.model.CallHistory;
import com.calrador.talkjockey.model.UserSettings;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.ui.MTAApp;
import com.calrador.talkjockey.ui.messages.SwipeDismissListViewTouchListener;
import com.calrador.talkjockey.utils.Log;
import com.calrador.talkjockey.utils.MTAUtils;
import com.calrador.talkjockey.utils.TalkJockeyConstants;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint({"NewApi", "InlinedApi"})
public class CallHistoryFragment extends Fragment {

	private static final String TAG = "CallHistoryActivity";
	public boolean firstTime = true;
	private SharedPreferences mPref;
	private SharedPreferences.Editor editor;

	// Set to the current fragment in onCreateView and returned by getInstance, so it is null until
	// the first view has been created.
	private static CallHistoryFragment instance;
	private UserSettings userSettings;

	public ListView listView;
	private TextView txtView;

	private MTAApp app;
	private SwipeDismissListViewTouchListener swipeDismissTouchListener;

	private CallHistoryAdapter callHistoryAdapter;
	private AlertDialog alert;

	public static CallHistoryFragment getInstance() {
		return instance;
	}

	// Filled with the booleans read in placeCallWithOptions and written back to preferences as a
	// whole by updateSettings.
	JSONArray settings = new JSONArray();

	// Null until the binding completes and again after a disconnect; placeCallWithOption drops the
	// call while it is null.
	private ISipService service;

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

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Restricting the intent to this app's package makes the bind resolve to the SIP service
		// inside this application.
		Intent serviceIntent = new Intent(SipManager.INTENT_SIP_SERVICE);
		serviceIntent.setPackage(activity.getPackageName());
		// BIND_AUTO_CREATE starts the service if it is not running; the binding is released in
		// onDetach.
		getActivity().bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Unbinding a connection that is not bound throws, so the error is only logged.
			getActivity().unbindService(connection);
		} catch (Exception e) {
			Log.w(TAG, "Unable to un bind", e);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Analytics screen view; any failure is printed and does not affect the screen.
			Tracker t = EasyTracker.getInstance(getActivity()
					.getApplicationContext());
			t.set(Fields.SCREEN_NAME, "CallHistoryActivity");
			t.send(MapBuilder.createAppView().build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.history, container, false);

		instance = this;

		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity()
				.getApplicationContext());
		editor = mPref.edit();
		
		// Set true while this screen is shown and set false again in onDestroy.
		MTAUtils.setMissedCall(true);

		txtView = (TextView) v.findViewById(R.id.call_hist);
		listView = (ListView) v.findViewById(R.id.hlistview);

		Cursor cur = getCursor();

		callHistoryAdapter = new CallHistoryAdapter(getActivity()
				.getApplicationContext(), R.layout.history_row_new, cur);
		listView.setAdapter(callHistoryAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// bindView stores each row's phone number as the row view's tag.
				String num = (String) view.getTag();

				placeCallWithOptions(num);

			}
		});

		// Swipe handling is only installed from Honeycomb on; older devices get tap-to-call only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			swipeDismissTouchListener =
					new SwipeDismissListViewTouchListener(
							listView,
							new SwipeDismissListViewTouchListener.DismissCallbacks() {

								// Remembers the last position passed to canDismiss; onDismiss uses
								// it instead of reverseSortedPositions.
								int childPosition;

								@Override
							public boolean canDismiss(int position) {
									childPosition = position;
									// Every row may be swiped.
									return true;
								}

								@Override
								public void onDismiss(ListView listView, int[] reverseSortedPositions) {
									Log.e(TAG, "onDismiss:");
									// getChildAt takes an index among visible rows, so position 12
									// with the first visible row at 10 gives child 2; null if the
									// row has scrolled away.
									View v = listView.getChildAt(childPosition - listView.getFirstVisiblePosition());
									if (v != null) {
										// The row is not removed here; its content is swapped for
										// the undo/delete panel, and deletion waits for the delete
										// button.
										v.findViewById(R.id.callinitial_layout)
												.setVisibility(View.GONE);
										v.findViewById(R.id.calldelete_layout)
												.setVisibility(View.VISIBLE);
									}

								}
							});
			// All touches go to the swipe listener, and its scroll listener is attached so swipe
			// state follows list scrolling.
			listView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return swipeDismissTouchListener.onTouch(v, event);
				}
			});
			listView.setOnScrollListener(swipeDismissTouchListener
					.makeScrollListener());
		}

		return v;
	}

	private Cursor getCursor() {
		return TalkJockeyDBHelper.getInstance().getAllLogs();
	}

	private void placeCallWithOptions(String toCall) {
		String activepin = TalkJockeyApplication.mPref.getString(getString(R.string.pref_login_phone_number), null);
		// The tapped number is saved as the last called number before it is checked.
		TalkJockeyApplication.mEditor.putString(getString(R.string.lastcall_number), toCall).commit();
		try {
			// With no stored entry for this login, every setting defaults to true.
			JSONArray ja = new JSONArray(TalkJockeyApplication.mPref.getString(activepin,
					"[true, true, true, true]"));
			userSettings = new UserSettings(ja.getBoolean(0), ja.getBoolean(1), ja.getBoolean(2), ja.getBoolean(3));
			settings.put(ja.getBoolean(0));
			settings.put(ja.getBoolean(1));
			settings.put(ja.getBoolean(2));
			settings.put(ja.getBoolean(3));
		} catch (JSONException e) {
			e.printStackTrace();
			// A stored value that does not parse as the expected array also falls back to all
			// true.
			userSettings = new UserSettings(true, true, true, true);
		}

		// Separators are removed, so "(555) 123-4567" becomes "5551234567"; an empty or
		// non-numeric result places no call.
		String s = PhoneNumberUtils.stripSeparators(toCall);
		if (!TextUtils.isEmpty(s) && MTAUtils.isNumber(s)) {
			// The dialog only appears when this setting is off and the current connection type
			// reads 3G or 4G, ignoring case and spaces.
			if (userSettings != null && !userSettings.isCallingOn3g()
					&& (SliderActivity.getCurrCon().trim().equalsIgnoreCase("3G")
							|| SliderActivity.getCurrCon().trim().equalsIgnoreCase("4G"))) {
				final String number = s;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(true);
				builder.setTitle("change setting to allow 3g calls in the application");
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Persists true at index 1 of the settings array, then dials the already
						// stripped number.
						updateSettings(1, true);
						placeCallWithOption(number);
					}
				});
				alert = builder.create();
				alert.show();
				// Cancel and outside-touch dismissal are set on the dialog after it is shown.
				alert.setCancelable(true);
				alert.setCanceledOnTouchOutside(true);
			} else {
				placeCallWithOption(s);
			}
		}
	}

	private void placeCallWithOption(String num) {
		// If the service is not bound yet, the tap silently does nothing.
		if (service != null) {
			try {
				service.makeCallWithOptions(num, 1, null);
			} catch (RemoteException e) {
				Log.e(TAG, "Service can't be called to make the call");
			}
		}
	}

	private void updateSettings(int position, boolean isChecked) {
		try {

			String activepin = mPref.getString(
					getString(R.string.pref_login_phone_number), null);
			// Settings are only saved when a login number is stored; otherwise the change is not
			// kept.
			if (activepin != null && !activepin.isEmpty()) {

				// Overwrites the value at that index of the array filled in placeCallWithOptions,
				// then stores the whole array as a string under the login number.
				settings.put(position, isChecked);
				editor.putString(activepin, settings.toString());
				editor.commit();
				android.util.Log.i(TAG, "position: " + position + "checked change: "
						+ isChecked);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		MTAUtils.setMissedCall(true);
		android.util.Log.i(TAG, "Call history on Resume");

		updateView();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the flag set while the screen was visible.
		MTAUtils.setMissedCall(false);

		if (callHistoryAdapter != null) {
			// changeCursor closes the previous cursor, so the adapter's cursor is released with
			// the fragment.
			callHistoryAdapter.changeCursor(null);
		}

		if (app != null) {
			app.unloadBackground(TalkJockeyConstants.CALL_HISTORY_FLAG);
		}
	}

	public void clearCallNotifications() {

		Log.e(TAG, " clearCallNotifications ");

		NotificationManager notificationManager = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Cancels the notification posted with id 0.
		notificationManager.cancel(0);

	}

	public void updateView() {
		Cursor cur = getCursor();
		// On a fresh cursor moveToNext moves to the first row, so false means the log is empty and
		// the empty-history text is shown; a null cursor hides the text.
		if (cur != null && !cur.moveToNext()) {
			txtView.setVisibility(View.VISIBLE);
			txtView.setText(getString(R.string.call_history));
		} else {
			txtView.setText("");
			txtView.setVisibility(View.GONE);
		}
		// Replaces the adapter's cursor and closes the old one, so each refresh needs no explicit
		// close.
		callHistoryAdapter.changeCursor(cur);

	}

	// Binds each log row by hand: reads number, type and date, looks up a contact name, fills the
	// row views and wires the add-contact, undo and delete buttons.
	public class CallHistoryAdapter extends SimpleCursorAdapter {

		public CallHistoryAdapter(Context context, int layout, Cursor c) {
			// With empty from/to arrays super.bindView maps no columns, so every view is filled in
			// bindView.
			super(context, layout, c, new String[] {}, // Needs to be a string
					// array
					new int[] {});
		}

		public void bindView(View v, Context ctx, Cursor callCursor) {
			super.bindView(v, ctx, callCursor);
			final PhoneNumberFormattingTextWatcher digitFormater = new PhoneNumberFormattingTextWatcher();
			// The log cursor is read through the platform CallLog column names, so the database
			// helper's columns must use the same names.
			int number = callCursor.getColumnIndex(CallLog.Calls.NUMBER);
			int type = callCursor.getColumnIndex(CallLog.Calls.TYPE);
			int date = callCursor.getColumnIndex(CallLog.Calls.DATE);
			int duration = callCursor.getColumnIndex(CallLog.Calls.DURATION);
			final CallHistory call = new CallHistory();
			final String phNumber = callCursor.getString(number);
			final int call_type = callCursor.getInt(type);
			// The date is kept as the raw stored string; it is shown unchanged and used as the
			// delete key.
			final String callDate = callCursor.getString(date);
			if (phNumber != null) {

				String name = "";

				// One contacts lookup is run for each bound row, matching the exact stored number.
				Uri uri = Uri.withAppendedPath(
						ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(phNumber));
				String[] projection = new String[] {
						ContactsContract.PhoneLookup.DISPLAY_NAME,

				};

				Cursor people = ctx.getContentResolver().query(uri, projection,
						ContactsContract.PhoneLookup.NUMBER + " = ?",
						new String[] { phNumber }, null);
				
				// When several contacts match, the name from the last row is used; with no match
				// the name stays empty.
				if (people != null && people.moveToLast()) {
					int indexName = people
							.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
					name = people.getString(indexName);
					people.close();
				}
				else{
					Log.e(TAG, " Cursor is null ");
					if (people != null) {
						people.close();
					}
				}

				call.setName(name);
			}

			call.setNumber(phNumber);
			call.setcallType(call_type);
			call.setDate(callDate);

			android.util.Log.i(TAG, "call_number: " + phNumber + " call_type: "
					+ call_type + "date: " + callDate);

			TextView mFrom = (TextView) v.findViewById(R.id.from);
			LinearLayout contactButton = (LinearLayout) v.findViewById(R.id.call_img);
			TextView mNumber = (TextView) v.findViewById(R.id.type);
			TextView mDate = (TextView) v.findViewById(R.id.date);
			final RelativeLayout initial = (RelativeLayout) v
					.findViewById(R.id.callinitial_layout);
			final RelativeLayout delete = (RelativeLayout) v
					.findViewById(R.id.calldelete_layout);
			Button undo = (Button) v.findViewById(R.id.callundo);
			Button del = (Button) v.findViewById(R.id.calldelete);
			ImageView callType = (ImageView) v
					.findViewById(R.id.call_type_img);
			// A recycled row may still show the delete buttons of the entry it was swiped on.
			initial.setVisibility(View.VISIBLE);
			delete.setVisibility(View.GONE);
			// The formatter added when this recycled row was bound before is taken off first.
			mNumber.removeTextChangedListener((TextWatcher) mNumber.getTag());
			mFrom.removeTextChangedListener((TextWatcher) mFrom.getTag());
			mNumber.setTag(digitFormater);
			mFrom.setTag(digitFormater);

			// A found name goes on top with the formatted number below; otherwise the number
			// itself goes on top, formatted, with "Unknown" under it.
			if (call.getName() != null && call.getName() != "") {
				mNumber.addTextChangedListener(digitFormater);
				mFrom.setText(call.getName());
				mNumber.setText(call.getNumber());
			} else {
				mFrom.addTextChangedListener(digitFormater);
				mFrom.setText(call.getNumber());
				mNumber.setText("Unknown");
			}
			mDate.setText(callDate);
			// Read back by the list's item click listener to place the call.
			v.setTag(phNumber);

			// Incoming, outgoing and missed calls each get their own icon; other types set none.
			if (call.getcallType() == Calls.INCOMING_TYPE) {
				callType.setImageResource(R.drawable.downarrow);
			} else if (call.getcallType() == Calls.OUTGOING_TYPE) {
				callType.setImageResource(R.drawable.uparrow);

			} else if (call.getcallType() == Calls.MISSED_TYPE) {
				callType.setImageResource(R.drawable.close_btn);

			}

			contactButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the system contact editor with this row's number and name already
					// filled in.
					Intent intent = new Intent(Intent.ACTION_INSERT);
					intent.putExtra(Intents.Insert.PHONE, call.getNumber());
					intent.putExtra(Intents.Insert.NAME, call.getName());
					intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
					startActivity(intent);
				}
			});

			undo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					initial.setVisibility(View.VISIBLE);
					delete.setVisibility(View.GONE);
				}
			});

			del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletes by the date string, so any log entries sharing that exact date are
					// removed together, then the list is reloaded.
					TalkJockeyDBHelper.getInstance().deleteCallLogs(call.getDate());
					updateView();
					initial.setVisibility(View.VISIBLE);
					delete.setVisibility(View.GONE);
				}
			});

		}

	};

	// Public entry for clearing the whole history; nothing is deleted until the user confirms.
	public void removeHistory() {
		showAlert();
	}

	private void showAlert() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		// Setting Dialog Title
		alertDialog.setTitle("Alert");

		// Setting Dialog Message
		alertDialog.setMessage(" Do u want to delete call history ?");

		// On pressing OK button
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes every stored log entry, then reloads the list so the empty-history text
				// appears.
				TalkJockeyDBHelper.getInstance().deleteCallLogs();
				updateView();
			}
		});

		// on pressing cancel button
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Showing Alert Message
		alert = alertDialog.create();
		alert.show();
		alert.setCancelable(true);
		alert.setCanceledOnTouchOutside(true);
	}

}
