package com.calrador.talkjockey.api.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.normetix.api.SipProfile;
import com.calrador.talkjockey.ui.viewpager.LoginActivity;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.utils.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkChangeReceiver";
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        String status = NetworkUtil.getConnectivityStatusString(context);
        SliderActivity.setCurrCon(status);
        LoginActivity.setCurrentConnection(status);
    }

    /**
     * Reads the SIP account with id 1 and, if it exists, broadcasts an activation for it. The row
     * copied into cv is not used further.
     */
    public void enableOrDisableAccount() {

        // mContext is set only in onReceive, so this method must run after a broadcast has been
        // received.
        ContentResolver cr = mContext.getContentResolver();
        long id = 1l;
        Cursor c = cr.query(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id),
                new String[]{"wizard", "active",
                        "id", "display_name"}, null, null, null);

        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    ContentValues cv = new ContentValues();

                    DatabaseUtils.cursorRowToContentValues(c, cv);
                    Log.e(TAG, "Activating the account by network change");
                    getLaunchPendingIntent(id, true).send();

                }
            } catch (Exception e) {
                Log.e("NETWORK CHANGE", "Something went wrong while retrieving the account", e);
            } finally {
                c.close();
            }
        }

    }

    private PendingIntent getLaunchPendingIntent(long accountId, boolean activate) {
        Intent intent = new Intent("com.normetix.accounts.activate");
        intent.putExtra("id", accountId);
        intent.putExtra("active", activate);
        // The request code is the account id and FLAG_UPDATE_CURRENT is set, so repeated calls
        // reuse one PendingIntent and refresh its extras.
        return PendingIntent.getBroadcast(mContext, (int) accountId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
