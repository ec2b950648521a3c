/*
 * Lists the stored text-message conversations, one row per phone number, with the last message,
 * the contact name and a photo. GetSMSHistory reads the rows off the UI thread and swaps them into
 * mList, which the MessagesList adapter and every click listener index by position. The list
 * reloads on resume, on the UPDATE_MESSAGE_VIEW broadcast and after each delete. A long press
 * toggles edit mode, where checkboxes collect numbers for a confirmed bulk delete. On Honeycomb
 * and later, a swipe reveals a row's delete and undo buttons.
 */
package com.calrador.talkjockey.ui.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetix.service.SipNotifications;
import com.normetix.ui.messages.SendMessage;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.TalkJockeyDBHelper;
import com.calrador.talkjockey.model.Message;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.ui.FreeContactsLogDB;
import com.calrador.talkjockey.utils.MTAUtils;
import com.calrador.talkjockey.utils.TalkJockeyUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessagesFragment extends Fragment {

	private static final String TAG = "MessagesFragment";
	/**
	 * Registered in onAttach and unregistered in onDetach, so broadcasts only refresh the list
	 * while the fragment is attached.
	 */
	private BroadcastReceiver update_message_view = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(
					"com.talkjockey.UPDATE_MESSAGE_VIEW"))
				updateView();
		}
	};
	private LinearLayout bg1;
	private MessagesList messageAdapter;
	private ListView listView;
	private TextView txtView;
	private static SharedPreferences mPref;
	private List<Message> mList = new ArrayList<Message>();
	/**
	 * Set in onCreateView; getInstance returns it, or before any view exists a new fragment that
	 * is not stored here.
	 */
	private static MessagesFragment instance;
	/**
	 * Read by GetSMSHistory.onPreExecute to decide on a progress dialog; updateView clears it for
	 * quiet refreshes and onPostExecute sets it back to true.
	 */
	public boolean show_progressbar;
	FreeContactsLogDB fDb;
	SliderActivity homeActivity;
	ProgressDialog mProgressDialog;
	/**
	 * editClick is true while checkboxes are shown; cancelClick is true right after leaving edit
	 * mode and tells getView to hide checkboxes and uncheck messages. A long press sets each to
	 * the inverse of the other, while onResume and the delete confirmation reset both.
	 */
	private boolean editClick;
	private boolean cancelClick;
	private AlertDialog alert;
	/**
	 * Numbers of the checked rows, which showAlert receives as a list for deletion.
	 */
	private Set<String> selectedNumbers = new HashSet<String>();
	private PhoneNumberFormattingTextWatcher digitFormater;
	
	public MessagesFragment(){
		show_progressbar= true;
	}

	public static MessagesFragment getInstance() {
		return instance == null ? new MessagesFragment() : instance;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// If the activity is not a SliderActivity the cast fails and homeActivity stays null.
			homeActivity = (SliderActivity) activity;
		} catch (Exception e) {
			e.printStackTrace();
		}
		getActivity().registerReceiver(
				update_message_view,
				new IntentFilter("com.talkjockey.UPDATE_MESSAGE_VIEW"));
	}

	@Override
	public void onDetach() {
		super.onDetach();
		getActivity().unregisterReceiver(update_message_view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		digitFormater = new PhoneNumberFormattingTextWatcher();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container there is no view to show, so listView, fDb and the other view fields
		// set below stay unset.
		if (container == null) {
			return null;
		}
		// The notified flag is set true while this screen is created or resumed and false after
		// onPause or onDestroy.
		MTAUtils.setNotified(true);
		fDb = new FreeContactsLogDB(getActivity());
		View view = inflater.inflate(R.layout.messages, container, false);
		instance = this;
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		txtView = (TextView) view.findViewById(R.id.msg_hist);
		messageAdapter = new MessagesList(getActivity());
		listView = (ListView) view.findViewById(R.id.listview_message);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				// pos indexes mList, which the adapter draws in the same order.
				Message msg = mList.get(pos);
				Intent go_chat_intent = new Intent(getActivity(),
						SendMessage.class);
				go_chat_intent.putExtra("sender", msg.getNumber());
				// The row tag holds the contact photo set in getView, or null for a number that is
				// not a free contact.
				TalkJockeyUtils.putBitmap((Bitmap) v.getTag());
				startActivity(go_chat_intent);
			}
		});
		// A long press enters edit mode (checkboxes); in edit mode it offers to delete the checked
		// conversations, or leaves edit mode when none is checked.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
				if (editClick && !selectedNumbers.isEmpty()) {
					showAlert(new ArrayList<String>(selectedNumbers));
				} else {
					// Leaving edit mode here only happens with nothing selected, so
					// selectedNumbers is already empty.
					editClick = !editClick;
					cancelClick = !editClick;
					updateListView();
				}
				return true;
			}
		});
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			final SwipeDismissListViewTouchListener swipeDismissTouchListener =new SwipeDismissListViewTouchListener(listView, new SwipeDismissListViewTouchListener.DismissCallbacks() {
				int childPosition;
				@Override
				public boolean canDismiss(int position) {
					// The last position checked is kept for onDismiss, which uses it instead of
					// reverseSortedPositions.
					childPosition = position;
					return true;
				}

				@Override
				public void onDismiss(ListView listView, int[] reverseSortedPositions) {
					// getChildAt counts visible children, so the adapter position is taken
					// relative to the first visible row.
					View v = listView.getChildAt(childPosition - listView.getFirstVisiblePosition());
					// The swipe does not remove the row: it swaps the row's content for the delete
					// layout, whose buttons getView wires.
					LinearLayout initial = (LinearLayout) v.findViewById(R.id.initial_layout);
					initial.setVisibility(View.GONE);
					RelativeLayout deletelayout = (RelativeLayout) v.findViewById(R.id.delete_layout);
					deletelayout.setVisibility(View.VISIBLE);
				}
			});
			listView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// One listener instance serves both touch and scroll events, so its state is
					// shared between them.
					return swipeDismissTouchListener.onTouch(view, motionEvent);
				}
			});
		
		listView.setOnScrollListener(swipeDismissTouchListener.makeScrollListener());
		}
		
		return view;
	}

	@Override
	public void onResume() {

		super.onResume();
		MTAUtils.setNotified(true);
		// Returning to the screen drops any edit mode and selection before the list is reloaded.
		editClick = false;
		cancelClick = false;
		selectedNumbers.clear();

		GetSMSHistory getsmsHistory = new GetSMSHistory();
		getsmsHistory.execute("");

		SipNotifications nManager = new SipNotifications(getActivity());
		nManager.cancelMessages();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MTAUtils.setNotified(false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MTAUtils.setNotified(false);
	}

	private void updateListView() {
		messageAdapter.notifyDataSetChanged();
	}

	/**
	 * An AsyncTask runs only once, so every reload creates a new instance with its own loaded
	 * list.
	 */
	public class GetSMSHistory extends
			AsyncTask<String, android.R.string, Boolean> {
		@Override
		protected void onPreExecute() {

			if(show_progressbar){
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage("Please wait...");
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
			}
		}

		private final List<Message> loaded = new ArrayList<Message>();

		@Override
		protected Boolean doInBackground(String... urls) {

			// The rows are read into loaded here and handed to the adapter's mList on the UI
			// thread in onPostExecute.
			Message msg;
			Cursor smsCursor = TalkJockeyDBHelper.getInstance().getAllSMS();
			// These column indices are also used on the cursor from getSmsLogs below, so both
			// queries must return these columns at the same positions.
			int number_index = smsCursor.getColumnIndex("sms_number");
			int message_index = smsCursor.getColumnIndex("sms_msg");
			int date_index = smsCursor.getColumnIndex("sms_date");
			int status_code_index = smsCursor.getColumnIndex("sms_status_code");

			while (smsCursor.moveToNext()) {

				msg = new Message();
				String phNumber = smsCursor.getString(number_index);
				String msgText = smsCursor.getString(message_index);
				String smsDate = smsCursor.getString(date_index);
				int msgstatus = smsCursor.getInt(status_code_index);
				// The grouped row may be any row of its number: the number's last message is shown.
				Cursor last = TalkJockeyDBHelper.getInstance().getSmsLogs(phNumber);
				// If the number has no log rows, the grouped row's own values are kept.
				if (last.moveToLast()) {
					msgText = last.getString(message_index);
					smsDate = last.getString(date_index);
					msgstatus = last.getInt(status_code_index);
				}
				last.close();
				if (phNumber != null) {
					// The contact lookup runs here on the worker thread; a number with no matching
					// contact gets an empty name.
					msg.setUserName(getNameDetailsByNumber(phNumber));
					msg.setNumber(phNumber);
				}

				msg.setNumber(phNumber);
				msg.setMessage(msgText);
				msg.setDate(smsDate);


					// Status codes 200 and 202 mark the message as sent; any other code marks it
					// not sent.
					if(msgstatus == 200 || msgstatus == 202 ){
						msg.setSendSMS(true);
					}
					else{
						msg.setSendSMS(false);
					}

				loaded.add(msg);
				if (phNumber!="" && phNumber!=null){
				// Each number with stored messages gets its MTAUtils flag reset to false.
				MTAUtils.setFLAG(phNumber,false);
			}
				}
				smsCursor.close();
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// mList is filled here on the UI thread rather than in doInBackground, so the adapter
			// does not read it while rows are being loaded.
			mList.clear();
			mList.addAll(loaded);

			// The data is replaced even after the fragment has left its activity, but views are
			// only touched while an activity exists.
			if (result && getActivity() != null) {

				if (mList.size() !=0) {
					txtView.setText("");
					txtView.setVisibility(View.GONE);
				}
				else {
					txtView.setVisibility(View.VISIBLE);
					txtView.setText(getString(R.string.msg_history));
				}
				listView.setAdapter(messageAdapter);
				updateListView();
			}
			show_progressbar = true;
			// The dialog is dismissed whatever the result, and the reference is dropped so the
			// next run creates a fresh one.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}

	}

	private class MessagesList extends BaseAdapter {
		private LayoutInflater inflater = null;

		public MessagesList(Context context) {
			// A new adapter starts with no selection.
			selectedNumbers.clear();
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			// Row ids are just positions, so they change whenever mList changes.
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View vi = convertView;

			if (convertView == null) {
				vi = inflater.inflate(R.layout.message_row_new, null);
			}

			TextView mFrom = (TextView) vi.findViewById(R.id.msg_number);
			TextView mBody = (TextView) vi.findViewById(R.id.msg_body);
			TextView mDate = (TextView) vi.findViewById(R.id.date);
			final CheckBox cBox = (CheckBox) vi.findViewById(R.id.msg_checkbox);
			LinearLayout root_parent = (LinearLayout) vi
					.findViewById(R.id.message_list_row_parent);
			final LinearLayout layout = (LinearLayout) vi.findViewById(R.id.initial_layout);
			final ImageView photo = (ImageView) vi
					.findViewById(R.id.contact_picture);
			final LinearLayout intial =(LinearLayout) vi.findViewById(R.id.initial_layout);
			final RelativeLayout delete_layout = (RelativeLayout) vi.findViewById(R.id.delete_layout);
			final Button delete = (Button) vi.findViewById(R.id.delete);
			final Button undo = (Button) vi.findViewById(R.id.undo);
			
			DateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.MEDIUM);

			ImageView addContact = (ImageView) vi.findViewById(R.id.imgicon1);

			if (mList != null && mList.size() > 0) {
				Message m = mList.get(position);
				if (m != null) {
					cBox.setVisibility(View.GONE);
					// The position goes into the checkbox, add-contact icon and delete button tags
					// so their click code finds the current message even in a recycled view.
					cBox.setTag(Integer.valueOf(position));
					addContact.setTag(Integer.valueOf(position));
					delete.setTag(Integer.valueOf(position));
					// A row shows the contact name when one was found, otherwise the number
					// formatted as a phone number.
					if (m.getUserName() != null && m.getUserName() != "")
						mFrom.setText(m.getUserName());
					else {
						mFrom.addTextChangedListener(digitFormater);
						mFrom.setText(m.getNumber());
					}
					fDb.open();
					// A row in the free contacts log for this number supplies the id of the phone
					// contact whose photo is shown.
					Cursor cursor = fDb.getCursorWithCoumnName(m.getNumber());
					if (cursor != null && cursor.moveToFirst()) {
						Uri phoneUri = ContentUris.withAppendedId(
								ContactsContract.Contacts.CONTENT_URI, Long.parseLong(cursor
										.getString(cursor
												.getColumnIndex("free_cts_id"))));
						Bitmap img = com.calrador.talkjockey.WUUtils.getContactPhoto(getActivity(),
								phoneUri, R.drawable.avatar_fc);
						// getDimension returns pixels, so dividing by density gives the size in
						// dp; for example a 24 px dimension at density 2.0 gives 12.
						int pixels = (int) (getResources().getDimension(
								R.dimen.round_pixels_for_image) / getResources()
								.getDisplayMetrics().density);
						photo.setImageBitmap(TalkJockeyUtils
								.getRoundedCornerBitmap(img, pixels));
						// Image as Tag
						vi.setTag(img);
					} else {
						photo.setImageResource(R.drawable.avatar_fc);
						vi.setTag(null);
					}
					if (cursor != null)
						cursor.close();
					// The database is opened and closed again for each row drawn.
					fDb.close();
					mBody.setText(m.getMessage());
					mDate.setText(TalkJockeyUtils.getDateForMsg(
							getActivity(), m.getDate()));

				}
			}
			// In edit mode the checkbox is shown for selecting messages
			if (editClick) {
				cBox.setVisibility(View.VISIBLE);
				cBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						int position = Integer.parseInt(v.getTag().toString());
						Message m = mList.get(position);
						System.out.println(m.getNumber() + "position: " + position);
						// Each click toggles both the message's checked flag and its number in
						// selectedNumbers, keeping the two in step.
						if (!m.isChecked()) {
							selectedNumbers.add(m.getNumber());
							m.setChecked(true);
							System.out.println(position + "" + m.isChecked());

						} else {
							selectedNumbers.remove(m.getNumber());
							m.setChecked(false);
							System.out.println("Else:" + position + m.isChecked());
						}
					}

				});

			}

			if (cancelClick) {
				cBox.setVisibility(View.GONE);
				if (mList != null) {
					Message m = mList.get(position);
					// Unchecking here lets the next edit mode start with nothing checked.
					m.setChecked(false);
				}
			}
			// A recycled row may be one that was swiped: its delete controls do not carry over.
			intial.setVisibility(View.VISIBLE);
			delete_layout.setVisibility(View.GONE);
			undo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					intial.setVisibility(View.VISIBLE);
					delete_layout.setVisibility(View.GONE);
				}
			});
				delete.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					// Deleting removes every stored message for the row's number, then reloads the
					// list.
					int position = Integer.parseInt(v.getTag().toString());
					Message swipeMsg = mList.get(position);
					if (swipeMsg != null) {
						TalkJockeyDBHelper.getInstance().deleteSmsLogs(swipeMsg.getNumber());
						GetSMSHistory getsmsHistory = new GetSMSHistory();
						getsmsHistory.execute("");
					}
					updateListView();
				}
			});
			addContact.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int position = Integer.parseInt(v.getTag().toString());
					Message msgDetails = mList.get(position);
					// Opens the system's new-contact form with the number and the looked-up name
					// filled in.
					Intent intent = new Intent(Intent.ACTION_INSERT);
					intent.putExtra(ContactsContract.Intents.Insert.PHONE,msgDetails.getNumber());
					intent.putExtra(ContactsContract.Intents.Insert.NAME, msgDetails.getUserName());
					intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
					startActivity(intent);
				}
			});
			// The row slides up into place from a quarter of its height below, over one second; a
			// row not laid out yet has height 0, so it does not move.
			Animation an = new TranslateAnimation(0.0f, 0.0f, root_parent.getHeight() / 4, 0.0f);
			an.setDuration(1000);
			root_parent.startAnimation(an);
			return vi;
		}
	}
	
	/**
	 * Looks the number up in the phone's contacts and returns the display name of the last
	 * matching row, or an empty string when nothing matches or no cursor comes back.
	 */
	private String getNameDetailsByNumber(String number) {
		String name = "";
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };
	    String selection = ContactsContract.PhoneLookup.NUMBER+" = ?";
		String[] selectionArgs = new String[] { number };
		Cursor people = TalkJockeyApplication.getInstance().getContentResolver().query(uri, projection,selection, selectionArgs, null);
		if (people != null && people.moveToLast()) {	
				int indexName = people.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
				name = people.getString(indexName);
		}
		if (people != null) {
				people.close();
		}
		return name;
	}
	
	private void setMessageFragmentDrawables(){

	}
	/**
	 * Called by the broadcast receiver: reloads the list without a progress dialog.
	 */
	public void updateView() {
		show_progressbar = false;
		GetSMSHistory getsmsHistory = new GetSMSHistory();
		getsmsHistory.execute("");
	}
	
	public void clearMsgNotifications() {
		 NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		 // Cancels the notification posted with id 1.
		 nm.cancel(1);
		}
	
	/**
	 * Asks before deleting the conversations of every number in rList. OK leaves edit mode,
	 * deletes them and reloads, while Cancel keeps edit mode and the selection.
	 */
	private void showAlert(final List<String> rList) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				getActivity());
		alertDialog.setTitle("Alert");
		alertDialog.setMessage(" Do you want to delete selected messages ?");
		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editClick = false;
						cancelClick = false;
						TalkJockeyDBHelper.getInstance().deleteSmsLogs(rList);
						GetSMSHistory getsmsHistory = new GetSMSHistory();
						getsmsHistory.execute("");
						
					}
		});

		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		alert = alertDialog.create();
		alert.show();
		alert.setCancelable(true);
		alert.setCanceledOnTouchOutside(true);
	}
}
