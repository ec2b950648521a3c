// Stand-in for the SIP library's com.normetix.service.SipNotifications: the new-message
// notification, which opens com.normetix.ui.messages.SendMessage with extra "sender".
package com.normetix.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.calrador.talkjockey.R;

public class SipNotifications {

	public static final int MESSAGE_NOTIF_ID = 3;

	private static final String SEND_MESSAGE_ACTIVITY = "com.normetix.ui.messages.SendMessage";

	/** The number whose chat is on screen; no notification for its messages. */
	private static String viewingMessageFrom;

	private final Context context;
	private final NotificationManager notificationManager;

	public SipNotifications(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void setViewingMessageFrom(String number) {
		viewingMessageFrom = number;
	}

	/** Shows the notification of a message from sender, unless that chat is on screen. */
	public void showNotificationForMessage(String sender, String body) {
		if (sender.equals(viewingMessageFrom)) {
			return;
		}
		Intent intent = new Intent();
		intent.setClassName(context.getPackageName(), SEND_MESSAGE_ACTIVITY);
		intent.putExtra("sender", sender);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, MESSAGE_NOTIF_ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.app_icon)
				.setContentTitle(sender)
				.setContentText(body)
				.setAutoCancel(true)
				.setContentIntent(pi);
		notificationManager.notify(MESSAGE_NOTIF_ID, builder.getNotification());
	}

	public void cancelMessages() {
		notificationManager.cancel(MESSAGE_NOTIF_ID);
	}
}
