// Stand-in for the SIP library's receiver of the "com.normetix.accounts.activate" broadcast
// (extras id: long, active: boolean): sets the account's active column.
package com.normetix.service;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.normetix.api.SipManager;
import com.normetix.api.SipProfile;

public class AccountActivationReceiver extends BroadcastReceiver {

	private static final String TAG = "AccountActivation";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!SipManager.ACTION_ACCOUNT_ACTIVATE.equals(intent.getAction())) {
			return;
		}
		long id = intent.getLongExtra(SipProfile.FIELD_ID, -1);
		boolean active = intent.getBooleanExtra(SipProfile.FIELD_ACTIVE, true);
		ContentValues cv = new ContentValues();
		cv.put(SipProfile.FIELD_ACTIVE, active ? 1 : 0);
		int rows = context.getContentResolver().update(
				ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id), cv, null, null);
		Log.i(TAG, "account " + id + " active=" + active + " (" + rows + " row)");
	}
}
