package com.calrador.talkjockey.ui.dialpad;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.calrador.talkjockey.R;

/**
 * Lists the device contacts that have a phone number. The chosen number is handed back to the
 * dialer through the preference R.string.number, which DialerFragment.onResume inserts.
 */
public class ContactsActivity extends ListActivity {

	private static final String[] PROJECTION = new String[] { Phone._ID,
			Phone.DISPLAY_NAME, Phone.NUMBER };

	private Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sorted by name. A contact with several numbers appears once for each number.
		cursor = getContentResolver().query(Phone.CONTENT_URI, PROJECTION,
				null, null, Phone.DISPLAY_NAME + " ASC");
		// With flags 0 the list does not refresh when contacts change. The cursor is closed in
		// onDestroy.
		setListAdapter(new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_2, cursor, new String[] {
						Phone.DISPLAY_NAME, Phone.NUMBER }, new int[] {
						android.R.id.text1, android.R.id.text2 }, 0));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The item at a position is the adapter's cursor, already moved to that row.
		Cursor c = (Cursor) l.getItemAtPosition(position);
		String number = c.getString(c.getColumnIndex(Phone.NUMBER));
		// commit writes synchronously, so the number is stored before the dialer resumes.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString(getString(R.string.number), number).commit();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
	}
}
