package com.calrador.talkjockey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.Interpolator;

import java.io.IOException;
import java.io.InputStream;

public class WUUtils {
    private final static String TAG = WUUtils.class.getSimpleName();

    /**
     * Returns "name:id". When no contact matches, the result is ":0", because name starts empty
     * and id starts at zero.
     */
    public static String getContactname(Context ctx, String phNumber) {
        String name = "";
        long id = 0;

        long startTime = System.currentTimeMillis();
        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phNumber));
        String[] projection = new String[]{"display_name", "_id"};

        // The filter URI already carries the encoded number. The selection also requires an exact
        // match on the "number" column.
        Cursor people = ctx.getContentResolver().query(uri, projection,
                "number = ?",
                new String[]{phNumber}, null);

        if (people != null) {
            // Only the first matching row is read.
            if (people.moveToNext()) {
                //Contact is present in Contacts
                int indexName = people.getColumnIndex("display_name");
                int contId = people.getColumnIndex("_id");
                name = people.getString(indexName);
                id = people.getLong(contId);
            }
            people.close();
        }

        long elapsedTime = System.currentTimeMillis() - startTime;
        return name + ":" + id;
    }

    /**
     * Returns the display name of the first phone row for the given contact id, or "" when there
     * is none.
     */
    public static String getContactnameById(Context ctx, String id) {
        String nameContact = "";
        Cursor cursor = ctx.getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?",
                new String[]{id},
                null);
        if (cursor.moveToFirst()) {
            nameContact = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
        }

        cursor.close();
        return nameContact;
    }

    /**
     * The id is appended to the lookup URI as a lookup key. Column 0 of the first row is returned,
     * or null when no contact matches.
     */
    public static String getNameById(Context mContext, String id) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, Uri.encode(id));
        String name = null;
        // and we will query the data we want with the ContentResolver.
        Cursor c = mContext.getContentResolver().query(lookupUri, null, null, null, null);
        try {
            if (c.moveToFirst()) {
                name = c.getString(0);
            }
        } finally {
            c.close();
        }

        return name;
    }

    // Caution : Needs Nullity check against data passed and data which is received
    public static Bitmap getContactPhoto(Context ctxt, Uri uri, Integer defaultResource) {
        long startTime = System.currentTimeMillis();
        InputStream s = ContactsContract.Contacts.openContactPhotoInputStream(ctxt.getContentResolver(), uri);
        // decodeStream gives null when the stream holds no decodable image, and in that case the
        // default drawable is used instead.
        Bitmap img = BitmapFactory.decodeStream(s);
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (img == null) {
            // The cast assumes defaultResource names a bitmap drawable, and a null Integer fails
            // on unboxing.
            BitmapDrawable drawableBitmap = (BitmapDrawable) ctxt.getResources().getDrawable(defaultResource);
            if (drawableBitmap != null) {
                img = drawableBitmap.getBitmap();
            }
        }
        long elapsedTime = System.currentTimeMillis() - startTime;
        Log.i(TAG, "getContactPhoto() response time === " + elapsedTime);
        return img;
    }

    public static void setAnimationFrameCount(Animation mRotateAnim) {
        mRotateAnim.setDuration(1000);
        // The animation is quantised into 12 steps over one second. For example, input 0.5 gives
        // floor(6)/12 = 0.5 and input 0.55 gives floor(6.6)/12 = 0.5, so the rotation moves in
        // discrete ticks.
        mRotateAnim.setInterpolator(new Interpolator() {
            private final int frameCount = 12;

            @Override
            public float getInterpolation(float input) {
                return (float) Math.floor(input * frameCount) / frameCount;
            }
        });
    }

    public static void showTimeoutAlert(final Activity context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setIcon(R.drawable.alert_dialog_icon);

        alertDialog.setTitle(context.getString(R.string.timeout_msg));

        alertDialog.setMessage(context.getString(R.string.timeout_msg1));

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The dialog cannot be dismissed by the back key or an outside touch, only by OK.
        AlertDialog alert = alertDialog.create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        // Showing a dialog on a finishing activity throws a window-leak error, so it is shown only
        // while the activity is alive.
        if (context != null && !context.isFinishing()) {
            alert.show();
        }
    }
}
