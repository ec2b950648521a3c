// Stand-in for the SIP library's AIDL interface com.normetix.api.ISipService (no AIDL tool: a plain
// in-process Binder). Callers bind com.normetix.service.SipService and call these methods.
package com.normetix.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISipService extends IInterface {

	/** Places a call to callee through the account; opens the in-call screen. */
	void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException;

	/** Sends a message through the account and stores it in the app's messages. */
	void sendMessage(String message, String toNumber, long accountId) throws RemoteException;

	/** Ends every call and stops the service. */
	void sipStop() throws RemoteException;

	/** Answers an incoming call. */
	void answer(int callId) throws RemoteException;

	/** Hangs up (or declines) a call. */
	void hangup(int callId) throws RemoteException;

	/** Mutes or unmutes the microphone. */
	void setMute(boolean on) throws RemoteException;

	/** Switches the speakerphone on or off. */
	void setSpeaker(boolean on) throws RemoteException;

	/** Sends DTMF digits on a call. */
	void sendDtmf(int callId, String digits) throws RemoteException;

	/** Puts a call on hold (true) or resumes it (false). */
	void hold(int callId, boolean on) throws RemoteException;

	/** The call's state (SipManager.CALL_STATE_*), CALL_STATE_DISCONNECTED when it is not known. */
	int getCallState(int callId) throws RemoteException;

	abstract class Stub extends Binder implements ISipService {
		private static final String DESCRIPTOR = "com.normetix.api.ISipService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ISipService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			// A binder from another process gives null here, unlike an AIDL-generated Stub, which
			// wraps it in a proxy.
			return local instanceof ISipService ? (ISipService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
