package com.calrador.talkjockey.listener;

/**
 * Progress and result of a sign-in, reported on the UI thread.
 */
public interface LoginListener {

	/** A status text while signing in; "error" on failure. */
	void onLoadPreExecute(String messages);

	/** The sign-in ended; messages says why when it failed. */
	void onLoadPostExecute(String messages, boolean isSuccess);

}
