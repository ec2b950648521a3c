package com.calrador.talkjockey.model;

/**
 * A call of the call history.
 */
public class CallHistory {

	private String name;
	private String number;
	private int callType;
	/**
	 * Kept as text. The call history deletes every log whose date equals this exact value.
	 */
	private String date;
	// "-1": no saved contact
	private String contact_id = "-1";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * Holds the CallLog.Calls type value that chooses the row's icon.
	 */
	public int getcallType() {
		return callType;
	}

	public void setcallType(int callType) {
		this.callType = callType;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getContact_id() {
		return contact_id;
	}

}
