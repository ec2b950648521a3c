/*
 * Gathers constant strings used across the app: a service base address with the customer endpoint
 * paths appended to it, partner service addresses, intent and preference key names, database and
 * table names, message direction flags and the shared key mixed into the login hash. Most values
 * are final; the custom font flag can change at run time.
 */
package com.calrador.talkjockey;

/**
 * This holds all the constant values we used in our SIP Application.
 * 
 * 
 */
public class UCConstants {

	public static final String CMS_CONFIG_KEY = "YOUR_CMS_CONFIG_KEY";
	public static final String SOURCE_URL = "https://rest.partner.example";

	public static final String BASE_URL_TALK_JALCKEY = "https://api.voicehub.example/voicehub/";
	public static final String KEY_PHONE_NO = "phoneNo";

	/**
	 * Each path is joined to BASE_URL_TALK_JALCKEY by plain concatenation, so the base ends with a
	 * slash and the paths do not begin with one; sign-in, for example, goes to the base followed
	 * by customer/login.
	 */
	public static final String SIGN_UP_TJ = "customer/signup";
	public static final String SIGN_IN_TJ = "customer/login";
	public static final String FORGOT_PWD_TJ = "customer/forgotpassword";
	public static final String FREE_CONTACTS_TJ = "customer/freecontacts";
	public static final String VERIFY_PIN_TJ = "customer/verifypin";
	public static final String RECEIVE_CALL_TJ = "customer/receivecall";
	public static final String UPDATE_CONTACTS_TJ = "customer/updatecontacts";
	public static final String SYNC_FREE_CONTACTS_TJ = "customer/syncfreecontacts";

	public static final String COUNTRY_CODE = "COUNTRY_CODE";
	public static final String COUNTRY_NAME = "COUNTRY_NAME";
	public static final String COUNTRIES_ARRAYLIST = "COUNTRIES_ARRAYLIST";
	public static final String ALARM = "alarm";

	// Registration -

	public static final String CHECK_ACCES_CODE_URL = "https://rest.partner.example/uconnect/code/verify";
	public static final String SIGNUP_URL = "https://rest.partner.example/uconnect/user/signup";
	public static final String NUMBER_PLANCODE_URL = "https://rest.partner.example/uconnect/user/plan";

	public static final String MANAGE_CALLLOG_VISIBILITY = "Manage_callLogsVisibilty";
	public static final String OUTGOING_TYPE = "OUTGOING_TYPE";
	public static final String INCOMING_TYPE = "INCOMING_TYPE";

	// Application database
	public static final String CALL_DATABASE_NAME = "call_history_db";
	/**
	 * Same table name as TalkJockeyDBHelper.CALL_TABLE_NAME; the two must stay equal wherever both
	 * refer to that table.
	 */
	public static final String CALL_TABLE_NAME = "call_logs";
	public static final String KEY_MAINMENU_ID = "mainMenuId";
	public static final String KEY_TITLE = "title";
	public static final String KEY_IMAGE_URL = "imageUrl";
	public static final String KEY_VIEW_TYPE = "viewType";
	public static final String KEY_MAINMENU = "MAINMENU";

	// Message flag
	public static final Integer SEND_MESG_FLAG = 1;
	/**
	 * Paired with SEND_MESG_FLAG: 1 marks a sent message and 0 a received one.
	 */
	public static final Integer RECEIVE_MSG_FLAG = 0;

	/**
	 * Not final, so any code can change it at run time, and every later reader sees the new value.
	 */
	public static boolean REQUIRED_CUSTOM_FONT = true;

	// SMS Database
	public static final String SMS_DATABASE_NAME = "sms_history_db";
	public static final String SMS_TABLE_NAME = "sms_logs";

	// IM url s
	public final static String IM_SERVER_URL = "im.partner.example";
	public final static String USER_SEARCH_URL = "search.im.partner.example"; // for contact search.
	public static final String CONTACTS_DETAILS = "contacts_details";

	public static final String IM_SEARCH_BUDDY = "http://rest.partner.example/uconnect/user/search";

	/*
	 * Intent key holding sms conversation details
	 */
	public static final String CONVERSATION_DETAILS = "conversation_details";

	/**
	 * Appended to the full phone number before MD5 hashing in LoginAsyncTask.checkLogin.
	 */
	public static final String SECRET_KEY = "YOUR_SECRET_KEY";

}
