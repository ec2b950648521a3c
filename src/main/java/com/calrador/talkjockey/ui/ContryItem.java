/*
 * Holds one country's name and phone code, plus an optional flag URL set after construction.
 * getItemForIndex returns the name, which CountryItemComparator sorts on.
 */
package com.calrador.talkjockey.ui;

import android.os.Bundle;

/**
 * Holds one country row's name and phone code.
 */
public class ContryItem implements CountryItemInterface
{

	public String countryName;

	public String phoneCode;

	private String flagUrl;

	public ContryItem(String countryName, String phoneCode)
	{
		this.countryName = countryName;
		this.phoneCode = phoneCode;
	}

	@Override
	public String getItemForIndex()
	{
		return countryName;
	}

	/**
	 * The bundle carries the flag URL and phone code but not the name. The flag URL is null until
	 * setFlagUrl is called.
	 */
	public Bundle getAsBundle()
	{
		Bundle b = new Bundle();
		b.putString("currency_flag", flagUrl);
		b.putString("phoneCode", phoneCode);
		return b;
	}

	public String getFlagUrl()
	{
		return flagUrl;
	}

	public void setFlagUrl(String flagUrl)
	{
		this.flagUrl = flagUrl;
	}

	public String getCountryName()
	{
		return countryName;
	}

	public String getPhoneCode()
	{
		return phoneCode;
	}
}
