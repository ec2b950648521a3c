/*
 * Lists CountryRates entries as rows with a country name and a formatted rate, and narrows the
 * list through filter. values is the same list handed to the superclass, so changing it changes
 * what is shown. A full copy is taken at construction for filter to rebuild from.
 */
package com.calrador.talkjockey.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calrador.talkjockey.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class RatesArrayAdapter extends ArrayAdapter<CountryRates> {

	private static final String TAG = RatesArrayAdapter.class.getSimpleName();
	DecimalFormat twoDForm = new DecimalFormat("#.##");
	
	private final Context context;
	private final ArrayList<CountryRates> values;
	private ArrayList<CountryRates> searchValuesList;
	
	public RatesArrayAdapter(Context context,ArrayList<CountryRates> all) {
		super(context, R.layout.rates_row, all);
		this.context = context;
		this.values = all;
		searchValuesList = new ArrayList<CountryRates>();
		searchValuesList.addAll(all);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.rates_row, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.country);
		textView.setText(values.get(position).countryName);
		TextView ratesview=(TextView)rowView.findViewById(R.id.rate);
		
		// A rate of "Free", in any letter case, is shown as it is. Any other rate is parsed as a
		// number and shown after "$ " with at most two decimals: "3.456" gives "$ 3.46" and "4"
		// gives "$ 4".
		if(values.get(position).rate.equalsIgnoreCase("Free")){
			ratesview.setText(String.valueOf(values.get(position).rate));
		}else{
			ratesview.setText("$ "+twoDForm.format(Double.valueOf(values.get(position).rate)));	
		}
		
		return rowView;
	}

	
	/**
	 * An empty search restores every entry from the copy. Otherwise only the entries whose
	 * lower-cased name contains the lower-cased text are kept, in copy order, so "ind" keeps both
	 * "India" and "Indonesia".
	 */
	public void filter( String searchName) {
		searchName = searchName.toLowerCase(Locale.getDefault());
		values.clear();
		if (searchName.length() == 0) {
			values.addAll(searchValuesList);
		} else {

			for (CountryRates country : searchValuesList) {

				if (country.getCountryName().toLowerCase(Locale.getDefault()).contains(searchName)) {
					values.add(country);
				}

			}
		}
		notifyDataSetChanged();
	}

}
