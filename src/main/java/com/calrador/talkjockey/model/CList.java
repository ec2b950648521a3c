/*
 * Holds one flag in a static field that every caller shares.
 */
package com.calrador.talkjockey.model;

public class CList {

	
	
	private static boolean sameReg;

	public static boolean isSameReg() {
		return sameReg;
	}

	public static void setSameReg(boolean sameReg) {
		CList.sameReg = sameReg;
	}

	
	
	
}
