/*
 * Backs a dropdown of contacts with two private copies of the list it is given. valuesPoi keeps
 * every contact, and filteredPoi holds the rows on screen, which getCount, getItem and getView
 * read. ItemsFilter searches valuesPoi and refills filteredPoi through clear and addValuesOfPoi,
 * so the full list does not change after construction.
 */
package com.calrador.talkjockey.ui.messages;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.model.Contacts;

import java.util.ArrayList;
import java.util.List;

public class ContactsListAdapter extends ArrayAdapter<Contacts>  implements Filterable {
	private Context ctx;

	private List<Contacts> valuesPoi;

	private ItemsFilter mFilter;

	private List<Contacts> filteredPoi;
	private String number;
	
	private SharedPreferences mPref;
	private SharedPreferences.Editor editor;

	public ContactsListAdapter(Context context, List<Contacts> valuesPoi) {
		super(context, R.layout.dropdownlist);
		this.ctx = context;
		// Both lists are copies, so later changes to the caller's list do not reach the adapter,
		// and refilling the shown list leaves the full list intact.
		this.valuesPoi = new ArrayList<Contacts>(valuesPoi);
		this.filteredPoi = new ArrayList<Contacts>(valuesPoi);
		// The filter takes both lists through the getters when it is built, so they must exist
		// before this line.
		mFilter = new ItemsFilter(this);
		mPref = PreferenceManager.getDefaultSharedPreferences(context);
		editor = mPref.edit();
	}
 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		System.out.println(" getView ");
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.dropdownlist, null);
		}
		System.out.println(" filteredPoi " + filteredPoi);
		TextView name = (TextView) v.findViewById(R.id.name);
		TextView type = (TextView) v.findViewById(R.id.sourcetype);
		TextView number =(TextView) v.findViewById(R.id.sourcenumber);
		// The row comes from filteredPoi, the same list getCount measures, so position stays
		// within the rows the list shows.
		Contacts p = filteredPoi.get(position);
		System.out.println(" filteredPoi "+p.getName()+" "+p.getNumber());
		if (p != null) {
			name.setText(p.getName());
			// Every row is labelled Mobile, whatever kind of number the contact has.
			type.setText("Mobile");
			number.setText(p.getNumber());
		}
		return v;
	}

	@Override
	public android.widget.Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ItemsFilter(this);
		}
		return mFilter;
	}

	public List<Contacts> getValuesPoi() {
		return valuesPoi;
	}

	public List<Contacts> getFilteredPoi() {
		return filteredPoi;
	}

	public void addValuesOfPoi(Contacts p) {
		// Only the shown list grows and valuesPoi is untouched, so a later filter pass does not
		// see contacts added here.
		filteredPoi.add(p);
		System.out.println(" addValuesOfPoi " + filteredPoi);
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return filteredPoi.size();
	}

	@Override
	public Contacts getItem(int position) {
		return filteredPoi.get(position);
	}

	@Override
	public void clear() {
		super.clear();
		// Clearing filteredPoi is what empties the visible rows, since getCount and getItem read
		// it.
		filteredPoi.clear();
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}	
}
