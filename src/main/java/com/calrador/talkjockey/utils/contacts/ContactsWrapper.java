package com.calrador.talkjockey.utils.contacts;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

/**
 * Extra binding of the e-mail contact rows (table email_ids), shared by the adapters.
 */
public class ContactsWrapper {

	private static ContactsWrapper instance;

	/**
	 * One shared instance, made on first use; synchronized so adapters asking at once cannot make
	 * two. It keeps no state, so any instance binds the same.
	 */
	public static synchronized ContactsWrapper getInstance() {
		if (instance == null) {
			instance = new ContactsWrapper();
		}
		return instance;
	}

	/**
	 * An e-mail row: its address is already bound by the adapter's column mapping, so nothing more
	 * is shown.
	 */
	public void bindAutoCompleteChildView(View view, Context context, Cursor cursor,
			boolean isLastChild) {
	}

	/**
	 * A contact row: its name is already bound by the adapter's column mapping, so nothing more is
	 * shown.
	 */
	public void bindAutoCompleteGroupView(View view, Context context, Cursor cursor,
			boolean isExpanded) {
	}

}
