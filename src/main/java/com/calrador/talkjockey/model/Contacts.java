package com.calrador.talkjockey.model;

/**
 * A name and number offered as a message recipient.
 */
public class Contacts {

	private String name;
	private String number;

	/**
	 * Both values are set only here, and no setters follow.
	 */
	public Contacts(String name, String number) {
		this.name = name;
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

}
