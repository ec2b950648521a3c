/*
 * Shows call rates per country in a searchable list before login, with a spinning image until
 * rates exist and a header button that opens an alert pop-up. onCreateView fills the static
 * ratesList, and its full copy contactList, from the rates kept in TalkJockeyApplication. The
 * adapter reads ratesList each time the list asks for rows. Search text refills ratesList with the
 * matching entries of contactList, and empty text restores the full copy. The static updateView
 * brings in new rates from outside, swaps the spinner for the list and saves a copy to the
 * application, so a view created later starts with them.
 */
package com.calrador.talkjockey.ui.viewpager;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.model.CountryRates;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.utils.FontUtils;
import com.calrador.talkjockey.utils.MTAUtils;
import com.calrador.talkjockey.utils.TalkJockeyConstants;

import java.util.ArrayList;
import java.util.List;

public class PreloginRatesFragment extends Fragment {

	private static final String TAG = "RatesFragment";
	/**
	 * Static, so every instance and updateView share it; the adapter shows whatever this field
	 * refers to when the list next asks for rows.
	 */
	private static List<CountryRates> ratesList = new ArrayList<CountryRates>();

	/**
	 * Static so that updateView can notify the live list; onDestroyView sets it to null, and
	 * updateView checks for null before using it.
	 */
	public static CountryRatesList mlistAdapter;
	private ImageButton alert;
	private Dialog popup;
	private ImageButton close_alert_btn;
	public static ListView listView;
	private EditText searchRates;
	private ImageButton searchDel;
	/**
	 * Unfiltered copy of the current rates; it is static and cleared and refilled in place, so
	 * updateView can refresh it even when no view exists.
	 */
	private static List<CountryRates> contactList = new ArrayList<CountryRates>();
	/**
	 * Reused list of search matches; filterSearchText returns this same object.
	 */
	private List<CountryRates> temp = new ArrayList<CountryRates>();
	// Animation handling
	private Animation mRotateAnim;
	/**
	 * Static for the same reason as listView: updateView hides this layout once rates arrive.
	 */
	private static LinearLayout animImgLayout;
	private static ImageView animImg;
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
		R.layout.countryrates, container, false); 
		
		final LinearLayout loginratesView = (LinearLayout) v.findViewById(R.id.loginrates_bg);
		/** screen dimension calculation **/ 
		 ViewTreeObserver vto = loginratesView .getViewTreeObserver(); 
		    // Widths and heights are zero until the first layout pass, so backgrounds are decoded
		    // in this callback, which unregisters itself so the decode runs once rather than on
		    // every later layout.
		    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		        @Override 
		        public void onGlobalLayout() { 
		        	// removeOnGlobalLayoutListener exists only from API 16; older releases need
		        	// removeGlobalOnLayoutListener.
		        	if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		            loginratesView .getViewTreeObserver().removeOnGlobalLayoutListener(this); 
		        	else
		                loginratesView .getViewTreeObserver().removeGlobalOnLayoutListener(this);            
		            Log.i(TAG, "screen w:" + loginratesView .getWidth()
		 				+ " screen h:" + loginratesView .getHeight());
		            /** To set UI Background Drawables **/
		                setBackgroundDrawables(v);
		        } 
		 });
		
		
		searchRates = (EditText)v.findViewById(R.id.searchcont_rates);
		searchDel = (ImageButton)v.findViewById(R.id.contratesdel);
		
		alert = (ImageButton) v
				.findViewById(R.id.countryrates_popup);
		animImgLayout = (LinearLayout) v.findViewById(R.id.precall_anim_layout);
		animImg = (ImageView) v.findViewById(R.id.call_anim_image);
		// Load the animation
		mRotateAnim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.rotate_and_scale);
		// The spinner starts at once but is seen only when the list below is empty.
		animImg.startAnimation(mRotateAnim);

		// The rates the app last fetched (RatesFragment keeps them in the application).
		ratesList = new ArrayList<CountryRates>(TalkJockeyApplication.getTempCountryRates());
		Log.i(TAG, "ratesList size: " + ratesList.size());
		
		listView = (ListView) v.findViewById(R.id.countryrates_list);

		mlistAdapter = new CountryRatesList();
		listView.setAdapter(mlistAdapter);
		listView.setFastScrollEnabled(true);
		// With no rates yet, the spinner layout takes the list's place until updateView delivers
		// rates.
		if (ratesList.size() == 0) {
			animImgLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
		// The full copy that each search filters.
		contactList.clear();
		contactList.addAll(ratesList);
		
		alert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlertPopUp();
			}
		});
		
		searchDel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Setting empty text fires onTextChanged, which restores the full list and hides
				// this button.
				searchRates.setText("");
			}
		});
		
		listView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hide the virtual keyboard
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(searchRates.getWindowToken(), 0);
				// Returning false leaves the touch unconsumed, so the list still scrolls and
				// handles taps after the keyboard is hidden.
				return false;
			}
		});
		

		searchRates.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			    String text = searchRates.getText().toString();
			    Log.e(TAG, " Search text :"+ text);
			    // filterSearchText only appends to temp, so the previous matches are dropped here
			    // first.
			    temp.clear();
			    // Any non-empty text filters the full copy, restored into ratesList first.
			    if(text.length()>0)
			    {
			    	ratesList.clear();
			    	ratesList.addAll(contactList);
			    	temp = filterSearchText(text);
		    		ratesList.clear();
		    		// ratesList keeps its identity, so the adapter, which reads the field, sees
		    		// the matches once notified.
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
		animImgLayout = null;
		animImg = null;
	 }
	 
	 // Appends the matching entries to temp and returns it
	 private List<CountryRates> filterSearchText( String text) {
			
			// substring(0, length) keeps the whole string, so searchstr is just the lower-cased
			// text.
			String searchstr = text.toLowerCase().substring(0,(text.length()));
			for (int i = 0; i < ratesList.size(); i++) {
				// A name matches by prefix or anywhere inside it, ignoring case; failing that, the
				// rate text is searched as typed. For example "ind" keeps India and Indonesia by
				// prefix, "dia" keeps India by contains, and "0.0" keeps an entry with rate
				// "0.05". Each match is added as a new CountryRates with the same name and rate.
				if((ratesList.get(i).getCountryName().toLowerCase().startsWith(searchstr)))
				{
					
					String countryName = ratesList.get(i).getCountryName();
					String rate = ratesList.get(i).getRate();
					temp.add(new CountryRates(countryName,rate));
				}
				else if(ratesList.get(i).getCountryName().toLowerCase().contains(searchstr))
				{
					
					String countryName = ratesList.get(i).getCountryName();
					String rate = ratesList.get(i).getRate();
					temp.add(new CountryRates(countryName,rate));
				}
				else if(ratesList.get(i).getRate().contains(searchstr))
				{
					String countryName = ratesList.get(i).getCountryName();
					String rate = ratesList.get(i).getRate();
					temp.add(new CountryRates(countryName,rate));
				}
				
			}
			return temp;
		}
	 
	 private void showAlertPopUp(){
			TalkJockeyApplication app = (TalkJockeyApplication)getActivity().getApplication();
		 	// A new dialog is built on each tap; popup holds the newest one so that its close
		 	// button dismisses it.
		 	popup = new Dialog(getActivity());
			popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
			popup.setContentView(R.layout.rates_alert);
			popup.setCancelable(true);
			popup.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			LinearLayout bg = (LinearLayout)popup.findViewById(R.id.rates_alertdialog);
			app.setDialogBackgroundDrawable(bg);
			
			TextView ratesTxt = (TextView) popup.findViewById(R.id.ratetxt);
			FontUtils.setFontTitle(ratesTxt,getActivity());
			// Besides the close button, back and a tap outside the dialog dismiss it.
			popup.setCanceledOnTouchOutside(true);
			close_alert_btn = (ImageButton) popup.findViewById(R.id.close_alert_btn);
			close_alert_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popup.dismiss();
				}
			});
			popup.show();
	}
	 

	 /**
		 * Update CountryRates list
		 * 
		 * @param list
		 */
		public static void updateView(List<CountryRates> list) {
			// While the spinner is on screen, arriving rates swap it for the list.
			if (animImgLayout != null && animImgLayout.isShown()
					&& animImg != null) {
				animImgLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}
			if (mlistAdapter != null && listView != null && ratesList != null) {
				// The field now refers to the caller's list object, not a copy; later searches
				// clear and refill that object.
				ratesList = list;
				mlistAdapter.notifyDataSetChanged();
				Log.i(TAG, "notify data set changed..");
			}
			// Refilled even when no view exists, so the full copy used by the search matches the
			// new rates.
			if (contactList != null) {
			contactList.clear();
			contactList.addAll(list);
			}
			// Kept where onCreateView reads the rates, so a view created after the update shows them.
			TalkJockeyApplication.saveTempCountryRates(new ArrayList<CountryRates>(list));
		}
	 
	/**
	 * Must run after layout: each background is decoded to the view's measured width and height,
	 * which are zero before that.
	 */
	private void setBackgroundDrawables(View v) {
		LinearLayout screenbg = (LinearLayout) v.findViewById(R.id.loginrates_bg);
		RelativeLayout ratescmnHeader = (RelativeLayout) v.findViewById(R.id.login_rates_cmn_header);
		// Three decode tiers by API level: above 15 uses setBackground, which exists from API 16;
		// above the API_LEVEL_10 constant uses the medium decoder; all older releases use the low
		// one.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			screenbg.setBackground(MTAUtils.decodeBitmap(getResources(),
					R.color.white, screenbg.getWidth(), screenbg.getHeight()));
			ratescmnHeader.setBackground(MTAUtils.decodeBitmap(
					getResources(), R.drawable.comn_trans_header, ratescmnHeader.getWidth(),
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
			

			/**
			 * Holds the row that getView bound last; it is replaced on every call.
			 */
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
				// Ids are positions, so the same country gets a different id once a search filters
				// the list.
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Inflate the row layout if convertView is null
				View v = convertView;

				// A row scrolled off screen comes back as convertView and is reused; only new rows
				// inflate the layout.
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.rates_row, null);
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
					// "$ " prefix, so "0.05" shows as "$ 0.05".
					rate.setText(countryRates.getRate());
				}
				else
					rate.setText("$ "+countryRates.getRate());
			
				return v;	
					
			}
		}
	 
}
