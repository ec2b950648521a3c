package com.calrador.talkjockey.ui;

import java.util.Comparator;

public class CountryItemComparator implements Comparator<CountryItemInterface>
{
	@Override
	public int compare(CountryItemInterface lhs, CountryItemInterface rhs)
	{
		// Items without a name sort first, and two of them are equal.
		return (lhs.getItemForIndex() != null && rhs.getItemForIndex() != null ? lhs.getItemForIndex().compareTo(rhs.getItemForIndex()) : (lhs.getItemForIndex() == null ? 0 : 1) - (rhs.getItemForIndex() == null ? 0 : 1));
	}
}
