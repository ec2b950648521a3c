/*
 * Lets the user pick a country from a searchable list and returns its name and phone code to the
 * caller as the activity result. onCreate loads every database row into allCountries and into
 * coutries, and coutries backs the adapter. Each text change rebuilds coutries from allCountries
 * by a case-insensitive substring match on the name. A tap reads the item at that position in
 * coutries, so it matches the filtered list on screen, and finishes with RESULT_OK. Back sets
 * RESULT_CANCELED.
 */
package com.calrador.talkjockey.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.calrador.talkjockey.DBAdapter;
import com.calrador.talkjockey.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CountriesActivity extends Activity implements TextWatcher, View.OnClickListener
{

	private DBAdapter dbAdapter;

	private String searchString;

	private EditText searchBox;

	private CustomCountryListView listview;

	private CountriesAdapter adapter;

	private ArrayList<CountryItemInterface> coutries;

	private ArrayList<CountryItemInterface> allCountries;

	List<CountryItemInterface> filterList;

	private static final String TAG = "CountriesActivity";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			dbAdapter = new DBAdapter(this);
			// A SQLException is only logged, and the load below still runs.
			DBAdapter.dbhelper.createDataBase();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		coutries = new ArrayList<CountryItemInterface>();

		if (allCountries == null || allCountries.size() == 0)
		{
			allCountries = new ArrayList<CountryItemInterface>();
			// Both lists are filled from the same cursor with separate objects, so clearing
			// coutries during a search never empties allCountries.
			getAllDataFronDB(allCountries, coutries);
		}
		setContentView(R.layout.countries_list_tj);

		TextView view = (TextView) findViewById(R.id.hdr_tv);

		searchBox = (EditText) findViewById(R.id.input_search_query);
		hideKeyboard();
		searchBox.addTextChangedListener(this);

		listview = (CustomCountryListView) findViewById(R.id.listview);
		listview.setFastScrollEnabled(true);
		listview.setCacheColorHint(Color.DKGRAY);
		listview.setFadingEdgeLength(0);

		// The adapter holds coutries itself, so each change to that list is followed by
		// notifyDataSetChanged.
		adapter = new CountriesAdapter(getApplicationContext(), R.layout.spinner_dropdown_view_tj, coutries);

		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// The position indexes the filtered list, not allCountries. The cast needs every
				// item to be a ContryItem, which the load guarantees.
				CountryItemInterface item = coutries.get(position);
				ContryItem cItem = (ContryItem) item;
				Intent result = new Intent();
				// The caller reads the choice under the extras keys COUNTRY_NAME and COUNTRY_CODE.
				result.putExtra("COUNTRY_NAME", cItem.getCountryName());
				result.putExtra("COUNTRY_CODE", cItem.getPhoneCode());
				setResult(Activity.RESULT_OK, result);
				finish();

			}
		});
	}

	@Override
	public void afterTextChanged(Editable s)
	{

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{

		// Reads the box rather than s, then lower-cases and trims the text. " IND " becomes "ind",
		// which matches both "India" and "Indonesia".
		searchString = searchBox.getText().toString().toLowerCase().trim();

		Log.e(TAG, " searchString: " + searchString + " , " + searchString.length());
		if (searchString.length() > 0)
		{
			// Each keystroke rescans every country, so results never depend on the previous
			// filter.
			coutries.clear();
			for (int i = 0; i < allCountries.size(); i++)
			{
				CountryItemInterface item = allCountries.get(i);
				ContryItem cItem = (ContryItem) item;
				String coutryName = cItem.getCountryName().toLowerCase().trim();
				if (coutryName.contains(searchString))
				{
					coutries.add(cItem);
				}
			}
			adapter.notifyDataSetChanged();
		}
		else
		{
			// empty search shows the full list again
			coutries.clear();
			coutries.addAll(allCountries);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v)
	{
		v.getId();
	}

	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
	}

	/**
	 * Loads all countries from the local DB into both lists.
	 * 
	 * @param allLabels : All labels array
	 * @param labels : Filtered labels array
	 */
	private void getAllDataFronDB(List<CountryItemInterface> allLabels, List<CountryItemInterface> labels)
	{
		// Column 1 is read as the name and column 2 as the phone code. The cursor is closed when
		// it is not null, and the adapter is closed in every case, including when no rows come
		// back.
		dbAdapter.open();
		Cursor cAll = dbAdapter.getDataBase();

		if (cAll != null)
		{
			Log.i(TAG, "Cursor not null========= cursor coount = " + cAll.getCount());
			if (cAll.moveToFirst())
			{
				do
				{
					allLabels.add(new ContryItem(cAll.getString(1), cAll.getString(2)));
					labels.add(new ContryItem(cAll.getString(1), cAll.getString(2)));
				}
				while (cAll.moveToNext());
			}
		}
		else
		{
			Log.d(TAG, "Cursor is null");
		}
		if (cAll != null)
		{
			cAll.close();
		}
		dbAdapter.close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Sets the canceled result before the default Back handling finishes the activity, so the
		// caller sees RESULT_CANCELED with no extras.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(Activity.RESULT_CANCELED);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
}
