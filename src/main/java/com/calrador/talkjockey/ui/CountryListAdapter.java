package com.calrador.talkjockey.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calrador.talkjockey.R;

import java.util.List;

/**
 * Rows of the country list; the caller's list is shown as it is when the adapter is notified.
 */
public class CountryListAdapter extends ArrayAdapter<CountryItemInterface> {

	private int resource;

	public CountryListAdapter(Context context, int resource, List<CountryItemInterface> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// Inflated only when no recycled row is given. attachToRoot is false because the
			// ListView adds the row itself.
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		// Every row is refilled, since a recycled row still shows its previous item.
		populateDataForRow(row, getItem(position), position);
		return row;
	}

	/** Shows the item's text in the row. */
	public void populateDataForRow(View parentView, CountryItemInterface item, int position) {
		TextView info = (TextView) parentView.findViewById(R.id.infoRowContainer);
		info.setText(item.getItemForIndex());
	}

}
