/*
 * Turns a list of CallHistory entries into list rows showing a name, a number, a formatted date
 * and a call-type icon, and adds a per-row button that opens the contacts app. getView builds each
 * row's views once and keeps them in a ViewHolder stored as the row's tag. On every later call it
 * refills those views from the entry at that position. Because rows are recycled, the text fields
 * and the click listener are set again on each call.
 */
package com.calrador.talkjockey.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.utils.TalkJockeyUtils;

import java.util.ArrayList;

public class CallHistoryAdapter extends ArrayAdapter<CallHistory> {

	private String TAG = "FreeContactsAdapter";
	private LayoutInflater inflater;
	private ArrayList<CallHistory> mHistoryList_list;
	private Context mContext;
	/**
	 * One watcher instance is shared by the number field of every row this adapter inflates.
	 */
	PhoneNumberFormattingTextWatcher digitFormater;

	public CallHistoryAdapter(Context context,
			ArrayList<CallHistory> history_list) {
		super(context, R.layout.history_row_new, R.id.from, history_list);
		inflater = LayoutInflater.from(context);
		mHistoryList_list = history_list;
		mContext = context;
        digitFormater = new PhoneNumberFormattingTextWatcher();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		final CallHistory mCallHistory = getItem(position);
		// A null convertView means there is no row to recycle, so one is inflated and its children
		// are cached in a new ViewHolder; otherwise the tag gives back the holder made earlier.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.history_row_new, null);
			mViewHolder = new ViewHolder();
			mViewHolder.contact_name_txtView = (TextView) convertView.findViewById(R.id.from);
			mViewHolder.contact_number_txtView = (TextView) convertView.findViewById(R.id.type);
			// Added once, when the row is made, so a recycled row keeps a single watcher.
			mViewHolder.contact_number_txtView.addTextChangedListener(digitFormater);
			mViewHolder.call_type_image_imgView = (ImageView) convertView.findViewById(R.id.call_type_img);
			mViewHolder.calltime_txtView = (TextView) convertView.findViewById(R.id.date);
			mViewHolder.contact_edit_arrow_imgView = convertView.findViewById(R.id.call_img);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		mViewHolder.contact_name_txtView.setText(mCallHistory.getName());
		mViewHolder.contact_number_txtView.setText(mCallHistory.getNumber());
		mViewHolder.calltime_txtView.setText(TalkJockeyUtils.getDateForMsg(mContext,mCallHistory.getDate()));
		// Only incoming, outgoing and missed types set an icon. Any other type leaves whatever
		// icon a recycled row last showed.
		if (mCallHistory.getcallType() == CallLog.Calls.INCOMING_TYPE) {
			mViewHolder.call_type_image_imgView.setImageResource(R.drawable.downarrow);
		} else if (mCallHistory.getcallType() == CallLog.Calls.OUTGOING_TYPE) {
			mViewHolder.call_type_image_imgView.setImageResource(R.drawable.uparrow);
		} else if (mCallHistory.getcallType() == CallLog.Calls.MISSED_TYPE) {
			mViewHolder.call_type_image_imgView.setImageResource(R.drawable.close_btn);
		}

		// setOnClickListener replaces the previous listener on each call. The new one captures
		// this position's entry, so a recycled row acts on the item it now shows.
		mViewHolder.contact_edit_arrow_imgView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// A contact id of "-1" after trimming opens an insert screen prefilled
						// with the entry's number and name. Any other id is appended to the
						// contacts content URI and opened for viewing, so "42" gives that URI
						// ending in /42.
						if (mCallHistory.getContact_id().trim().equalsIgnoreCase("-1")) {
							final Intent addPersonIntent = new Intent(Intent.ACTION_INSERT);
							addPersonIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
							addPersonIntent.putExtra(ContactsContract.Intents.Insert.PHONE, mCallHistory.getNumber());
							addPersonIntent.putExtra(ContactsContract.Intents.Insert.NAME, mCallHistory.getName());
							mContext.startActivity(addPersonIntent);
						} else {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, mCallHistory.getContact_id().trim());
							intent.setData(uri);
							mContext.startActivity(intent);
						}
					}

				});

		return convertView;
	}

	/**
	 * Keeps a row's child views so findViewById runs only when the row is first inflated.
	 */
	public class ViewHolder {
		private TextView contact_name_txtView;
		private TextView contact_number_txtView;
		private ImageView call_type_image_imgView;
		private TextView calltime_txtView;
		private View contact_edit_arrow_imgView;
	}

}
