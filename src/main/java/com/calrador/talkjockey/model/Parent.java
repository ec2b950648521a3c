package com.calrador.talkjockey.model;

/**
 * A contact with e-mail addresses.
 */
public class Parent {

	/**
	 * Read through getName only.
	 */
	private String name;

	public String getName() {
		return name;
	}

}
