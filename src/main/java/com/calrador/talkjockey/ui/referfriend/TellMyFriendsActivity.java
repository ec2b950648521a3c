/*
 * Lists stored email contacts in an expandable list backed by a database cursor, and lets the user
 * filter them by name and select or deselect all. The chosen addresses are passed to
 * RecommendActivity through the default shared preferences under the toaddress key. The adapter
 * shares emailSet and the check map with this activity: the invite button reads emailSet, and
 * deselect-all clears both. Select-all expands groups in two stages via selectHandler and the
 * static count, and deselect-all collapses them via deSelectHandler. Public static flags let other
 * code read which mode is active.
 */
package com.calrador.talkjockey.ui.referfriend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyDBHelper;
import com.calrador.talkjockey.model.Child;
import com.calrador.talkjockey.model.Parent;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.utils.contacts.EmailContactsAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TellMyFriendsActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = "TellMyFriendsActivity";
	/**
	 * Static, so the value outlives this instance; it is reset in onDestroy and exposed through
	 * isAllSelected and setAllSelected.
	 */
	private static boolean isAllSelected = false;
	private static boolean isDeAllSelected = false;
	/**
	 * Index of the next group to expand during select-all; it is static and shared by onClick and
	 * emailSelection.
	 */
	public static int count = 0;
	private ImageView backBtn;
	private LinearLayout bg;
	private EmailContactsAdapter emailAdapter;
	/**
	 * Holds the first cursor from getAllEmails. Reloads in closeHandler use a local cursor, so
	 * onDestroy closes only this one.
	 */
	Cursor emailcursor;
	private ExpandableListView expListView;
	private TextView selectAll;
	private Button inviteConts;
	/** Default Message shared Preferences */
	private SharedPreferences mPref;
	private SharedPreferences.Editor edit;
	private EditText searchContact;
	private ImageButton searchDel;
	private List<Parent> groupList = new ArrayList<Parent>();
	private Map<Parent, List<Child>> emailsMap = new HashMap<Parent, List<Child>>();
	/**
	 * Passed to the adapter together with check; the invite button copies it and deselect-all
	 * clears it.
	 */
	private Set<String> emailSet = new HashSet<String>();
	Map<String, Boolean> check = new HashMap<String, Boolean>();
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tellmyfriends);
		
		TextView hdrTitle = (TextView) findViewById(R.id.hdr_title);
		hdrTitle.setText(getResources().getString(R.string.invite_fnds));
		bg = (LinearLayout) findViewById(R.id.tellmy_bg);
		selectAll = (TextView) findViewById(R.id.selectall_btn);
		inviteConts = (Button) findViewById(R.id.invite_btn);
		backBtn = (ImageView) findViewById(R.id.back_tj);
		backBtn.setOnClickListener(this);

		ViewTreeObserver vto = bg.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					bg.getViewTreeObserver()
							.removeOnGlobalLayoutListener(this);
				} else {
					bg.getViewTreeObserver().removeGlobalOnLayoutListener(
							this);
				}
				Log.i(TAG, "screen w:" + bg.getWidth() + " screen h:"
						+ bg.getHeight());
			}
		});

		// Creating the ProgressBar dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		// Progress dialog not cancelable
		progressDialog.setCancelable(false);
		// Others won't touch while progress dialog is on
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("Please wait...");

		// Message shared pref creation
		mPref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		edit = mPref.edit();

		searchContact = (EditText) findViewById(R.id.searching_contact);
		searchDel = (ImageButton) findViewById(R.id.searchtodel);
		expListView = (ExpandableListView) findViewById(R.id.listview_myemails);
		selectAll.setOnClickListener(this);
		inviteConts.setOnClickListener(this);
		searchDel.setOnClickListener(this);

		emailcursor = TalkJockeyDBHelper.getInstance().getAllEmails();

		emailAdapter = new EmailContactsAdapter(this.getApplicationContext(),
				emailSet, check, emailcursor, R.layout.group_item,
				R.layout.child_item);
		expListView.setAdapter(emailAdapter);
		expListView.setFastScrollEnabled(true);

		searchContact.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable prefix) {
				String search = searchContact.getText().toString();
				// The query runs on every change, including for an empty string after the clear
				// button is used; a null cursor leaves the current list in place.
				if (search.length() > 0) {
					searchDel.setVisibility(View.VISIBLE);
				} else {
					searchDel.setVisibility(View.GONE);
				}
				Cursor searchCursor = TalkJockeyDBHelper.getInstance().searchEmailsByName(search);
				if (searchCursor != null) {
					emailAdapter.changeCursor(searchCursor);
				}
			}
		});

		// current screen keyboard will hide
		expListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchContact.getWindowToken(), 0);
				return false;
			}
		});

		// About five seconds after creation, the list is reloaded once from getAllEmails.
		closeHandler.sendEmptyMessageDelayed(0, 5000);
	}

	private Handler closeHandler = new Handler() {
		public void handleMessage(Message msg) {
			Cursor emailcursor = TalkJockeyDBHelper.getInstance().getAllEmails();
			emailAdapter.changeCursor(emailcursor);
		};
	};
	
	/**
	 * Runs the second stage of select-all, expanding groups from count onward.
	 */
	private Handler selectHandler = new Handler() {
		public void handleMessage(Message msg) {
			emailSelection();
		};
	};
	
	/**
	 * Collapses every group one second after deselect-all, then clears the deselect flag.
	 */
	private Handler deSelectHandler = new Handler() {
		public void handleMessage(Message msg) {
			int deselectCount = emailAdapter.getGroupCount();
			for(int position=0; position<deselectCount; position++){
				Log.i(TAG, "group position: " + position + " group count: " + deselectCount);
				expListView.collapseGroup(position);
			}
			setDeAllSelected(false);
		};
	};

	@Override
	public void onClick(View v) {
		int clickedViewId = v.getId();
		switch (clickedViewId) {

		case R.id.back_tj:
			Intent go_home = new Intent(this, SliderActivity.class);
			startActivity(go_home);
			finish();
			break;

		case R.id.invite_btn:
			// The list follows the set's iteration order; an empty selection shows a toast and
			// starts nothing.
			List<String> emailsList = new ArrayList<String>(emailSet);
			Log.i(TAG, " Email Set size :" + emailsList.size());
			if (emailsList != null && emailsList.size() != 0) {
				progressDialog.show();
				// Stored with " ," between entries; RecommendActivity trims each address.
				String toAddresses = convertObjectToString(emailsList);
				edit.putString(getString(R.string.toaddress), toAddresses);
				edit.commit();
				progressDialog.dismiss();

				Intent intent = new Intent(this, RecommendActivity.class);

				startActivity(intent);
			} else {
				Toast.makeText(this, " Select Atleast One Contact ",
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.selectall_btn:
			// The tag holds the select-all state: "0" selects and switches the tag to "1", and "1"
			// deselects and switches it back. Any other tag does nothing.
			String tag = (String) v.getTag();
			Log.e(TAG, "tag: " + tag);
			if (v.getTag().equals("0")) {
				progressDialog.show();
				setAllSelected(true);
				setDeAllSelected(false);
				int toatalCount = emailAdapter.getGroupCount();
				// At most 10 groups are expanded at once. Example: with 25 groups, positions 0 to
				// 9 expand now and count becomes 10. Half a second later, selectHandler expands
				// positions 10 to 24 and dismisses the progress dialog.
				if (toatalCount <= 10) {
					for (int position = 0; position < toatalCount; position++) {
						expListView.expandGroup(position);
					}
					progressDialog.dismiss();
				} else {
					count = 10;

					for (int position = 0; position < count; position++) {

						expListView.expandGroup(position);
					}
					// the remaining groups are expanded later by selectHandler
					selectHandler.sendEmptyMessageDelayed(0, 500);
					}
				
				v.setTag("1");
				
				((TextView) v).setText(getResources().getString(R.string.desel_all));
			} else if (v.getTag().equals("1")) {
				// Clearing the shared set and map drops every selection at once; the collapse
				// itself is delayed by deSelectHandler.
				emailSet.clear();
				check.clear();
				
				setAllSelected(false);
					
				    setDeAllSelected(true);	
				    deSelectHandler.sendEmptyMessageDelayed(0, 1000);
				    
					selectAll.setVisibility(View.VISIBLE);
					v.setTag("0");
					((TextView) v).setText(getResources().getString(R.string.sel_all));
				
			}
			break;
	
		case R.id.searchtodel:
			// Clearing the text fires afterTextChanged, which hides this button and runs the query
			// again.
			searchContact.setText("");
			break;
		}
	}

	// to convert email array to string
	private String convertObjectToString(List<String> emails) {
		Object items[] = emails.toArray();
		String [] addresses = new String[items.length];
		String toAddrs = "";
		for (int i = 0; i < addresses.length; i++) {
			addresses[i] = items[i].toString();
			toAddrs = toAddrs + addresses[i] + " ,";
		}
		int pos = toAddrs.lastIndexOf(" ,");

		return toAddrs.substring(0, pos);
	}

	private void createCollectionOFEmails() {
		// Names that yield no addresses get no entry in emailsMap; the others map their group to
		// its list of Child entries.
		for (int i = 0; i < groupList.size(); i++) {

			List<Child> emails = getEmailIdByName(groupList.get(i).getName());
			if (emails != null && emails.size() != 0) {
				emailsMap.put(groupList.get(i), emails);
				Log.e(TAG, " Name: " + groupList.get(i).getName()
						+ emails.size());

			} else {
				Log.e(TAG, " emailsMap Empty  ");
			}
		}

	}

	// Get Email Ids by name
	private List<Child> getEmailIdByName(String name) {
		// Returns null, not an empty list, when the contacts provider has no email row for that
		// exact display name or returns no cursor.
		List<Child> emailIdList = null;

		Set<Child> emails = new HashSet<Child>();
		emails.clear();
		ContentResolver cr = getContentResolver();
		Cursor cur = cr.query(
				ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				null,
				ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY
						+ " = ?", new String[] { name }, null);
		if (cur != null) {
			while (cur.moveToNext()) {
				// to get the email address
				String emailId = cur
						.getString(cur
								.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				Child c = new Child(name, emailId);
				// Collected in a HashSet, so the returned list has no fixed order.
				emails.add(c);
				System.out.println(" Email Id: " + emailId + " Name: " + name);
			}
			cur.close();
		}
		if (emails != null && emails.size() != 0) {
			emailIdList = new ArrayList<Child>(emails);
		}
		return emailIdList;

	}

	public static boolean isAllSelected() {
		return isAllSelected;
	}

	public static void setAllSelected(boolean AllSelected) {
		isAllSelected = AllSelected;
	}

	public void emailSelection() {
		int totalCount = emailAdapter.getGroupCount();

		try {
			// Continues from the static count left by onClick, so groups that are already expanded
			// are skipped. An exception ends the loop early, and the progress dialog is dismissed
			// only if count has reached the group total.
			while (count < totalCount) {
				expListView.expandGroup(count);
				count++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(count >= totalCount)
		progressDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A reload still waiting would give the closed adapter a cursor nobody closes.
		closeHandler.removeMessages(0);
		// when we close this screen reset to default
		setAllSelected(false);
		setDeAllSelected(false);
		// The adapter is detached from its cursor first, so it no longer reads the field cursor
		// when that cursor is closed below.
		if (emailAdapter != null) {
			emailAdapter.changeCursor(null);
		}
		if (emailcursor != null) {
			emailcursor.close();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public static boolean isDeAllSelected() {
		return isDeAllSelected;
	}

	public static void setDeAllSelected(boolean DeAllSelected) {
		isDeAllSelected = DeAllSelected;
	}

	private void setTellMyFriendBackgroundDrawables() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}//end: TellMyFriendsActivity
