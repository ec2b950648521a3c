/*
 * Shows SMS rates per country in a searchable list before login. Rates come in through the static
 * updateView, which refills the static contactList and, while a view exists, points ratesList at
 * the new list and notifies the adapter. onCreateView copies contactList into ratesList, so a view
 * created after an update still shows those rates. The adapter reads ratesList each time the list
 * asks for rows. Search text refills ratesList with the matching entries of contactList, and empty
 * text restores the full copy.
 */
package com.calrador.talkjockey.ui.viewpager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.model.CountryRates;
import com.calrador.talkjockey.utils.MTAUtils;
import com.calrador.talkjockey.utils.TalkJockeyConstants;

import java.util.ArrayList;
import java.util.List;

public class PreloginSmsRatesFragment extends Fragment {

	private static final String TAG = "SmsRatesFragment";
	/**
	 * Static, so updateView and every instance share it; the adapter shows whatever this field
	 * refers to when asked.
	 */
	private static List<CountryRates> ratesList = new ArrayList<CountryRates>();

	/**
	 * Static so updateView can notify the live list; onDestroyView sets it to null, and updateView
	 * checks for null first.
	 */
	private static CountryRatesList mlistAdapter;
	private ImageButton alert;
	private ImageButton close_alert_btn;
	/**
	 * Package-private and static, and set to null with the adapter in onDestroyView.
	 */
	static ListView listView;
	private CountryRates countryRates;
	private EditText searchRates;
	private ImageButton searchDel;
	/**
	 * Final, so it is only cleared and refilled, never replaced; it keeps the last rates from
	 * updateView across views.
	 */
	private static final List<CountryRates> contactList = new ArrayList<CountryRates>();
	/**
	 * Reused list of search matches; filterSearchText returns this same object.
	 */
	private List<CountryRates> temp = new ArrayList<CountryRates>();
	public LoginActivity loginactivity;
	

	 @Override
	 public void onAttach(Activity activity) {
	  super.onAttach(activity);
	  try {
			// A host that is not a LoginActivity throws ClassCastException here, which is caught
			// and printed, leaving loginactivity null.
			loginactivity = (LoginActivity) activity;

		} catch (Exception e) {
			e.printStackTrace();
		}
	 }

	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	   Bundle savedInstanceState) {

		Log.i(TAG, "onCreateView");
		if (container == null) {
			// No containing frame, so there is no view hierarchy to create.
			return null;
		}

		// Inflate it
		final View v = inflater.inflate(
		R.layout.pre_smsrates, container, false);
			
		final LinearLayout pre_sms_ratesView = (LinearLayout) v.findViewById(R.id.pre_sms_ratesbg);
		/** screen dimension calculation **/ 
		 ViewTreeObserver vto = pre_sms_ratesView .getViewTreeObserver(); 
		    // Sizes are zero until the first layout pass, so backgrounds are decoded here, and the
		    // listener removes itself so the decode runs only once.
		    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		        @Override 
		        public void onGlobalLayout() { 
		        	// removeOnGlobalLayoutListener exists only from API 16; older releases need
		        	// removeGlobalOnLayoutListener.
		        	if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		        		pre_sms_ratesView .getViewTreeObserver().removeOnGlobalLayoutListener(this); 
		        	else
		        		pre_sms_ratesView .getViewTreeObserver().removeGlobalOnLayoutListener(this);            
		            Log.i(TAG, "screen w:" + pre_sms_ratesView .getWidth()
		 				+ " screen h:" + pre_sms_ratesView .getHeight());
		            /** To set UI Background Drawables **/
		                setBackgroundDrawables(v);
		        } 
		 });
				
		searchRates = (EditText)v.findViewById(R.id.smssearch_rates);
		searchDel = (ImageButton)v.findViewById(R.id.smsratesdel);

		Log.i(TAG, "ratesList size: " + ratesList.size());
		
		listView = (ListView) v.findViewById(R.id.smsrates_list);

		mlistAdapter = new CountryRatesList();
		listView.setAdapter(mlistAdapter);
		listView.setFastScrollEnabled(true);
		
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hide the virtual keyboard
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(searchRates.getWindowToken(), 0);
				// Returning false leaves the touch to the list, so scrolling and taps still work
				// after the keyboard is hidden.
				return false;
			}
		});

		// The list shows the full copy that updateView keeps, not ratesList, which may be
		// filtered or older than the last update.
		ratesList = new ArrayList<CountryRates>(contactList);
		// The adapter was set before ratesList was replaced, so it must be told to re-read the
		// field.
		mlistAdapter.notifyDataSetChanged();
		
		searchDel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empty text fires onTextChanged, which restores the full list and hides this
				// button.
				searchRates.setText("");
			}
		});
		
		searchRates.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			    String text = searchRates.getText().toString();
			    Log.e(TAG, " Search text :"+ text);
			    // filterSearchText only appends to temp, so the previous matches are dropped here
			    // first.
			    temp.clear();
			    // Non-empty text filters the full copy, restored into ratesList first.
			    if(text.length()>0)
			    {
			    	ratesList.clear();
			    	ratesList.addAll(contactList);
			    	temp = filterSearchText(text);
		    		ratesList.clear();
		    		// The matches are copied into ratesList rather than assigned, so ratesList
		    		// keeps its identity.
		    		ratesList.addAll(temp);
		    		mlistAdapter.notifyDataSetChanged();
		    		searchDel.setVisibility(View.VISIBLE);
			    }
			    else
			    {
			    	ratesList.clear();
		    		ratesList.addAll(contactList);
		    		mlistAdapter.notifyDataSetChanged();
		    		searchDel.setVisibility(View.GONE);
			    }
			    
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			public void afterTextChanged(Editable s) {
				
			}
		});
			

		return v;
	 }

	 // The static fields would keep this view and its activity alive; onCreateView sets them again.
	 @Override
	 public void onDestroyView() {
		super.onDestroyView();
		listView = null;
		mlistAdapter = null;
	 }
	 
	 // Appends the matching entries to temp and returns it
	 private List<CountryRates> filterSearchText( String text) {
			
			// substring(0, length) keeps the whole string, so searchstr is just the lower-cased
			// text.
			String searchstr = text.toLowerCase().substring(0,(text.length()));
			for (int i = 0; i < ratesList.size(); i++) {
				// A name matches by prefix or anywhere inside it, ignoring case; failing that, the
				// rate text is searched as typed. For example "ger" keeps Germany by prefix,
				// "many" keeps it by contains, and "0.1" keeps an entry with rate "0.10".
				if((ratesList.get(i).getCountryName().toLowerCase().startsWith(searchstr)))
				{
					
					String countryName = ratesList.get(i).getCountryName();
					String rate = ratesList.get(i).getRate();
					temp.add(new CountryRates(countryName,rate));
					// Each match is also printed to standard output as the name and the rate.
					System.out.println(countryName + " " + rate); 
				}
				else if(ratesList.get(i).getCountryName().toLowerCase().contains(searchstr))
				{
					
					String countryName = ratesList.get(i).getCountryName();
					String rate = ratesList.get(i).getRate();
					temp.add(new CountryRates(countryName,rate));
					System.out.println(countryName + " " + rate); 
				}
				else if(ratesList.get(i).getRate().contains(searchstr))
				{
					String countryName = ratesList.get(i).getCountryName();
					String rate = ratesList.get(i).getRate();
					temp.add(new CountryRates(countryName,rate));
					System.out.println(countryName + " " + rate); 
				}
				
			}
			return temp;
		}
	 /**
	 * Update CountryRates list
	 * 
	 * @param list
	 */
	public static void updateView(List<CountryRates> list) {
		// With no view, only contactList takes the new rates; the next onCreateView copies them
		// into ratesList.
		if (mlistAdapter != null && listView != null && ratesList != null) {
			// The field now refers to the caller's list object, not a copy; later searches clear
			// and refill that object.
			ratesList = list;
			mlistAdapter.notifyDataSetChanged();
			Log.i(TAG, "notify data set changed..");
		}
		if(contactList != null){
			contactList.clear();
			contactList.addAll(list);
		}
	}
	 
	/**
	 * Must run after layout: each background is decoded to the view's measured width and height.
	 */
	private void setBackgroundDrawables(View v) {
		LinearLayout screenbg = (LinearLayout) v.findViewById(R.id.pre_sms_ratesbg);
		LinearLayout ratescmnHeader = (LinearLayout) v.findViewById(R.id.pres_sms_cmn);
		// Above API 15 setBackground is used, which exists from API 16; above the API_LEVEL_10
		// constant the medium decoder; older releases the low one.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			screenbg.setBackground(MTAUtils.decodeBitmap(getResources(),
					R.color.white, screenbg.getWidth(), screenbg.getHeight()));
			ratescmnHeader.setBackground(MTAUtils.decodeBitmap(
					getResources(), R.drawable.comn_trans_header,ratescmnHeader.getWidth(),
					ratescmnHeader.getHeight()));
		} else if (android.os.Build.VERSION.SDK_INT > TalkJockeyConstants.API_LEVEL_10) {
			screenbg.setBackgroundDrawable(MTAUtils.decodeBitmapMedium(
					getResources(), R.color.white, screenbg.getWidth(),
					screenbg.getHeight()));
			ratescmnHeader.setBackgroundDrawable(MTAUtils.decodeBitmapMedium(
					getResources(), R.drawable.comn_trans_header,ratescmnHeader.getWidth(),
					ratescmnHeader.getHeight()));
		} else {
			screenbg.setBackgroundDrawable(MTAUtils.decodeBitmapLow(
					getResources(), R.color.white, screenbg.getWidth(),
					screenbg.getHeight()));
			ratescmnHeader.setBackgroundDrawable(MTAUtils.decodeBitmapLow(
					getResources(), R.drawable.comn_trans_header,ratescmnHeader.getWidth(),
					ratescmnHeader.getHeight()));
		}

	}
		/**
		 * Adapter class extends with BaseAdapter
		 */
		private class CountryRatesList extends BaseAdapter {
			
			CountryRates countryRates;

			/**
			 * Reads the static ratesList on each call, so a replaced or refilled list shows after
			 * notifyDataSetChanged.
			 */
			@Override
			public int getCount() {
				// Returns the length of the ListView
				return ratesList.size();
			}

			@Override
			public Object getItem(int position) {
				// Return the item of the ListView
				return ratesList.get(position);
			}

			@Override
			public long getItemId(int position) {
				// Ids are positions, so they shift when a search filters the list.
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Inflate the row layout if convertView is null
				View v = convertView;

				// A row scrolled off screen comes back as convertView and is reused; only new rows
				// inflate smsrates_row.
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.smsrates_row, null);
				}
				TextView country = (TextView) v.findViewById(R.id.country);
				TextView rate = (TextView) v.findViewById(R.id.rate);

				// Getting country object from ratesList
				countryRates = ratesList.get(position);
				// Set the Country
				country.setText(countryRates.getCountryName());
				// Set the Rate
				if(countryRates.getRate().equalsIgnoreCase("FREE"))
				{
					// A rate equal to "FREE" in any case is shown as it is; any other rate gets a
					// "$ " prefix, so "0.10" shows as "$ 0.10".
					rate.setText(countryRates.getRate());
				}
				else
					rate.setText("$ "+countryRates.getRate());
					
				return v;		
					
			}
		}
	 
}
