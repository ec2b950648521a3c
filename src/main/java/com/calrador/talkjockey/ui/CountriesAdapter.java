/*
 * Fills each country row for CountryListAdapter by writing the name and phone code into one text
 * view.
 */
package com.calrador.talkjockey.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calrador.talkjockey.R;

import java.util.List;

public class CountriesAdapter extends CountryListAdapter
{
	public CountriesAdapter(Context _context, int _resource, List<CountryItemInterface> _items)
	{
		super(_context, _resource, _items);
	}

	/**
	 * Shows the country's name and phone code in the row.
	 */
	@Override
	public void populateDataForRow(View parentView, CountryItemInterface item, int position)
	{
		// The cast needs a ContryItem. A name "France" with code "33" shows "France (+33)".
		ContryItem cItem = (ContryItem) item;
		((TextView) parentView.findViewById(R.id.infoRowContainer)).setText(cItem.getCountryName() + " (+" + cItem.getPhoneCode() + ")");
	}
}
