package com.calrador.talkjockey.utils.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The photo of the contact a phone number belongs to.
 */
public class QuickContactImage {

	private Context context;
	private String phoneNumber;

	public QuickContactImage(Context context, String phoneNumber) {
		this.context = context;
		this.phoneNumber = phoneNumber;
	}

	/** The contact's photo, or null when the number has no contact or the contact no photo. */
	public Bitmap addThumbnail() {
		long photoId = 0;
		// Uri.encode keeps a '+' or spaces in the number inside the one path segment PhoneLookup
		// filters on.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { ContactsContract.PhoneLookup.PHOTO_ID }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				photoId = cursor.getLong(0);
			}
			cursor.close();
		}
		// 0 stands for both "no contact for this number" and "a contact without a photo id".
		if (photoId == 0) {
			return null;
		}
		byte[] photo = null;
		// The photo id is a Data row id; that row's Photo.PHOTO column holds the image bytes.
		cursor = context.getContentResolver().query(
				ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId),
				new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				photo = cursor.getBlob(0);
			}
			cursor.close();
		}
		if (photo == null) {
			return null;
		}
		// decodeByteArray gives null for bytes that are not an image.
		return BitmapFactory.decodeByteArray(photo, 0, photo.length);
	}

}
