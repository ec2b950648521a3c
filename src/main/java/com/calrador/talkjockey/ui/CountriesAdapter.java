package com.calrador.talkjockey.ui;

import android.content.Context;
import android.view.View;

import com.calrador.talkjockey.R;

import java.util.List;

public class CountriesAdapter extends CountryListAdapter
{
	public CountriesAdapter(Context _context, int _resource, List<CountryItemInterface> _items)
	{
		super(_context, _resource, _items);
	}

	/**
	 * Looks up the row container and throws the result away, so no row data is filled in here.
	 */
	public void populateDataForRow1(View parentView, CountryItemInterface item, int position)
	{
		parentView.findViewById(R.id.infoRowContainer);
	}
}
