package com.calrador.talkjockey;

/**
 * This holds all the constant values we used in our SIP Application.
 * 
 * 
 */
public class WUConstants {
	/**
	 * Free-contacts service endpoint, with the names of its local database and table.
	 */
	public static final String CONTACTS_URL="http://192.168.1.100:8080/contactservice/v1.0/freeContacts";
	// Free Contacts Database
	public static final String FREE_CTS_DATABASE_NAME = "free_contacts_db";
	public static final String FREE_CTS_TABLE_NAME = "free_contacts_logs";
	
	
}
