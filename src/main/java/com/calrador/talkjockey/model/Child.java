package com.calrador.talkjockey.model;

/**
 * An e-mail address of a contact.
 */
public class Child {

	private String name;
	private String emailId;

	/**
	 * Both values are stored as given, with no checks.
	 */
	public Child(String name, String emailId) {
		this.name = name;
		this.emailId = emailId;
	}

}
