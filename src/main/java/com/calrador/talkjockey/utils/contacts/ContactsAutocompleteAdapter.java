package com.calrador.talkjockey.utils.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.calrador.talkjockey.R;

/**
 * Phone contacts whose name or number contains the typed text. Each row's tag is its number.
 */
public class ContactsAutocompleteAdapter extends ResourceCursorAdapter {

	private static final String[] PROJECTION = { Phone._ID, Phone.DISPLAY_NAME, Phone.TYPE,
			Phone.LABEL, Phone.NUMBER };
	/**
	 * lower() sorts names without regard to case.
	 */
	private static final String SORT_ORDER = "lower(" + Phone.DISPLAY_NAME + ") ASC";

	public ContactsAutocompleteAdapter(Context context) {
		// No cursor until the first filter runs; flags 0 turns off automatic requery.
		super(context, R.layout.dropdownlist, null, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		((TextView) view.findViewById(R.id.name)).setText(cursor.getString(cursor
				.getColumnIndex(Phone.DISPLAY_NAME)));
		((TextView) view.findViewById(R.id.sourcetype)).setText(Phone.getTypeLabel(
				context.getResources(), cursor.getInt(cursor.getColumnIndex(Phone.TYPE)),
				cursor.getString(cursor.getColumnIndex(Phone.LABEL))) + " ");
		((TextView) view.findViewById(R.id.sourcenumber)).setText(number);
		// Click handlers read the row's number from this tag.
		view.setTag(number);
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		String text = constraint == null ? "" : constraint.toString();
		// The text goes in as a bound argument, so quotes cannot break the query, though typed "%"
		// and "_" still act as wildcards. A null constraint matches every contact.
		String like = "%" + text + "%";
		return mContext.getContentResolver().query(Phone.CONTENT_URI, PROJECTION,
				Phone.DISPLAY_NAME + " LIKE ? OR " + Phone.NUMBER + " LIKE ?",
				new String[] { like, like }, SORT_ORDER);
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		// Choosing a suggestion puts its number, not its name, into the field.
		return cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
	}

}
