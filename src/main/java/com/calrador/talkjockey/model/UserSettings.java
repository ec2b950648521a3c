/*
 * Holds four boolean user settings, each with a getter and a setter.
 */
package com.calrador.talkjockey.model;

public class UserSettings {

	/**
	 * The no-arg constructor leaves all four flags false, which is Java's default for boolean
	 * fields.
	 */
	private boolean  ReceiveCalls,CallingOn3g,CellularFallbak,RememberLogin;
	
	
	/**
	 * Parameters map in declared order to ReceiveCalls, CallingOn3g, CellularFallbak and
	 * RememberLogin.
	 */
	public UserSettings(boolean mReceiveCalls,boolean mCallingOn3g,boolean mCellularFallbak,boolean mRememberLogin){
		this.ReceiveCalls = mReceiveCalls;
		this.CallingOn3g = mCallingOn3g;
		this.CellularFallbak = mCellularFallbak;
		this.RememberLogin = mRememberLogin;
	}
	
	public UserSettings(){}
	
	public boolean isReceiveCalls() {
		return ReceiveCalls;
	}
	public void setReceiveCalls(boolean receiveCalls) {
		ReceiveCalls = receiveCalls;
	}
	public boolean isCallingOn3g() {
		return CallingOn3g;
	}
	public void setCallingOn3g(boolean callingOn3g) {
		CallingOn3g = callingOn3g;
	}
	public boolean isCellularFallbak() {
		return CellularFallbak;
	}
	public void setCellularFallbak(boolean cellularFallbak) {
		CellularFallbak = cellularFallbak;
	}
	public boolean isRememberLogin() {
		return RememberLogin;
	}
	public void setRememberLogin(boolean rememberLogin) {
		RememberLogin = rememberLogin;
	}
	
	
	
}
