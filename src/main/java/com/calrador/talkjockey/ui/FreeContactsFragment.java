/*
 * Shows the device contacts that a remote server marks as free to call, keeps them in a local
 * table, and places calls to them through a bound SIP service. When the table is empty, or the
 * stored sync token is one or two characters, it uploads the address book's mobile numbers,
 * replaces the table with the server's answer and saves the returned token in shared preferences.
 * It then polls that preference once a second for up to a minute, and once a token appears it runs
 * an incremental GET sync that merges entries and rebuilds the list. A search box filters rows by
 * name, and a call may first ask to allow calling over mobile data.
 */
package com.calrador.talkjockey.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.normetix.api.ISipService;
import com.normetix.utils.DialingFeedback;
import com.normetix.utils.PreferencesWrapper;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.WUUtils;
import com.calrador.talkjockey.api.service.ContactsUpdateService;
import com.calrador.talkjockey.model.CList;
import com.calrador.talkjockey.model.Contact;
import com.calrador.talkjockey.model.UserSettings;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.ui.referfriend.TellMyFriendsActivity;
import com.calrador.talkjockey.utils.MTAUtils;
import com.calrador.talkjockey.utils.Networking;
import com.calrador.talkjockey.utils.TalkJockeyUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressLint("UseSparseArrays")
public class FreeContactsFragment extends Fragment implements TextWatcher,
		View.OnClickListener {
	private static final String TAG = FreeContactsFragment.class
			.getSimpleName();
	/**
	 * Held statically and cleared in onDetach; updateCursorView only changes the list while this
	 * is non-null.
	 */
	private static SliderActivity sliderActivity;
	/**
	 * Set in onCreateView and cleared in onDetach, so InsertFreeContactsInDB can reach the live
	 * fragment through getInstance after its background work, or skip the refresh once the
	 * fragment is gone.
	 */
	private static FreeContactsFragment instance;
	private FreeContactsAdapter freeContactsAdapter;
	private ListView listView;
	private ImageView indicator;
	private View inviteLayout;
	/**
	 * Local free-contacts table; open returns the handle that is kept, so callers reassign ctsDb
	 * from open before querying.
	 */
	private FreeContactsLogDB ctsDb;
	/**
	 * Unfiltered cursor from createFreecontactList; filtering needs it non-null, and an emptied
	 * search box swaps it back in.
	 */
	private Cursor cur;
	/**
	 * Scratch holder reused by getAllContacts: each address-book row writes its mobile number
	 * here, and it is reset before the next row.
	 */
	private Contact mContact;
	private ISipService service;
	/**
	 * Filled by getAllContacts on the worker thread, then sent as one string by FreeContactsAsync.
	 */
	private JSONArray contacts;
	private CountDownTimer mCountDownTimer;
	/**
	 * Token from the full upload, set to "-1" when that request fails; InsertFreeContactsInDB
	 * saves it to preferences.
	 */
	private String sync;
	/**
	 * Last read copy of the sync preference: "0" or "-1" means no usable sync, and more than two
	 * characters means the server has issued a token.
	 */
	private String free_sync_val;
	private GetNewFreeContactsTask mFreeContactsTask;
	private Menu mOptionsMenu;
	private EditText searchBox;
	private AlertDialog alert;
	private DialingFeedback dialFeedback;
	private String searchString;
	private PreferencesWrapper prefsWrapper;
	Dialog dialog;
	TextView messageTV;
	int count;
	private UserSettings userSettings;
	/**
	 * The four call-setting flags for the logged-in number, rebuilt by placeCallWithOptions and
	 * written back by updateSettings.
	 */
	JSONArray settings = new JSONArray();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			sliderActivity = (SliderActivity) activity;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent serviceIntent = new Intent("com.normetix.service.SipService");
		// Limits the bind intent to this application's own package.
		serviceIntent.setPackage(activity.getPackageName());
		getActivity().bindService(serviceIntent, connection,
				Context.BIND_AUTO_CREATE);
		if (prefsWrapper == null) {
			prefsWrapper = new PreferencesWrapper(getActivity());
		}
		if (dialFeedback == null) {
			dialFeedback = new DialingFeedback(getActivity(), false);
		}
		dialFeedback.resume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		} else {
			mCountDownTimer = null;
		}
		sliderActivity = null;
		instance = null;

		try {
			getActivity().unbindService(connection);
		} catch (Exception e) {
			Log.w(TAG, "Unable to un bind", e);
		}
	}

	/**
	 * Returns null before any view is created and after detach.
	 */
	public static FreeContactsFragment getInstance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.contacts_free, container, false);
		instance = this;
		ctsDb = new FreeContactsLogDB(getActivity());
		mContact = new Contact();
		listView = (ListView) v.findViewById(R.id.listview_free_contacts);
		indicator = (ImageView) v.findViewById(R.id.indicator);
		LinearLayout invite = (LinearLayout) v.findViewById(R.id.invite_id);
		inviteLayout = v.findViewById(R.id.invite_layout);
		invite.setOnClickListener(this);
		Animation mRotateAnim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.rotate_and_scale);
		WUUtils.setAnimationFrameCount(mRotateAnim);
		searchBox = (EditText) v.findViewById(R.id.input_search_query);
		searchBox.addTextChangedListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dissableCallButtonForFewSeceonds();
				ViewHolderItem holder = (ViewHolderItem) view.getTag();
				String num = (String) holder.callbtn.getTag();
				placeCallWithOptions(num);
			}
		});
		// Last sync value is kept in the shared preferences
		free_sync_val = TalkJockeyApplication.mPref.getString(
				getActivity().getString(R.string.pref_fc_free_contacts), "0");
		Log.v(TAG, "free_sync_val : " + free_sync_val);

		if (ctsDb == null) {
			ctsDb = new FreeContactsLogDB(getActivity());
		}
		// Closing first releases any handle left open by an earlier view before the table is
		// opened again.
		ctsDb.close();
		ctsDb = ctsDb.open();
		Cursor callCursor = ctsDb.getAllLogs();
		Log.e(TAG, "Free contacts count ======= " + callCursor.getCount());
		// With cached rows and a network: "0" or "-1" only shows a toast, a token longer than two
		// characters runs the incremental sync, and one or two characters runs the full upload.
		// Without a network the cached rows are shown. An empty table always runs the full upload.
		// Example: stored "-1" with cached rows shows "Please wait" and starts no sync.
		if (callCursor.getCount() > 0) {
			if (Networking.isNetworkAvailable(getActivity())) {
				if (free_sync_val.equals("-1") || free_sync_val.equals("0")) {
					Toast.makeText(getActivity(), "Please wait", Toast.LENGTH_SHORT).show();
				} else if (free_sync_val.length() > 2) {
					new GetNewFreeContactsTask().execute();
				} else {
					startcountDown();
				}
			} else {
				createFreecontactList();
			}
		} else {
			startcountDown();
		}
		return v;
	}

	/**
	 * Does nothing while the service is unbound or the number is empty once separators are
	 * stripped. A RemoteException is only logged, so the caller gets no sign that the call failed.
	 */
	private void placeCallWithOption(String num, Bundle b) {
		if (service != null) {
			String s = PhoneNumberUtils.stripSeparators(num);
			if (!TextUtils.isEmpty(s)) {
				try {
					service.makeCallWithOptions(s, 1, null);
				} catch (RemoteException e) {
					Log.e(TAG, "Service can't be called to make the call");
				}

			}
		}
	}

	/**
	 * Builds a new adapter over a fresh cursor from getCursor, which returns null on failure, so
	 * the list then shows no rows.
	 */
	private void createFreecontactList() {
		cur = getCursor();
		freeContactsAdapter = new FreeContactsAdapter(getActivity(),
				R.layout.free_contacts_rowlist, cur);
		listView.setAdapter(freeContactsAdapter);
	}

	/**
	 * Marks the list not clickable and restores it 4000 ms later through a Handler on the calling
	 * (main) thread, so that one tap cannot quickly start a second call.
	 */
	private void dissableCallButtonForFewSeceonds() {
		listView.setClickable(false);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.setClickable(true);
			}
		}, 4000);
	}

	/**
	 * Shows the progress dialog and starts the full upload. For the next 60000 ms each 1000 ms
	 * tick rereads the sync preference, which InsertFreeContactsInDB writes when it finishes. The
	 * first tick that sees more than two characters dismisses the dialog and starts the
	 * incremental sync. If the value is still two characters or fewer at the end, the dialog is
	 * dismissed and an error toast is shown.
	 */
	private void startcountDown() {
		getDialog().show();
		new FreeContactsAsync().execute();
		mCountDownTimer = new CountDownTimer(60000, 1000) {

			public void onTick(long millisUntilFinished) {

				free_sync_val = TalkJockeyApplication.mPref.getString(
						getActivity().getString(
								R.string.pref_fc_free_contacts), "0");
				Log.e(TAG, "==== Trail No. " + millisUntilFinished / 1000
						+ " : sync val : " + free_sync_val + "====");
				// The stop flag makes the incremental sync start only once, although ticks keep
				// arriving until the timer ends.
				if (!stop && free_sync_val.trim().length() > 2) {
					dialog.dismiss();
					callGetFreeContactsTask();
					stop = true;
				}
			}

			public void onFinish() {
				if (free_sync_val.length() <= 2) {
					dialog.dismiss();
					Toast.makeText(getActivity(), "Error occured.",
							Toast.LENGTH_LONG).show();
				}
			}
		};
		mCountDownTimer.start();
	}

	/**
	 * Only ever set to true, in the tick handler; once set, later ticks in this fragment instance
	 * skip the incremental sync.
	 */
	private boolean stop = false;

	@SuppressLint("InlinedApi")
	private void callGetFreeContactsTask() {
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		int targetVesrion = android.os.Build.VERSION_CODES.HONEYCOMB;
		mFreeContactsTask = new GetNewFreeContactsTask();
		if (currentapiVersion >= targetVesrion) {
			mFreeContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			mFreeContactsTask.execute();
		}
	}

	/**
	 * Keeps the service field in step with the binding; it is null whenever the service is
	 * disconnected.
	 */
	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ISipService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence cs, int start, int before, int count) {
		searchString = searchBox.getText().toString().toLowerCase().trim();
		if (searchString.length() > 0) {
			if (cur != null) {
				String where = "free_cts_name LIKE "
						+ DatabaseUtils.sqlEscapeString("%" + cs + "%");
				ctsDb.open();
				Cursor c = ctsDb.getSearchedContactsCursor(where);
				freeContactsAdapter.swapCursor(c);
				freeContactsAdapter.notifyDataSetChanged();
			}
		} else {
			try {
				freeContactsAdapter.swapCursor(cur);
				freeContactsAdapter.notifyDataSetChanged();
			} catch (Exception e) {

			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.invite_id:
			try {
				Intent intent = new Intent(getActivity(),
						TellMyFriendsActivity.class);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

	}

	/**
	 * Incremental sync: GETs the changes since the stored token, replaces each returned contact in
	 * the table, saves the new token, then rebuilds the list on the main thread.
	 */
	private class GetNewFreeContactsTask extends
			AsyncTask<String, String, String> {
		ProgressDialog mpProgressDialog;
		String responceCode, responseString;

		@Override
		protected void onPreExecute() {
			mpProgressDialog = new ProgressDialog(getActivity());
			mpProgressDialog.setMessage(getString(R.string.login_wait));
			mpProgressDialog.setCancelable(false);
			mpProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				String sync_value = TalkJockeyApplication.mPref.getString(
						getActivity().getString(
								R.string.pref_fc_free_contacts), "0");
				// The "-1" failure marker is sent as "0", so the server treats it like a first
				// sync.
				if (sync_value.equals("-1")) {
					sync_value = "0";
				}
				HttpClient httpclient = new DefaultHttpClient();
				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("phoneNo",
						TalkJockeyUtils.getPhoneNumber(getActivity())));
				nameValuePairs.add(new BasicNameValuePair("sync", sync_value));
				nameValuePairs.add(new BasicNameValuePair("udId",
						TalkJockeyUtils.getDeviceToken(getActivity())));
				// Phone number, token and device token are URL-encoded as UTF-8 and appended as
				// the query string.
				String query = URLEncodedUtils.format(nameValuePairs,
						"utf-8");
				String url = "https://api.callservice.example/service/customer/syncfreecontacts?"
						+ query;

				HttpGet httpGet = new HttpGet(url);
				HttpResponse response = httpclient.execute(httpGet);
				// If the request throws, responceCode stays null and onPostExecute skips the merge
				// but still rebuilds the list.
				responceCode = String.valueOf(response.getStatusLine()
						.getStatusCode());
				responseString = EntityUtils.toString(response.getEntity());

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				if (mpProgressDialog != null)
					mpProgressDialog.dismiss();
			} catch (IOException e) {
				e.printStackTrace();
				if (mpProgressDialog != null)
					mpProgressDialog.dismiss();
			}
			return responceCode;
		}

		@Override
		protected void onPostExecute(String result) {

			// Only status 200 parses the body; any other code, or null, goes straight to
			// rebuilding the list from the table's current rows.
			if ("200".equalsIgnoreCase(result)) {
				try {
					FreeContactsLogDB ctsDb = new FreeContactsLogDB(
							getActivity());
					JSONObject jsonObj = (JSONObject) new JSONTokener(
							responseString).nextValue();
					if (!jsonObj.isNull("freecontacts")) {

						JSONArray list = jsonObj.getJSONArray("freecontacts");
						if (list != null && list.length() > 0) {
							for (int i = 0; i < list.length(); i++) {
								JSONObject entry = list.getJSONObject(i);
								Contact mContact = new Contact();
								mContact.number = entry.getString("number");
								mContact.contactId = entry.getString("contId");
								// Takes the display name from the device address book by contact
								// id, and falls back to the number when none is found.
								String name = WUUtils.getContactnameById(
										getActivity(), mContact.contactId);
								if (name == null) {
									mContact.name = mContact.number;
								} else {
									mContact.name = name;
								}
								Log.i(TAG, mContact.name + " Added as free Contact");
								if (ctsDb != null) {
									// Deleting by contact id before inserting means a contact
									// already stored is replaced rather than added twice. Each
									// step opens and closes its own handle.
									ctsDb.open();
									ctsDb.deleteFreeContact(mContact.contactId);
									ctsDb.close();
								}
								if (ctsDb != null) {
									ctsDb.open();
									ctsDb.insertFreeContact(mContact);
									ctsDb.close();
								}
							}
						}
						// The token is saved only when the response has a non-null freecontacts
						// key; commit writes it before returning.
						String syncStr = jsonObj.getString("sync");
						Log.e(TAG, "syncStr : " + syncStr);
						TalkJockeyApplication.mEditor.putString(
								getActivity().getString(
										R.string.pref_fc_free_contacts), syncStr)
								.commit();
					}
				} catch (Exception e) {
					// A parse or database error also cancels the polling timer, so it cannot start
					// another sync.
					e.printStackTrace();
					if (mpProgressDialog != null)
						mpProgressDialog.dismiss();
					if (mCountDownTimer != null)
						mCountDownTimer.cancel();
				}

			}
			// Runs on every outcome, so the list always reflects whatever the table now holds.
			createFreecontactList();
			if (mpProgressDialog != null)
				mpProgressDialog.dismiss();
			return;
		}
	}

	/**
	 * Per-row cache made in newView. bindView reads the column indexes and views from it, and the
	 * item-click listener reads the number from callbtn's tag.
	 */
	static class ViewHolderItem {
		TextView cName;
		TextView cNum;
		public ImageView callbtn;
		int cNumIndex;
		int nameIndex;
		int photIndex;
		ImageView photo;
		int numberIdIndex;
	}

	/**
	 * Binds rows of the free-contacts table. The from/to arrays are empty because bindView fills
	 * each view itself.
	 */
	public class FreeContactsAdapter extends SimpleCursorAdapter {
		private int layout;
		private Cursor c;
		private int[] usedSectionNumbers;
		private Map<Integer, Integer> sectionToPosition;
		private Map<Integer, Integer> sectionToOffset;
		private static final int TYPE_NORMAL = 0;
		private static final int TYPE_HEADER = 1;
		private static final int TYPE_COUNT = 2;

		/**
		 * One formatter instance is shared by all number views.
		 */
		private PhoneNumberFormattingTextWatcher digitFormater = new PhoneNumberFormattingTextWatcher();

		public FreeContactsAdapter(Context context, int layout, Cursor c) {
			// FLAG_REGISTER_CONTENT_OBSERVER asks the adapter to requery when the cursor reports a
			// content change.
			super(context, layout, c, new String[] {}, new int[] {}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			this.layout = layout;
			this.c = c;
		}

		@Override
		public void bindView(final View v, Context ctx, final Cursor cursor) {
			ViewHolderItem holder = (ViewHolderItem) v.getTag();
			holder.cName.setText(cursor.getString(holder.nameIndex));
			holder.cNum.setText(cursor.getString(holder.cNumIndex));
			holder.cNum.addTextChangedListener(digitFormater);
			// The stored id is parsed as a long and appended to the Contacts URI to load the
			// photo, with avatar_fc as the fallback image; a non-numeric id throws
			// NumberFormatException.
			Uri uri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI,
					Long.parseLong(cursor.getString(holder.numberIdIndex)));
			Bitmap bitmap = WUUtils.getContactPhoto(getActivity(), uri,
					R.drawable.avatar_fc);
			// Converts the corner radius from pixels by dividing by density. Example: 12 px at
			// density 2.0 gives 6.
			int dp = (int) (getResources().getDimension(
					R.dimen.round_pixels_for_image) / getResources()
					.getDisplayMetrics().density);
			holder.photo.setImageBitmap(TalkJockeyUtils.getRoundedCornerBitmap(
					bitmap, dp));

			// Storing the number in the tag lets both click handlers read the number of the row
			// bound now, even after the view is reused.
			holder.callbtn.setTag(cursor.getString(holder.cNumIndex));
			holder.callbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String number = (String) holder.callbtn.getTag();
					placeCallWithOptions(number);
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(layout, parent, false);
			ViewHolderItem holder = new ViewHolderItem();
			// Indexes come from the cursor passed to the constructor, so a swapped-in search
			// cursor works only if its columns sit at the same positions.
			holder.cNumIndex = c.getColumnIndex("free_cts_number");
			holder.nameIndex = c.getColumnIndex("free_cts_name");
			holder.numberIdIndex = c.getColumnIndex("free_cts_id");
			holder.cName = (TextView) v.findViewById(R.id.contact_name);
			holder.cNum = (TextView) v.findViewById(R.id.subject);
			holder.photo = (ImageView) v.findViewById(R.id.contact_picture);
			holder.callbtn = (ImageView) v.findViewById(R.id.call_id);
			v.setTag(holder);
			return v;
		}
	}

	private void clearAnimation() {
		indicator.clearAnimation();
		indicator.setVisibility(View.GONE);
	}

	/**
	 * Reopens the table and queries every row, hiding the invite prompt once at least one row
	 * exists. Any exception closes the table and returns null.
	 */
	private Cursor getCursor() {
		Cursor callCursor = null;
		try {
			if (ctsDb == null) {
				ctsDb = new FreeContactsLogDB(getActivity());
			}
			ctsDb.close();
			ctsDb = ctsDb.open();
			callCursor = ctsDb.getAllLogs();
			Log.e(TAG, "callCursor size ===============>"
					+ callCursor.getCount());
			if (callCursor.getCount() > 0) {
				inviteLayout.setVisibility(View.GONE);
			}
			ctsDb.close();
		} catch (Exception e) {
			if (ctsDb != null) {
				ctsDb.close();
			}
			e.printStackTrace();
			callCursor = null;
		}

		return callCursor;
	}

	/**
	 * Called after the full upload's rows are inserted. It queries on the calling thread, then
	 * posts the adapter change. With a true result and an attached activity it hands the cursor to
	 * the existing adapter, where changeCursor closes the old one, or builds a new adapter.
	 * Otherwise it returns without hiding the indicator.
	 */
	public void updateCursorView(final boolean result) {
		final Cursor cur = getCursor();
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (result && sliderActivity != null
						&& freeContactsAdapter != null) {
					freeContactsAdapter.changeCursor(cur);
					freeContactsAdapter.notifyDataSetChanged();
				} else if (result && sliderActivity != null
						&& freeContactsAdapter == null) {
					freeContactsAdapter = new FreeContactsAdapter(
							getActivity(), R.layout.free_contacts_rowlist, cur);
					listView.setAdapter(freeContactsAdapter);
				} else {
					return;
				}
				clearAnimation();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the table handle the fragment kept open.
		if (ctsDb != null) {
			ctsDb.close();
		}
	}

	public void setRefreshActionButtonState(boolean refreshing) {}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		mOptionsMenu = menu;
		inflater.inflate(R.menu.main, menu);
	}

	/**
	 * Saves the number as the last call, then loads the four flags stored under the logged-in
	 * number (all true by default) and copies them into settings so updateSettings can rewrite
	 * one. The stripped number must be non-empty and pass MTAUtils.isNumber. If the user setting
	 * rules out mobile-data calls while the connection reads 3G or 4G, a dialog asks first. Ok
	 * writes true at position 1 and places the call; Cancel places none. In any other case the
	 * call is placed directly.
	 */
	public void placeCallWithOptions(String toCall) {
		String activepin = TalkJockeyApplication.mPref.getString(getString(R.string.pref_login_phone_number), null);
		TalkJockeyApplication.mEditor.putString(getString(R.string.lastcall_number), toCall).commit();
		try {
			JSONArray ja = new JSONArray(TalkJockeyApplication.mPref.getString(activepin,
					"[true, true, true, true]"));
			userSettings = new UserSettings(ja.getBoolean(0), ja.getBoolean(1), ja.getBoolean(2), ja.getBoolean(3));
			Log.e(TAG, "Enable 3G: " + userSettings.isReceiveCalls());
			settings = new JSONArray();
			settings.put(ja.getBoolean(0));
			settings.put(ja.getBoolean(1));
			settings.put(ja.getBoolean(2));
			settings.put(ja.getBoolean(3));
		} catch (JSONException e) {
			e.printStackTrace();
			// When the stored value is not a four-element boolean array, every setting falls back
			// to true.
			userSettings = new UserSettings(true, true,true,true);
		}
		
		String s = PhoneNumberUtils.stripSeparators(toCall);
		if (!TextUtils.isEmpty(s) && MTAUtils.isNumber(s)) {
			if (userSettings != null && !userSettings.isCallingOn3g()) {
				if (SliderActivity.getCurrCon().trim().equalsIgnoreCase("3G") || 
						SliderActivity.getCurrCon().trim().equalsIgnoreCase("4G")) {
					final String number = s;
					AlertDialog.Builder builder =   new AlertDialog.Builder(getActivity());
					builder.setCancelable(true);
					builder.setTitle("change setting to allow 3g calls in the application");
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									System.out.println("Cancel");
									dialog.dismiss();
								}
							});
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									updateSettings(1, true);
									placeCallWithOption(number, null);
								}
							});
					alert = builder.create();
					alert.show();
					alert.setCancelable(true);
					alert.setCanceledOnTouchOutside(true);
				} else {
					placeCallWithOption(s, null);
				}
			} else {
				placeCallWithOption(s, null);
			}
		}
	}

	/**
	 * JSONArray.put(index, value) replaces the element at that position, and the array is saved
	 * only when a login number exists. Example: [true,false,true,true] with (1, true) becomes
	 * [true,true,true,true].
	 */
	private void updateSettings(int position, boolean isChecked) {
		try {
			String activepin = TalkJockeyApplication.mPref.getString(
					getString(R.string.pref_login_phone_number), null);
			if (activepin != null && !activepin.isEmpty()) {
				settings.put(position, isChecked);
				TalkJockeyApplication.mEditor.putString(activepin,
						settings.toString());
				TalkJockeyApplication.mEditor.commit();
				Log.i(TAG, "position: " + position + "checked change: "
						+ isChecked);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Full replace: deletes every row, bulk-inserts the upload result and then saves the sync
	 * token. Any exception stops the remaining steps silently, so the token is saved only if the
	 * insert succeeds. The method always returns true, so onPostExecute always starts
	 * ContactsUpdateService and asks the live fragment, if any, to refresh.
	 */
	private class InsertFreeContactsInDB extends
			AsyncTask<JSONObject, String, Boolean> {
		@Override
		protected Boolean doInBackground(JSONObject... params) {
			FreeContactsLogDB ctsDb = new FreeContactsLogDB(getActivity());
			// Table is cleared before the new values are inserted
			if (ctsDb != null) {
				ctsDb.open();
				ctsDb.deleteAllRows();
				ctsDb.close();
			}
			long startTime = System.currentTimeMillis();
			JSONObject result = params[0];
			try {
				ctsDb.open();
				insertNumber(ctsDb, result);
				ctsDb.close();
				TalkJockeyApplication.mEditor.putString(getActivity().getString(R.string.pref_fc_free_contacts),
						sync).commit();
				Log.d(TAG, "Sync value saved" + sync.length());
				long elapsedTime = System.currentTimeMillis() - startTime;
				Log.i(TAG, " UpdateCursor response time === " + elapsedTime);
			} catch (Exception e) {
				
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			getActivity().startService(new Intent(getActivity(), ContactsUpdateService.class));
			if (result && result) {
				FreeContactsFragment freeContactsFragment = FreeContactsFragment.getInstance();
				if (freeContactsFragment != null)
					freeContactsFragment.updateCursorView(result);
			}
		}
	}

	/**
	 * Full upload: reads the address book, then POSTs phone number, device id and contacts as JSON
	 * with 60000 ms connect and read timeouts. From the reply it keeps the sync token and the
	 * freecontacts array. Any failure sets sync to "-1" and returns null. The result always goes
	 * to InsertFreeContactsInDB.
	 */
	private class FreeContactsAsync extends AsyncTask<String, String, JSONObject> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			long startTime = System.currentTimeMillis();
			getAllContacts();
			CList.setSameReg(false);
			JSONObject jsonRes;
			try {
				JSONObject json = new JSONObject();
				HttpParams httpParameters = new BasicHttpParams();
				int timeoutConnection = 60000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 60000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httpPost = new HttpPost("https://api.callservice.example/service/customer/freecontacts");
				httpPost.setHeader("Content-Type", "application/json; charset=utf-8");
				json.put("phoneNo", TalkJockeyUtils.getPhoneNumber(getActivity()));
				json.put("udId", getDeviceId());
				// The array is sent as a string, so the contact field holds JSON text rather than
				// a nested array, e.g. "contact":"[{\"number\":...}]".
				json.put("contact", contacts.toString());
				Log.d(TAG, "Free contacacts request called.");
				httpPost.setEntity(new StringEntity(json.toString(), "UTF-8"));
				HttpResponse response = httpclient.execute(httpPost);
				// The status code is not checked; a body that is not the expected JSON throws and
				// takes the failure path.
				response.getStatusLine().getStatusCode();
				String responseString = EntityUtils.toString(response.getEntity());
				JSONObject mainObj = new JSONObject(responseString);
				sync = mainObj.getString("sync");
				if (sync.length() > 2) {
					Log.v(TAG, "Sync Value returned from server");
				}
				JSONArray fcArray = mainObj.getJSONArray("freecontacts");
				jsonRes = new JSONObject();
				jsonRes.put("freecontacts", fcArray);
			} catch (Exception e) {
				sync="-1";
				return null;
			}
			long elapsedTime = System.currentTimeMillis() - startTime;
			Log.i(TAG, "response time === " + elapsedTime);
			return jsonRes;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			new InsertFreeContactsInDB().execute(result);
		}
	}

	/**
	 * Walks every address-book contact in name order, queries the phone rows of those that report
	 * a number, and keeps a mobile number with whitespace removed. A JSON entry with number,
	 * contId and name is added only when that number is longer than 7 characters. Example: "555
	 * 0100 22" becomes "555010022" (9 characters) and is kept, while "12 34" becomes "1234" and is
	 * skipped. Returns the entry count.
	 */
	private int getAllContacts() {
		String[] projection = { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.PHOTO_ID,
				ContactsContract.Contacts.HAS_PHONE_NUMBER,
				ContactsContract.Contacts.LOOKUP_KEY };
		ContentResolver cr = getActivity().getContentResolver();
		Cursor contactsCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
				projection, null, null, ContactsContract.Contacts.DISPLAY_NAME
						+ " ASC");
		if (contacts != null) {
			contacts = null;
		}
		contacts = new JSONArray();

		if (contactsCursor.moveToFirst()) {
			while (!contactsCursor.isAfterLast()) {
				try {
					int contactId = contactsCursor
							.getInt(contactsCursor
									.getColumnIndex(ContactsContract.Contacts._ID));
					int pNumber_col = contactsCursor
							.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
					// HAS_PHONE_NUMBER is fourth in the projection, so a present column has index
					// 3 and passes this check.
					if (pNumber_col > 0) {
						int hasNumber = Integer.parseInt(contactsCursor
								.getString(pNumber_col));
						if (hasNumber > 0) {
							Cursor pCur = getActivity()
									.getContentResolver()
									.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
											null,
											ContactsContract.CommonDataKinds.Phone.CONTACT_ID
													+ " = ?",
											new String[] { String
													.valueOf(contactId) }, null);
							try {
							while (pCur.moveToNext()) {
								String pnumber = pCur
										.getString(pCur
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								String pnumberType = pCur
										.getString(pCur
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
								pnumber = pnumber.replaceAll("\\s", "");
								// TYPE is compared as the text of TYPE_MOBILE, so other number
								// types are ignored and, with several mobile numbers, the last one
								// wins.
								if (pnumberType != null
										&& pnumberType
												.equals(String
														.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE))) {
									mContact.number = pnumber;
								}
							}
							} finally {
							pCur.close();
							}
						}

					}
					try {
						if (mContact.number != null
								&& mContact.number.length() > 7) {
							JSONObject contactObject = new JSONObject();
							contactObject.put("number",
									String.valueOf(mContact.number));
							contactObject.put("contId", contactId);
							String name = contactsCursor
									.getString(contactsCursor
											.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
							contactObject.put("name", name);
							if (contacts != null)
								contacts.put(contactObject);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Reset so that a contact without a mobile number does not reuse the previous
					// contact's number.
					mContact.number = "";
					contactsCursor.moveToNext();
				} catch (Exception e) {
					e.printStackTrace();
					contactsCursor.moveToNext();
				}
			}
		}
		contactsCursor.close();
		return contacts.length();
	}

	/**
	 * Uses the telephony device id and falls back to Settings.Secure.ANDROID_ID when that is null
	 * or empty.
	 */
	public String getDeviceId() {
		String deviceId = null;
		if (deviceId == null) {
			TelephonyManager tMgr = (TelephonyManager) getActivity()
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tMgr != null) {
				deviceId = tMgr.getDeviceId();
				Log.i(TAG, " Phone number :" + tMgr.getLine1Number());
			}
			if (deviceId == null || deviceId.length() == 0) {
				deviceId = Settings.Secure.getString(getActivity()
						.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}
		return deviceId;
	}

	/**
	 * Bulk-inserts the upload result; the caller opens the table before and closes it after.
	 */
	private void insertNumber(FreeContactsLogDB ctsDb, JSONObject totalFreeContacts) {
		ctsDb.insertDBValues(totalFreeContacts);
	}

	/**
	 * Builds a new titleless dialog on each call and stores it in dialog so the countdown can
	 * dismiss it. It can be cancelled by Back or an outside touch, and doing so does not stop the
	 * upload or the timer.
	 */
	public Dialog getDialog() {
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.login_dialog);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		((TextView) dialog.findViewById(R.id.title)).setText("Free Contacts");
		messageTV = ((TextView) dialog.findViewById(R.id.msg));
		messageTV.setText("Getting Free Contacts...");
		return dialog;
	}
}
