package com.calrador.talkjockey.ui;

/** Interface for Country Item
 * */
public interface CountryItemInterface {
	/**
	 * Returns the text shown for this item; implementations choose the source.
	 */
	public String getItemForIndex();
}
