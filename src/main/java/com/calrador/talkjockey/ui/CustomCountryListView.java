package com.calrador.talkjockey.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the country picker.
 */
public class CustomCountryListView extends ListView {

	/**
	 * A plain ListView; this constructor lets it be inflated from layout XML.
	 */
	public CustomCountryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
