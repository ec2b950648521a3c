/*
 * Shows a list of Contact entries as rows with a name, a number and a contact photo with rounded
 * corners. getView reuses a row through a ViewHolder kept in the view's tag. For each position it
 * then builds the contact's URI from its id, loads the photo for that URI, rounds the photo's
 * corners and sets it on the row.
 */
package com.calrador.talkjockey.model;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.utils.MTAUtils;
import com.calrador.talkjockey.utils.TalkJockeyUtils;

import java.util.ArrayList;

public class FreeContactsAdapter extends ArrayAdapter<Contact> {

	private String TAG = "FreeContactsAdapter";
	private LayoutInflater inflater;
	private ArrayList<Contact> free_contacts_list;
	private Context mContext;

	public FreeContactsAdapter(Context context,
			ArrayList<Contact> f_contacts_list) {
		super(context, R.layout.free_contacts_rowlist, R.id.contact_name,
				f_contacts_list);
		inflater = LayoutInflater.from(context);
		this.free_contacts_list = f_contacts_list;
		mContext = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		final Contact mContact = getItem(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.free_contacts_rowlist, null);
			mViewHolder = new ViewHolder();
			mViewHolder.cName = (TextView) convertView.findViewById(R.id.contact_name);
			mViewHolder.cNum = (TextView) convertView.findViewById(R.id.subject);
			mViewHolder.photo = (ImageView) convertView.findViewById(R.id.contact_picture);
			mViewHolder.callbtn = (ImageView) convertView.findViewById(R.id.call_id);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		mViewHolder.cName.setText(mContact.getName());
		mViewHolder.cNum.setText(mContact.getNumber());
		// The contact id is parsed as a long to build the URI. An id that is not numeric makes
		// Long.parseLong throw NumberFormatException.
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,Long.parseLong(mContact.getContactId()));
		Bitmap c_photo = com.calrador.talkjockey.WUUtils.getContactPhoto(mContext, uri,R.drawable.avatar_fc);
		
		
		// getDimension returns pixels, so dividing by density gives the value back in dp,
		// truncated by the int cast. For example, an 8dp dimension on a density 2.0 screen gives
		// 16.0 / 2.0 = 8.
		final int px = (int) (mContext.getResources().getDimension(R.dimen.round_pixels_for_image) / mContext
				.getResources().getDisplayMetrics().density);

		mViewHolder.photo.setImageBitmap(TalkJockeyUtils.getRoundedCornerBitmap(c_photo, px));
		mViewHolder.callbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		return convertView;
	}

	/**
	 * Caches the row's four child views so the lookups happen once per inflated row.
	 */
	public class ViewHolder {
		private TextView cName;
		private TextView cNum;
		private ImageView photo;
		private ImageView callbtn;
	}

}
