package com.calrador.talkjockey.ui;

import java.util.Comparator;

public class CountryItemComparator implements Comparator<CountryItemInterface>
{
	@Override
	public int compare(CountryItemInterface lhs, CountryItemInterface rhs)
	{
		// If either name is null the result is -1 in both directions, which breaks the Comparator
		// contract, so sort order with null names is undefined.
		return (lhs.getItemForIndex() != null && rhs.getItemForIndex() != null ? lhs.getItemForIndex().compareTo(rhs.getItemForIndex()) : -1);
	}
}
