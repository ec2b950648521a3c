/*
 * Handles push callbacks from the GCM library. On registration the new id is saved to shared
 * preferences, and a GCMAsyncTask then sends it to the backend. An incoming message becomes a
 * status-bar notification that opens SliderActivity with its text, plus a toast. The remaining
 * callbacks only show short toasts.
 */
package com.calrador.talkjockey;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.utils.TalkJockeyUtils;

/**
 * 
 * Intent service to receive the push notifications when ever server sends any notification.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");

	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// commit() writes the id before the task starts, because GCMAsyncTask reads it back from
		// preferences rather than taking it as a parameter.
		TalkJockeyApplication.mEditor.putString(getString(R.string.push_id),
				registrationId).commit();
		new GCMAsyncTask(getApplicationContext()).execute();
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Toast.makeText(getApplicationContext(), "gcm_unregistered",
				Toast.LENGTH_SHORT).show();
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		generateNotification(context, message);
		TalkJockeyUtils.displayMessage(getApplicationContext(), message);
		Toast.makeText(getApplicationContext(), "messageReceived",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Toast.makeText(getApplicationContext(), "gcm_deleted",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onError(Context context, String errorId) {
		Toast.makeText(getApplicationContext(), "gcm_error", Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Toast.makeText(getApplicationContext(), "gcm_recoverable_error",
				Toast.LENGTH_SHORT).show();
		// Returning the base result leaves the retry decision to the library.
		return super.onRecoverableError(context, errorId);
	}

	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context,
			String msgString) {

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(R.drawable.app_icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(msgString).setAutoCancel(true);

		
		Intent resultIntent = new Intent(context, SliderActivity.class);
		resultIntent.putExtra("message", msgString);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras, so a tap always delivers the newest message.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(contentIntent);
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed id 0 makes each new message replace the previous notification instead of
		// adding another.
		mNotificationManager.notify(0, mBuilder.getNotification());

	}

}
