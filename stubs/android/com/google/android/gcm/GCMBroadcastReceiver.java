// Stand-in for Google's GCM client com.google.android.gcm.GCMBroadcastReceiver: passes the
// registration and push-message broadcasts to the app's <package>.GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		// No wake lock is taken here, unlike the GCM library's receiver, which holds one while the
		// service runs.
		service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		context.startService(service);
	}
}
