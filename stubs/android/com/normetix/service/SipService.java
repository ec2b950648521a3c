// Stand-in for the SIP library's com.normetix.service.SipService. Not a SIP stack: it keeps calls
// and messages in memory, opens the app's in-call screen, records calls and messages in the app's
// tables (TalkJockeyDBHelper) and tells the screens by broadcast. Its "network side" is the
// SipManager.ACTION_INCOMING_CALL / ACTION_INCOMING_MESSAGE / ACTION_REMOTE_ANSWER /
// ACTION_REMOTE_HANGUP intents given to this service by class. It registers nothing: an account's
// active column (AccountActivationReceiver) is kept but not consulted.
package com.normetix.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.calrador.talkjockey.TalkJockeyDBHelper;
import com.normetix.api.ISipService;
import com.normetix.api.SipManager;
import com.normetix.utils.PreferencesWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class SipService extends Service {

	private static final String TAG = "SipService";

	/** The app's in-call screen; extras "NUMBER" and "OUTGOING_TYPE"/"INCOMING_TYPE" (call id). */
	private static final String IN_CALL_ACTIVITY = "com.calrador.talkjockey.ui.dialpad.IncomingCallActivity";
	/** Broadcast the app's message screens reload on. */
	public static final String UPDATE_MESSAGE_VIEW = "com.talkjockey.UPDATE_MESSAGE_VIEW";
	/** Date format of the app's call and message rows. */
	private static final String DATE_FORMAT = "MM/dd/yy hh:mm:ss a";
	/** sms_time: the day, one chat block per day. */
	private static final String DAY_FORMAT = "MM/dd/yy";
	private static final int MESSAGE_SENT_OK = 200;

	private static class Call {
		int id;
		String number;
		boolean incoming;
		int state;
		boolean hold;
		boolean answered;
		String date;
		final StringBuilder dtmf = new StringBuilder();
	}

	private static final Map<Integer, Call> calls = new LinkedHashMap<Integer, Call>();
	private static int lastCallId;
	private static Context messageContext;

	private final ISipService.Stub binder = new ISipService.Stub() {
		@Override
		public void makeCallWithOptions(String callee, int accountId, Bundle options) {
			SipService.this.makeCall(callee, accountId, options);
		}

		@Override
		public void sendMessage(String message, String toNumber, long accountId) {
			SipService.this.sendMessage(message, toNumber, accountId);
		}

		@Override
		public void sipStop() {
			SipService.this.sipStop();
		}

		@Override
		public void answer(int callId) {
			SipService.this.answer(callId);
		}

		@Override
		public void hangup(int callId) {
			SipService.this.hangup(callId);
		}

		@Override
		public void setMute(boolean on) {
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMicrophoneMute(on);
		}

		@Override
		public void setSpeaker(boolean on) {
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(on);
		}

		@Override
		public void sendDtmf(int callId, String digits) {
			synchronized (calls) {
				Call call = calls.get(callId);
				if (call != null) {
					call.dtmf.append(digits);
					Log.i(TAG, "call " + callId + " DTMF " + digits);
				}
			}
		}

		@Override
		public void hold(int callId, boolean on) {
			SipService.this.hold(callId, on);
		}

		@Override
		public int getCallState(int callId) {
			synchronized (calls) {
				Call call = calls.get(callId);
				return call == null ? SipManager.CALL_STATE_DISCONNECTED : call.state;
			}
		}
	};

	/** The message screen gives its context; kept for the service's lifetime. */
	public void receiveContext(Context context) {
		messageContext = context.getApplicationContext();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (SipManager.ACTION_INCOMING_CALL.equals(action)) {
			incomingCall(intent.getStringExtra(SipManager.EXTRA_REMOTE));
		} else if (SipManager.ACTION_INCOMING_MESSAGE.equals(action)) {
			incomingMessage(intent.getStringExtra(SipManager.EXTRA_REMOTE),
					intent.getStringExtra(SipManager.EXTRA_BODY));
		} else if (SipManager.ACTION_REMOTE_ANSWER.equals(action)) {
			remoteAnswer(intent.getIntExtra(SipManager.EXTRA_CALL_ID, -1));
		} else if (SipManager.ACTION_REMOTE_HANGUP.equals(action)) {
			hangup(intent.getIntExtra(SipManager.EXTRA_CALL_ID, -1));
		} else if (intent != null) {
			Log.i(TAG, "started by " + intent.getParcelableExtra(SipManager.EXTRA_OUTGOING_ACTIVITY));
		}
		return START_STICKY;
	}

	void makeCall(String callee, int accountId, Bundle options) {
		Call call = newCall(callee, false, SipManager.CALL_STATE_CALLING);
		Log.i(TAG, "call " + call.id + " to " + callee + " options " + options);
		recordCall(call.number, CallLog.Calls.OUTGOING_TYPE, call.date);
		openCallScreen(call, "OUTGOING_TYPE");
		broadcastCallState(call);
	}

	void sendMessage(String message, String toNumber, long accountId) {
		recordMessage(toNumber, message, 1);
	}

	void sipStop() {
		ArrayList<Integer> ids;
		synchronized (calls) {
			ids = new ArrayList<Integer>(calls.keySet());
		}
		for (int id : ids) {
			hangup(id);
		}
		stopSelf();
	}

	void answer(int callId) {
		Call call;
		synchronized (calls) {
			call = calls.get(callId);
			if (call == null || call.state != SipManager.CALL_STATE_INCOMING) {
				return;
			}
			call.state = SipManager.CALL_STATE_CONFIRMED;
			call.answered = true;
		}
		broadcastCallState(call);
	}

	void remoteAnswer(int callId) {
		Call call;
		synchronized (calls) {
			call = calls.get(callId);
			if (call == null || call.state != SipManager.CALL_STATE_CALLING) {
				return;
			}
			call.state = SipManager.CALL_STATE_CONFIRMED;
		}
		broadcastCallState(call);
	}

	void hangup(int callId) {
		Call call;
		synchronized (calls) {
			call = calls.remove(callId);
			if (call == null) {
				return;
			}
			call.state = SipManager.CALL_STATE_DISCONNECTED;
		}
		if (call.incoming) {
			recordCall(call.number, call.answered ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.MISSED_TYPE,
					call.date);
		}
		broadcastCallState(call);
	}

	void hold(int callId, boolean on) {
		Call call;
		synchronized (calls) {
			call = calls.get(callId);
			if (call == null || call.state != SipManager.CALL_STATE_CONFIRMED) {
				return;
			}
			call.hold = on;
		}
		broadcastCallState(call);
	}

	void incomingCall(String remote) {
		if (remote == null) {
			return;
		}
		Call call = newCall(remote, true, SipManager.CALL_STATE_INCOMING);
		openCallScreen(call, "INCOMING_TYPE");
		broadcastCallState(call);
	}

	void incomingMessage(String remote, String body) {
		if (remote == null || body == null) {
			return;
		}
		String from = PhoneNumberUtils.stripSeparators(remote);
		recordMessage(from, body, 0);
		new PreferencesWrapper(this).setPreferenceStringValue("notification_contact_number", from);
		new SipNotifications(this).showNotificationForMessage(from, body);
	}

	private Call newCall(String number, boolean incoming, int state) {
		Call call = new Call();
		call.number = PhoneNumberUtils.stripSeparators(number);
		call.incoming = incoming;
		call.state = state;
		call.date = new SimpleDateFormat(DATE_FORMAT).format(new Date());
		synchronized (calls) {
			call.id = ++lastCallId;
			calls.put(call.id, call);
		}
		return call;
	}

	private void openCallScreen(Call call, String typeExtra) {
		Intent intent = new Intent();
		intent.setClassName(getPackageName(), IN_CALL_ACTIVITY);
		intent.putExtra("NUMBER", call.number);
		intent.putExtra(typeExtra, call.id);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void broadcastCallState(Call call) {
		Intent intent = new Intent(SipManager.ACTION_CALL_CHANGED);
		intent.setPackage(getPackageName());
		intent.putExtra(SipManager.EXTRA_CALL_ID, call.id);
		intent.putExtra(SipManager.EXTRA_CALL_STATE, call.state);
		intent.putExtra(SipManager.EXTRA_NUMBER, call.number);
		intent.putExtra(SipManager.EXTRA_CALL_HOLD, call.hold);
		sendBroadcast(intent);
	}

	/** A row of the app's call_logs; type is a CallLog.Calls type. */
	private void recordCall(String number, int type, String date) {
		ContentValues cv = new ContentValues();
		cv.put(TalkJockeyDBHelper.CALL_NUMBER, number);
		cv.put(TalkJockeyDBHelper.CALL_TYPE, type);
		cv.put(TalkJockeyDBHelper.CALL_DATE, date);
		TalkJockeyDBHelper.getInstance().insertCallLog(TalkJockeyDBHelper.CALL_TABLE_NAME, cv);
	}

	/** A row of the app's sms_logs (sendReceive 1 = sent, 0 = received), then the reload broadcast. */
	private void recordMessage(String number, String message, int sendReceive) {
		Date now = new Date();
		ContentValues cv = new ContentValues();
		cv.put(TalkJockeyDBHelper.SMS_NUMBER, number);
		cv.put(TalkJockeyDBHelper.SMS_MSG, message);
		cv.put(TalkJockeyDBHelper.SMS_DATE, new SimpleDateFormat(DATE_FORMAT).format(now));
		cv.put(TalkJockeyDBHelper.SMS_TIME, new SimpleDateFormat(DAY_FORMAT).format(now));
		cv.put(TalkJockeyDBHelper.SMS_STATUS_CODE, MESSAGE_SENT_OK);
		cv.put(TalkJockeyDBHelper.SMS_SEND_RECEIVE, sendReceive);
		TalkJockeyDBHelper.getInstance().insertSMS(TalkJockeyDBHelper.SMS_TABLE_NAME, cv);
		Intent intent = new Intent(UPDATE_MESSAGE_VIEW);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
