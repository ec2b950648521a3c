package com.calrador.talkjockey.model;

/**
 * A phone contact: its id, name, number and photo id.
 */
public class Contact {

	/**
	 * Public fields are assigned directly; only name has a setter.
	 */
	public String contactId;
	public String name;
	public String number;
	public String photo_id;

	public String getContactId() {
		return contactId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

}
