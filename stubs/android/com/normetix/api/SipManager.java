// Stand-in for the SIP library's com.normetix.api.SipManager: the service action, the filters URI,
// and the intents of the stand-in's call/message side (see SipService).
package com.normetix.api;

import android.net.Uri;

public final class SipManager {

	/** Action that starts and binds com.normetix.service.SipService. */
	public static final String INTENT_SIP_SERVICE = "com.normetix.service.SipService";

	public static final String AUTHORITY = "com.normetix.db";

	/** Outgoing filters of the accounts. */
	public static final Uri FILTER_URI = Uri.parse("content://" + AUTHORITY + "/outgoing_filters");

	/** Broadcast (extras id: long, active: boolean) that sets an account's active column. */
	public static final String ACTION_ACCOUNT_ACTIVATE = "com.normetix.accounts.activate";

	/** Start extra: the ComponentName of the activity that started the service. */
	public static final String EXTRA_OUTGOING_ACTIVITY = "outgoing_activity";

	/**
	 * Broadcast sent (to this package) on each call-state change. Extras: EXTRA_CALL_ID (int),
	 * EXTRA_CALL_STATE (int, CALL_STATE_*), EXTRA_NUMBER (String), EXTRA_CALL_HOLD (boolean).
	 */
	public static final String ACTION_CALL_CHANGED = "com.normetix.service.CALL_CHANGED";
	public static final String EXTRA_CALL_ID = "call_id";
	public static final String EXTRA_CALL_STATE = "call_state";
	public static final String EXTRA_NUMBER = "number";
	public static final String EXTRA_CALL_HOLD = "on_hold";

	/** Outgoing call, remote not answered yet. */
	public static final int CALL_STATE_CALLING = 1;
	/** Call in progress (answered). */
	public static final int CALL_STATE_CONFIRMED = 2;
	/** Call ended. */
	public static final int CALL_STATE_DISCONNECTED = 3;
	/** Incoming call ringing. */
	public static final int CALL_STATE_INCOMING = 4;

	/*
	 * The stand-in's network side: intents given to SipService by class
	 * (new Intent(ACTION_...).setClass(context, SipService.class), then startService).
	 */
	/** A call arrives from EXTRA_REMOTE (String number). */
	public static final String ACTION_INCOMING_CALL = "com.normetix.service.INCOMING_CALL";
	/** A message arrives from EXTRA_REMOTE with text EXTRA_BODY. */
	public static final String ACTION_INCOMING_MESSAGE = "com.normetix.service.INCOMING_MESSAGE";
	/** The remote party answers the outgoing call EXTRA_CALL_ID. */
	public static final String ACTION_REMOTE_ANSWER = "com.normetix.service.REMOTE_ANSWER";
	/** The remote party hangs up the call EXTRA_CALL_ID. */
	public static final String ACTION_REMOTE_HANGUP = "com.normetix.service.REMOTE_HANGUP";
	public static final String EXTRA_REMOTE = "remote";
	public static final String EXTRA_BODY = "body";

	private SipManager() {
	}
}
