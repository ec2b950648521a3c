package com.calrador.talkjockey.model;

/**
 * A text message of a conversation list.
 */
public class Message {

	/**
	 * Every field starts as null, false or zero until its setter runs.
	 */
	private String userName;
	private String number;
	private String message;
	private String date;
	private boolean sendSMS;
	private int send_receive_flag;
	/**
	 * The selection state of the row in a list; false until setChecked is called.
	 */
	private boolean checked;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setSendSMS(boolean sendSMS) {
		this.sendSMS = sendSMS;
	}

	public void setSend_receive_flag(int send_receive_flag) {
		this.send_receive_flag = send_receive_flag;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

}
