package com.calrador.talkjockey.api.service;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import com.calrador.talkjockey.model.Contact;
import com.calrador.talkjockey.ui.FreeContactsLogDB;
import com.calrador.talkjockey.utils.TalkJockeyUtils;
import com.calrador.talkjockey.utils.contacts.ContactsUtils;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ContactsUpdateService extends Service {

    private static final String TAG = "ContactsUpdateService";
    private Timer mTimer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.gc();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ContactsUtils.getNativeContactsFromContactsContract(getApplicationContext());
            }
        }, 40000);

        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ContactsUtils.getNativeContactsFromContactsContract(getApplicationContext());
            }
        }, 0, 1000 * 60 * 10);
        // The observer is notified for descendant URIs too, because notifyForDescendants is true.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContentObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTimer.cancel();
        if (mContentObserver != null)
            getContentResolver().unregisterContentObserver(mContentObserver);

    }

    /**
     * The observer is built with a main-thread Handler, so onChange runs on that thread, including
     * the DB work in checkForUpdateInContacts.
     */
    private final ContentObserver mContentObserver = new ContentObserver(new Handler()) {

        long lastTimeofCall = 0;
        long lastTimeofUpdate = 0;
        long threshold_time = 1000 * 10;

        Handler mHandler = new Handler() {

            public synchronized void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
            }

            ;
        };

        public void onChange(boolean selfChange) {
            lastTimeofCall = System.currentTimeMillis();

            // This is a throttle. A change within 10 seconds of the last completed update is
            // ignored. For example, changes at t=0 s and t=4 s trigger one sync, and a change at
            // t=11 s triggers another.
            if ((lastTimeofCall - lastTimeofUpdate) > threshold_time) {
                try {
                    ContactsUtils.getNativeContactsFromContactsContract(getApplicationContext());
                    // The timestamp is taken after the sync, so the 10-second window counts from
                    // when the refresh finishes.
                    lastTimeofUpdate = System.currentTimeMillis();

                    checkForUpdateInContacts();
                    mHandler.sendEmptyMessage(0);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY, the system recreates the service after it is killed.
        return START_STICKY;
    }

    /**
     * Compares the cached list with the freshly read list to report at most one change per call:
     * an edit when the sizes are equal, a deletion when the cache is larger, and an addition when
     * the live list is larger.
     */
    private void checkForUpdateInContacts() {
        List<Contact> lContactsList = ContactsUtils.getCacheContactsList();
        List<Contact> mContactsList = ContactsUtils.mainContactsList;
        if (mContactsList != null && mContactsList.size() > 0 && lContactsList != null && lContactsList.size() > 0) {
            // Both lists are sorted by contactId so that equal-size lists can be compared index by
            // index.
            Collections.sort(lContactsList, new CustomComparator());
            Collections.sort(mContactsList, new CustomComparator());
            if (lContactsList.size() == mContactsList.size()) {
                //means edit contact uc
                Log.e(TAG, "Contact Edit Case ");
                // In the equal-size case, the first index whose name or number differs is sent as
                // "added" with the live values.
                for (int i = 0; i < lContactsList.size(); i++) {
                    Contact lC = lContactsList.get(i);
                    Contact mC = mContactsList.get(i);
                    if (compareStrings(lC.name, mC.name)) {
                        sendUpdateContacts(mC.name, mC.number, mC.contactId, "added");
                        return;
                    } else if (compareStrings(lC.number, mC.number)) {
                        sendUpdateContacts(mC.name, mC.number, mC.contactId, "added");
                        return;
                    }
                }
            } else if (lContactsList.size() > mContactsList.size()) {
                Log.e(TAG, "Contact Deleted Case ");
                for (int i = 0; i < lContactsList.size(); i++) {
                    Contact lC = lContactsList.get(i);
                    boolean found = false;
                    for (int j = 0; j < mContactsList.size(); j++) {
                        Contact mC = mContactsList.get(j);
                        if (lC.contactId.equals(mC.contactId)) {
                            found = true;
                            break;
                        }
                    }

                    // The first missing contact ends the scan whether or not it is reported. It is
                    // sent as "deleted" only if it is in the free-contacts table.
                    if (!found) {
                        FreeContactsLogDB db = new FreeContactsLogDB(getApplicationContext());
                        db.open();
                        int count = db.getFreecontactsCount();
                        db.close();
                        if (count > 0) {

                            db.open();
                            boolean isAvailable = db.isFreeCaontactExists(lC.contactId);
                            db.close();

                            if (isAvailable) {
                                // A blank name falls back to the number before sending.
                                if (lC.name == null || lC.name.trim().length() <= 0) {
                                    lC.name = lC.number;
                                }
                                sendUpdateContacts(lC.name, lC.number, lC.contactId, "deleted");
                                return;
                            }
                        }
                        return;
                    }

                }
            } else if (mContactsList.size() > lContactsList.size()) {
                Log.e(TAG, "Contact Added case ");
                // New contacts found in the native contacts list
                for (int i = 0; i < mContactsList.size(); i++) {
                    Contact mC = mContactsList.get(i);

                    boolean found = false;
                    for (int j = 0; j < lContactsList.size(); j++) {
                        Contact lC = lContactsList.get(j);

                        if (mC.contactId.equals(lC.contactId)) {
                            found = true;
                            break;
                        }
                    }

                    // The first new contact ends the scan. It is sent only when it has a non-blank
                    // number.
                    if (!found) {
                        //PhoneNo added in ContactsList and not exists in cachedContacts List
                        if (mC.getNumber() != null && mC.getNumber().trim().length() > 0) {
                            if (mC.getName() == null || mC.getName().trim().length() <= 0) {
                                mC.setName(mC.getNumber());

                            }
                            sendUpdateContacts(mC.getName(), mC.getNumber(), mC.getContactId(), "added");
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Every update is sent asynchronously, with parameters in the fixed order name, number,
     * contact id, method.
     */
    private void sendUpdateContacts(String name, String number, String cntId, String method) {
        String[] arrayStr = {name, number, cntId, method};
        SendUpdateContactsTask ruuner = new SendUpdateContactsTask();
        ruuner.execute(arrayStr);

    }

    /**
     * Returns true only when both strings are non-empty and differ. A null or empty value on
     * either side never counts as a change.
     */
    private boolean compareStrings(String lStr, String mStr) {
        if (mStr != null && mStr.length() > 0 && lStr != null && lStr.length() > 0 && !mStr.equals(lStr)) {
            return true;
        }
        return false;
    }


    private class CustomComparator implements Comparator<Contact> {


        @Override
        public int compare(Contact o1, Contact o2) {
            // Sorting throws if any contactId is null.
            return o1.contactId.compareTo(o2.contactId);
        }
    }

    private String retrieveContactName(String contactID, String mobileNumber) {

        String contactName = null;


        String[] projection = new String[]{
                Phone.DISPLAY_NAME,
                Phone.NUMBER,


        };

        String selection = Phone.CONTACT_ID + " = ?";
        String[] selectionArgs = {contactID};

        Cursor people = this.getApplicationContext()
                .getContentResolver()
                .query(Phone.CONTENT_URI, projection,
                        selection, selectionArgs, null);


        // The column index is taken before moveToFirst and is valid even when the cursor is empty.
        // The null check comes after the cursor is already used.
        int indexName = people.getColumnIndex(Phone.DISPLAY_NAME);
        if (people.moveToFirst()) {
            contactName = people.getString(indexName);
        }
        if (people != null) {
            people.close();
        }

        return contactName;

    }

    private class SendUpdateContactsTask extends AsyncTask<String, String, String> {

        /**
         * Starts at 500, so a failed request leaves onPostExecute with a non-OK code and no DB
         * changes.
         */
        int responceCode = 500;
        String res;

        @Override
        protected String doInBackground(String... params) {
            String c_name = params[0];
            String c_number = params[1];
            String c_contactId = params[2];
            String method = params[3];

            Log.d("ContactsUpdateService", "name::::" + c_name);

            try {

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://api.voiceapp.example/api/customer/updatecontacts");
                httpPost.setHeader("Content-Type", "application/json; charset=utf-8");
                JSONObject json = new JSONObject();

                try {
                    JSONArray conts = new JSONArray();
                    JSONObject lContact = new JSONObject();
                    try {
                        lContact.put("number", c_number.trim());
                        lContact.put("name", c_name.trim());
                        lContact.put("contId", c_contactId);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    json.put("phoneNo", TalkJockeyUtils.getPhoneNumber(ContactsUpdateService.this.getApplicationContext()));
                    conts.put(lContact);
                    // The method name ("added" or "deleted") is the key, and the contact array is
                    // sent as a JSON string rather than as a nested array.
                    json.put(method, conts.toString());
                    httpPost.setEntity(new StringEntity(json.toString(), "application/json", "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // All network errors are swallowed, and res then stays null.
                HttpResponse response = httpclient.execute(httpPost);
                responceCode = response.getStatusLine().getStatusCode();
                res = EntityUtils.toString(response.getEntity());
                Log.e(TAG, "responceCode" + responceCode);
                Log.e(TAG, "response: " + res.toString());

            } catch (Exception e) {

            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {

            if (responceCode == HttpStatus.SC_OK) {

                FreeContactsLogDB ctsDb = new FreeContactsLogDB(getApplicationContext());
                try {
                    JSONObject jsonObj = (JSONObject) new JSONTokener(result).nextValue();

                    // When "freecontacts" is present, each entry replaces its row: a delete
                    // followed by an insert keeps one row per contId. A "deleted" list in the same
                    // response is then not processed.
                    if (!jsonObj.isNull("freecontacts")) {
                        final String freecontacts = "freecontacts";

                        JSONArray list = jsonObj.getJSONArray(freecontacts);
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject entry = list.getJSONObject(i);
                            Contact mContact = new Contact();
                            mContact.number = entry.getString("number");
                            mContact.contactId = entry.getString("contId");
                            // The name comes from the local contacts provider, with the number
                            // used as a fallback.
                            mContact.name = retrieveContactName(mContact.contactId, mContact.number);
                            if (mContact.name == null) {
                                mContact.name = mContact.number;
                            }
                            if (ctsDb != null) {
                                ctsDb.open();
                                ctsDb.deleteFreeContact(mContact.contactId);
                                ctsDb.close();
                            }
                            if (ctsDb != null) {
                                ctsDb.open();
                                ctsDb.insertFreeContact(mContact);
                                ctsDb.close();
                            }
                        }
                        return;
                    }

                    if (!jsonObj.isNull("deleted") && !jsonObj.isNull("deleted")) {
                        final String deleted = "deleted";
                        JSONArray list = jsonObj.getJSONArray(deleted);
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject entry = list.getJSONObject(i);
                            Contact mContact = new Contact();
                            mContact.contactId = entry.getString("contId");
                            if (ctsDb != null) {
                                ctsDb.open();
                                ctsDb.deleteFreeContact(mContact.contactId);
                                ctsDb.close();
                            }

                        }
                    }
                } catch (Exception e) {

                }

            }
        }
    }

}
