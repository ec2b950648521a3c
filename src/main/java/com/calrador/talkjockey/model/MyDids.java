package com.calrador.talkjockey.model;

/**
 * Holds one number string passed in at construction; there is no setter.
 */
public class MyDids {

	private String did;

	public  MyDids(String num) {
		did = num;
	}
	
	public String getDid() {
		return did;
	}
	

}
