package com.calrador.talkjockey.model;

/**
 * The call rate to a country: "FREE" or an amount.
 */
public class CountryRates {

	/**
	 * These are public fields, so they can change after construction.
	 */
	public String countryName;
	public String rate;

	public CountryRates(String countryName, String rate) {
		this.countryName = countryName;
		this.rate = rate;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getRate() {
		return rate;
	}

}
