package com.calrador.talkjockey.slidingmenu.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the slide menu: each label is the menu item's text before "-:-".
 */
public class SliderAdapter extends ArrayAdapter<String> {

	public SliderAdapter(Context context, String[] items) {
		super(context, android.R.layout.simple_list_item_1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		// Only the text before the first "-:-" shows, so "Home -:- x" displays as "Home". An item
		// without the marker shows whole.
		row.setText(getItem(position).split("-:-")[0].trim());
		return row;
	}
}
