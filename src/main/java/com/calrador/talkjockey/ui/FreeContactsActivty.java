/*
 * Shows the stored free contacts from FreeContactsLogDB in a list, ordered by name, each row with
 * a rounded contact photo. onCreate reopens the database through getCursor and hands the resulting
 * cursor to FreeContactsAdapter. newView caches views and column indexes in a ViewHolderItem.
 * bindView fills a row and tags its views with the unrounded photo and the number. Tapping a row
 * stores that photo through TalkJockeyUtils.putBitmap, opens SendMessage with the number as
 * "sender", and finishes this screen. A static field holds the latest created instance.
 */
package com.calrador.talkjockey.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.normetix.ui.messages.SendMessage;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.model.UserSettings;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.utils.MTAUtils;
import com.calrador.talkjockey.utils.TalkJockeyUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("UseSparseArrays")
public class FreeContactsActivty extends Activity implements View.OnClickListener{

	private static final String TAG = FreeContactsActivty.class
			.getSimpleName();
	private FreeContactsLogDB ctsDb;
	private FreeContactsAdapter freeContactsAdapter;
	private ListView listView;
	private AlertDialog alert;
	private static SliderActivity contactsTabActivity;
	private UserSettings userSettings;
	private ImageView indicator;
	private View inviteLayout;
	/**
	 * Null until the first onCreate runs, then the most recently created activity.
	 */
	private static FreeContactsActivty instance; 

	public static FreeContactsActivty getInstance() {
		return instance;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.free_contacts_activity);
		instance = this;
		// Only constructed here. getCursor does the opening.
		ctsDb = new FreeContactsLogDB(this);

		TextView hdrTitle  = (TextView) findViewById(R.id.hdr_title);
		hdrTitle.setText(getResources().getString(R.string.free_contacts));
		ImageView cancel  = (ImageView) findViewById(R.id.back_tj);
		cancel.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.listview_free_contacts);
		indicator = (ImageView) findViewById(R.id.indicator);
		inviteLayout = findViewById(R.id.invite_layout);
		Animation mRotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_and_scale);
		com.calrador.talkjockey.WUUtils.setAnimationFrameCount(mRotateAnim);
		Cursor cur = getCursor();
		
		// A null cursor is logged with a count of 0.
		Log.e(TAG, "cur: "+ cur+ " count :"+(cur != null ? cur.getCount() : 0));
		
		if(cur != null) {
			// moveToNext fails only when the cursor has no rows. On success it leaves the cursor
			// on the first row, which does not matter because the adapter moves to each row's
			// position itself.
			if(!cur.moveToNext())
				indicator.startAnimation(mRotateAnim);
			else {
				if(indicator != null)
					clearAnimation();
			}
			
		}
		
		// A null cursor gives an empty list. The flag makes the adapter observe changes to the
		// cursor's content.
		freeContactsAdapter = new FreeContactsAdapter(this, R.layout.free_contacts_rowlist_4_activity, cur);
		listView.setAdapter(freeContactsAdapter);
		
		// An empty or missing list stops and hides the spinner again, so it does not keep turning
		// with nothing to load.
		if(cur == null || cur.getCount() == 0) {
			clearAnimation();
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View viewListView, int position,
					long id) {
				// The tag is the ViewHolderItem set in newView. The call button's tag is the
				// number and the photo's tag is the unrounded bitmap, both set in bindView.
				ViewHolderItem holder = (ViewHolderItem) viewListView.getTag();

				String number =(String) holder.callbtn.getTag();
				TalkJockeyUtils.putBitmap((Bitmap)holder.photo.getTag());
					
            	Intent go_chat_intent = new Intent(getApplicationContext(), SendMessage.class);
            	go_chat_intent.putExtra("sender", number);
            	startActivity(go_chat_intent);
				// Finishing here means Back from the chat does not return to this list.
				finish();
			}
		});
	}

	/**
	 * Binds rows by hand. The empty from/to arrays give SimpleCursorAdapter no columns to map on
	 * its own.
	 */
	public class FreeContactsAdapter extends SimpleCursorAdapter {
		private static final int TYPE_HEADER=1;
		private static final int TYPE_NORMAL=0;
		private static final int TYPE_COUNT=2;
		private Cursor c;
		private int[] usedSectionNumbers;
		private Map<Integer, Integer> sectionToPosition;
		private Map<Integer, Integer> sectionToOffset;
		private PhoneNumberFormattingTextWatcher digitFormater = new PhoneNumberFormattingTextWatcher();
		private int layout;

		public FreeContactsAdapter(Context context, int layout, Cursor c) {
			super(context, layout, c, new String[] {}, new int[] {},CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
			this.layout=layout;
			this.c=c;
		}

		@Override
		public void bindView(View v, Context ctx, Cursor cursor) {
			final ViewHolderItem holder = (ViewHolderItem) v.getTag();
			holder.cName.setText(cursor.getString(holder.nameIndex));
			holder.cNum.setText(cursor.getString(holder.cNumIndex));
			holder.cNum.addTextChangedListener(digitFormater);
			// The contact id is stored as text and parsed to a long to build the contacts URI. A
			// non-numeric value throws NumberFormatException.
			Uri uri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI,
					Long.parseLong(cursor.getString(holder.numberIdIndex)));
			Bitmap bitmap = com.calrador.talkjockey.WUUtils.getContactPhoto(FreeContactsActivty.this, uri, R.drawable.avatar_fc);
			// Converts the pixel dimension to dp by dividing by density, then truncating. For
			// example, 12px at density 2.0 gives a radius of 6.
			int dp = (int) (getResources().getDimension(R.dimen.round_pixels_for_image) / getResources().getDisplayMetrics().density);
			holder.photo.setImageBitmap(TalkJockeyUtils.getRoundedCornerBitmap(bitmap, dp));
			// The unrounded bitmap is kept on the view for the row click handler to pass on.
			holder.photo.setTag(bitmap);
			// Both the row click and the call button read the number from this tag.
			holder.callbtn.setTag(cursor.getString(holder.cNumIndex));
			holder.callbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String number =(String) holder.callbtn.getTag();
					Log.i(TAG, "number: "+number);
					placeCallWithOptions(number);
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(layout, parent, false);
			final ViewHolderItem holder = new ViewHolderItem();
			// Indexes are taken from the cursor given to the constructor, not the one passed in.
			// They stay correct as long as any later cursor has the same columns.
			holder.cNumIndex =c.getColumnIndex(FreeContactsLogDB.FREE_CTS_NUMBER);
			holder.nameIndex =c.getColumnIndex(FreeContactsLogDB.FREE_CTS_NAME);
			holder.numberIdIndex =c.getColumnIndex(FreeContactsLogDB.FREE_CTS_ID);
			holder.cName = (TextView) v.findViewById(R.id.contact_name);
			holder.cNum=(TextView) v.findViewById(R.id.subject);
			holder.photo=(ImageView) v.findViewById(R.id.contact_picture);
			holder.callbtn = (ImageView) v.findViewById(R.id.call_id);
			v.setTag(holder);
			return v;
		}
	}

	/**
	 * Per-row cache of views and column indexes, stored as the row view's tag. photIndex is never
	 * set.
	 */
	static class ViewHolderItem {
		TextView cName, cNum;
		ImageView photo;
		public ImageView callbtn;
		int nameIndex, cNumIndex, photIndex,numberIdIndex;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_tj:
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Stops the indicator's rotation and removes it from the layout.
	 */
	private void clearAnimation() {
		indicator.clearAnimation();
		indicator.setVisibility(View.GONE);
	}

	/**
	 * Reopens the database and returns a cursor over all free contacts, or null on failure
	 */
	private Cursor getCursor() {
		// Returns null on any failure.
		Cursor callCursor = null;
		try {
            if (ctsDb == null) {
                ctsDb = new FreeContactsLogDB(this);
            }
            // Closing first releases the helper from any earlier open, because open() builds a new
            // helper on each call.
            ctsDb.close();
            ctsDb = ctsDb.open();
			callCursor = ctsDb.getAllLogs();
			Log.e(TAG, "callCursor size ===============>" + callCursor.getCount());
			int callCursorCount = callCursor.getCount();
			ctsDb.close();
		} catch (Exception e) {
            if (ctsDb != null) {
                ctsDb.close();
            }
			e.printStackTrace();
			// Any failure, including one from opening the database, gives null. onCreate treats
			// null the same as an empty list.
			callCursor = null;
		}
		return callCursor;
	}

	public void updateCursorView(boolean refresh) {
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (ctsDb != null) {
			ctsDb.close();
		}
	}

	private void placeCallWithOptions(String toCall) {
		
	}
	
	
	private void updateSettings(int position, boolean isChecked) {
		try {
			String activepin=TalkJockeyApplication.mPref.getString(getString(R.string.pref_login_phone_number), null);
			if(activepin!=null && !activepin.isEmpty()) {
				settings.put(position, isChecked);
				TalkJockeyApplication.mEditor.putString(activepin, settings.toString());
				TalkJockeyApplication.mEditor.commit();
				Log.i(TAG, "position: "+position+"checked change: "+isChecked);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	JSONArray settings = new JSONArray();
}
