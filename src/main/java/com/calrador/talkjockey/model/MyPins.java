package com.calrador.talkjockey.model;

/**
 * One of the account's PINs and its balance (null until fetched).
 */
public class MyPins {

	private String pin;
	private String balance;

	public MyPins(String pin) {
		this.pin = pin;
	}

	public String getPin() {
		return pin;
	}

	/**
	 * Null until setBalance stores a fetched value.
	 */
	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

}
