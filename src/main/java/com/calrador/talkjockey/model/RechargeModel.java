/*
 * Holds one recharge record: a row id, a request count, a pin, a signature, a purchase JSON string
 * and five general string entities. Every field is public and also has a getter and a setter. The
 * class implements Serializable with a fixed serialVersionUID.
 */
package com.calrador.talkjockey.model;

import java.io.Serializable;

public class RechargeModel implements Serializable {

	/**
	 * With a fixed id, Java serialization compares against 3 rather than against an id computed
	 * from the class's shape.
	 */
	private static final long serialVersionUID = 3L;
	
	/**
	 * Fields start at 0 and at empty strings, so an object made with the no-arg constructor has no
	 * null fields.
	 */
	public int row_id = 0;
	public int request_count = 0;
	public String active_pin = "";
	public String signature = "";
	public String purchase_json = "";
	public String entity_1 = "";
	public String entity_2 = "";
	public String entity_3 = "";
	public String entity_4 = "";
	public String entity_5 = "";

	public RechargeModel() {
	}

	/**
	 * Sets every field except row_id, which stays 0 until setRow_id is called.
	 */
	public RechargeModel(int request_count, String active_pin, String signature, String purchase_json,
			String entity_1, String entity_2, String entity_3, String entity_4, String entity_5) {
		this.request_count = request_count;
		this.active_pin = active_pin;
		this.signature = signature;
		this.purchase_json = purchase_json;
		this.entity_1 = entity_1;
		this.entity_2 = entity_2;
		this.entity_3 = entity_3;
		this.entity_4 = entity_4;
		this.entity_5 = entity_5;
	}

	public int getRequest_count() {
		return request_count;
	}

	public void setRequest_count(int request_count) {
		this.request_count = request_count;
	}

	public int getRow_id() {
		return row_id;
	}

	public void setRow_id(int row_id) {
		this.row_id = row_id;
	}
	
	public String getActive_pin() {
		return active_pin;
	}

	public void setActive_pin(String active_pin) {
		this.active_pin = active_pin;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getPurchase_json() {
		return purchase_json;
	}

	public void setPurchase_json(String purchase_json) {
		this.purchase_json = purchase_json;
	}

	public String getEntity_1() {
		return entity_1;
	}

	public void setEntity_1(String entity_1) {
		this.entity_1 = entity_1;
	}

	public String getEntity_2() {
		return entity_2;
	}

	public void setEntity_2(String entity_2) {
		this.entity_2 = entity_2;
	}

	public String getEntity_3() {
		return entity_3;
	}

	public void setEntity_3(String entity_3) {
		this.entity_3 = entity_3;
	}

	public String getEntity_4() {
		return entity_4;
	}

	public void setEntity_4(String entity_4) {
		this.entity_4 = entity_4;
	}

	public String getEntity_5() {
		return entity_5;
	}

	public void setEntity_5(String entity_5) {
		this.entity_5 = entity_5;
	}

}
