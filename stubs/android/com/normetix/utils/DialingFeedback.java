// Stand-in for the SIP library's com.normetix.utils.DialingFeedback (key tones/vibration while
// dialling). The app only constructs it and calls resume(); it calls no feedback method, so the
// stand-in only keeps whether it is resumed.
package com.normetix.utils;

import android.app.Activity;

public class DialingFeedback {

	private final Activity context;
	private final boolean inCall;
	private boolean resumed;

	public DialingFeedback(Activity context, boolean inCall) {
		this.context = context;
		this.inCall = inCall;
	}

	public void resume() {
		resumed = true;
	}
}
