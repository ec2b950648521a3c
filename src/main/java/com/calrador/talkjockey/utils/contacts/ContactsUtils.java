/*
 * Loads device contacts that have a mobile number into static, shared lists. Each call of
 * getNativeContactsFromContactsContract first copies the current main list into the cache and
 * empties it, then queries all contacts sorted by name and runs a second phone query per contact
 * that reports a number, so the cache holds the previous load and the main list the new one. A
 * separate static flag, set and read through its accessors, records a contact change for callers.
 */
package com.calrador.talkjockey.utils.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.calrador.talkjockey.model.Contact;

import java.util.ArrayList;
import java.util.List;

/**
*  @class       ContactsUtils
*  @description  This utillity class provide Native contact related functions
* 				 
**/
public class ContactsUtils {
	
	   private static final String TAG                =  ContactsUtils.class.getSimpleName();
	
	
	 /**
	  * Filled only by getNativeContactsFromContactsContract, in ascending display-name order; each
	  * reload replaces its content.
	  */
	 public static List<Contact> mainContactsList    =  new ArrayList<Contact>(); //All Contacts using _ID
	 public static List<Contact> freeContactsList 	 =  new ArrayList<Contact>(); //All free Contacts.
	 /**
	  * Snapshot of mainContactsList as it was just before the latest reload; stays as it was when
	  * that list was empty.
	  */
	 private static List<Contact>cachContactsList    =  new ArrayList<Contact>();
	 
	 private static boolean isChanged                = false;
	 
	   public static  List<Contact> getCacheContactsList() {
		return cachContactsList;
	   }

	/**
	 * @description :This function takes the native contacts list
	 * @param context
	 */
	public static void getNativeContactsFromContactsContract(Context context) {

		Log.d(TAG, "Inside loadContactsIntoContactsList");		

		// move the previous list into the cache before reloading
		if(mainContactsList != null && mainContactsList.size() > 0){
			
			
			// Cleared first so the cache holds only the latest snapshot rather than accumulating
			// older loads.
			if (cachContactsList !=null &&  cachContactsList.size() > 0) {
				cachContactsList.removeAll(cachContactsList);
			}
			cachContactsList.addAll(mainContactsList);
			mainContactsList.removeAll(mainContactsList);
			
			Log.e(TAG, "cachContactsList.size() :" + cachContactsList.size());
			Log.e(TAG, "mainContactsList.size() :" + mainContactsList.size());
			
		}

		String[] projection = new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
				ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
		};

		ContentResolver cr = context.getContentResolver();
		// Sorted by display name so the kept contacts keep that order in mainContactsList.
		Cursor contactsCursor = cr.query(
				ContactsContract.Contacts.CONTENT_URI, projection, null, null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		if (contactsCursor.moveToFirst()) {

			do {
				// Any failure on one row skips that contact; the catch still advances the cursor
				// so the loop continues.
				try {
					int _Id = contactsCursor.getInt(contactsCursor
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

					Contact mContact   = new Contact();
					mContact.contactId = String.valueOf(_Id);

					String name   = contactsCursor
							.getString(contactsCursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					mContact.name =	name;
					int photoIdCol = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID);
					if (photoIdCol > 0) {
						mContact.photo_id = String.valueOf(contactsCursor.getLong(photoIdCol));
					}
					int hasPnumberCol = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);
					if (hasPnumberCol > 0) {
						String has_number = contactsCursor.getString(hasPnumberCol);
						// The flag is read as a string and parsed; a non-numeric value throws and
						// the contact is skipped via the catch.
						if (Integer.parseInt(has_number) > 0) {
							// Query the contact's phone number

							Cursor pCur = context.getContentResolver().query(
									ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
									new String[] { String.valueOf(_Id) },
									null);

							try {
							while (pCur.moveToNext()) {

								String pnumber = pCur
										.getString(pCur
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								String pnumberType = pCur
										.getString(pCur
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
								// Strips all whitespace, so "555 123 4567" becomes "5551234567"
								// before the length check.
								pnumber = pnumber.replaceAll("\\s","");

									// keep only mobile numbers (type 2)
									if (pnumberType != null && pnumberType.equals(String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE))) {
										// Each mobile row overwrites the last, so a contact with
										// several mobiles keeps only the final one returned.
										mContact.number = pnumber;
									}
								}
							} finally {
							 pCur.close();
							}
						}
					}
					// Keeps only numbers longer than seven characters: "5551234567" (ten) is
					// added, "5551234" (seven) or no mobile is dropped.
					if (mContact.number != null && mContact.number.trim().length() > 7) {
						mainContactsList.add(mContact);
					}

					// The cursor advances exactly once per row, here or in the catch, which the
					// isAfterLast test relies on to end the loop.
					contactsCursor.moveToNext();

				} catch (Exception e) {
					contactsCursor.moveToNext();
				}

			} while (!contactsCursor.isAfterLast());

		}
		contactsCursor.close();

	}
	
	 public static void setChangeInContacts(boolean change){
		 
		 isChanged = change;
	 }
	
	 public static boolean  getChangeInContacts(){
		return isChanged; 
		 
	 }
	
	

}
