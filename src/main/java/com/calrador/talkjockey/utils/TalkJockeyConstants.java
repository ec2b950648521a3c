package com.calrador.talkjockey.utils;

/**
 * Constants shared by the screens.
 */
public class TalkJockeyConstants {

	// API levels the background decoding is split at
	public static final Integer API_LEVEL_10 = 10;
	/**
	 * Boxed values; compared with an int they unbox to a plain number.
	 */
	public static final Integer API_LEVEL_13 = 13;

	// Screen id of the call history for MTAApp.unloadBackground
	public static final int CALL_HISTORY_FLAG = 4;

}
