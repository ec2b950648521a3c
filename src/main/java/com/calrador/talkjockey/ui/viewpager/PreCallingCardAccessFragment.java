/*
 * Lists calling-card access numbers read from the country_access_numbers string array, splitting
 * each entry on "|" into country, access type and number, and filters them as the user types. The
 * static contactList holds the full parsed set, and mList holds the rows the adapter shows. Each
 * search edit rebuilds mList from contactList through filterSearchText, which collects matches
 * into the temp field. Background bitmaps are decoded only after the first layout pass so they can
 * be sized to the measured views. An info popup opens from one button and closes through onClick.
 */
package com.calrador.talkjockey.ui.viewpager;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.utils.FontUtils;
import com.calrador.talkjockey.utils.MTAUtils;
import com.calrador.talkjockey.utils.TalkJockeyConstants;

import java.util.ArrayList;
import java.util.List;

public class PreCallingCardAccessFragment extends Fragment implements OnClickListener {
	/**
	 * Full unfiltered list, refilled from mList on each onCreateView; being static, it is shared
	 * by all instances of this fragment.
	 */
	private static final List<CountryNamesNumbers> contactList = new ArrayList<CountryNamesNumbers>();
    private ListView listView;
    private ImageButton searchDel,accessnums_popup,close_alert_btn;
    private EditText searchContact;
	/**
	 * Rows currently shown; the adapter reads it directly, so each change must be followed by
	 * notifyDataSetChanged.
	 */
	private List<CountryNamesNumbers> mList = new ArrayList<CountryNamesNumbers>();
	private LinearLayout screenbg;
	private Dialog popup;
	/**
	 * Match buffer: filterSearchText appends to it and returns it, so callers must clear it first.
	 */
	private List<CountryNamesNumbers> temp = new ArrayList<CountryNamesNumbers>();
	private static final String TAG = "CallingCardAccessActivity";
	private MyAccessNumbersList mlistAdapter;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		// Without a container there is nothing to attach to, so no view, list or listeners are set
		// up.
		if (container == null) {
			return null;
		} else {
			final View v = inflater.inflate(R.layout.premyaccessnumbers, container, false);
			screenbg = (LinearLayout)v.findViewById(R.id.precallingview);
			ViewTreeObserver vto = screenbg.getViewTreeObserver();
			final View rootView = v;
			// Widths and heights read as zero until layout, so sizing the backgrounds must wait
			// for this callback.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					/********************* run once, after the view has been measured */
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
						// removeOnGlobalLayoutListener exists only from API 16, and older versions
						// have only removeGlobalOnLayoutListener. Removing the listener first
						// makes the decode run once instead of on every layout pass.
						screenbg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						screenbg.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					Log.i(TAG,"screen w:"+screenbg.getWidth()+" screen h:"+screenbg.getHeight());
					setBackgroundDrawables(rootView);
					
				}
			});
			
			// Each entry holds three "|"-separated fields; the pipe is escaped because split takes
			// a regular expression. An entry with fewer than three fields throws when temp[2] is
			// read.
			String[] accesNos = getResources().getStringArray(R.array.country_access_numbers);
			mList.clear();
			for(int i=0;i<accesNos.length;i++){
				String[] temp = accesNos[i].split("\\|");
				// The fields go in as country, access type, number, matching their order in the
				// string.
				CountryNamesNumbers countryNamesNumbers = new CountryNamesNumbers(temp[0],temp[1],temp[2]);
				mList.add(countryNamesNumbers);
				
			}
			accessnums_popup = (ImageButton)v.findViewById(R.id.accessnums_popup);
			searchContact     = (EditText)v.findViewById(R.id.cca_contact);
			searchDel         = (ImageButton)v.findViewById(R.id.searchccadel);
			accessnums_popup.setOnClickListener(this);
			searchDel.setOnClickListener(this);
			listView = (ListView) v.findViewById(R.id.list_MyAccessNumbers);
			mlistAdapter = new MyAccessNumbersList(this);
			listView.setAdapter(mlistAdapter);
			listView.setFastScrollEnabled(true);
			// contactList gets the full set before any text change can occur, so every search
			// starts from all rows.
			contactList.clear();
			contactList.addAll(mList);
			/*=====================
			 * Listener
			 ======================*/
			searchContact.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable editable) {
					String text = editable.toString();
					Log.e(TAG, " Search text :" + text);
					// temp is cleared before filterSearchText appends to it, and mList is restored
					// to the full set so the filter scans every row, not the previous result.
					temp.clear();
					mList.clear();
					mList.addAll(contactList);
					temp = filterSearchText(text);
					// Empty text shows the full list and hides the clear button; any other text
					// replaces the list with its matches and shows the button.
					if (text.length() == 0) {
						mList.clear();
						mList.addAll(contactList);
						mlistAdapter.notifyDataSetChanged();
						searchDel.setVisibility(View.GONE);
					} else {
						mList.clear();
						mList.addAll(temp);
						mlistAdapter.notifyDataSetChanged();
						searchDel.setVisibility(View.VISIBLE);
					}
				}
			});
			
			return v;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchccadel:
			// Clearing the text fires afterTextChanged with empty text, which restores the full
			// list.
			searchContact.setText("");
			break;
		case R.id.accessnums_popup:
			showAlertCCAPopup();
			break;
		case R.id.close_alert_btn:
			// popup is set by showAlertCCAPopup, the only place where close_alert_btn gets this
			// listener.
			popup.dismiss();
			break;
		}
	}
	/*======================================================
	 * Popup Message
	 =====================================================*/
	private void showAlertCCAPopup(){
		
			// A fresh Dialog is built on every call; close_alert_btn is routed to onClick.
			popup = new Dialog(getActivity());
			popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
			popup.setContentView(R.layout.accessnum_alert);
			popup.setCancelable(true);
			popup.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			TextView ccaHeader = (TextView)popup.findViewById(R.id.cca_header);
			FontUtils.setFontTitle(ccaHeader, getActivity());
			
			TextView ccaTxt1 = (TextView)popup.findViewById(R.id.cca_text1);
			FontUtils.setFontText(ccaTxt1, getActivity());
			
			TextView ccaTxt2 = (TextView)popup.findViewById(R.id.cca_text2);
			FontUtils.setFontText(ccaTxt2, getActivity());
			
			
			// The popup can also be dismissed by tapping outside it or pressing back.
			popup.setCanceledOnTouchOutside(true);
			close_alert_btn = (ImageButton) popup.findViewById(R.id.close_alert_btn);
			close_alert_btn.setOnClickListener(this);
			popup.show();	
	}
	/*================================================
	 * Creating class for handling List operation
	 =================================================*/
	private class CountryNamesNumbers{
		
		String number,country,accessType;
		
		/**
		 * The argument order (country, access type, number) differs from the field declaration
		 * order.
		 */
		public CountryNamesNumbers(String country,String accessType,String number){
			this.country = country;
			this.number = number;
			this.accessType = accessType;
		}

		public String getCoutry() {
			return country;
		}
		public String getNumber(){
			return number;
		}
		public String getAccessType(){
			return accessType;
		}
		
		
		
	}
	
	/*=================================
	 * Handling Search Text on List
	 ==================================*/
	
	private List<CountryNamesNumbers> filterSearchText(String text) {
		// substring(0, length) returns the whole string, so query is simply the lowercased text.
		// For query "ca", a row is kept when its country starts with "ca", its access type
		// contains "ca", or its number contains "ca"; numbers are compared without lowercasing.
		String query = text.toLowerCase().substring(0,text.length());
		for (int i = 0; i < mList.size(); i++) {

			if (mList.get(i).getCoutry().toLowerCase().startsWith(query)
					|| mList.get(i).getAccessType().toLowerCase().contains(query)
					|| mList.get(i).getNumber().contains(query)) {
				String country = mList.get(i).getCoutry();
				String accType = mList.get(i).getAccessType();
				String number = mList.get(i).getNumber();
				// Matches are copied into new objects rather than sharing the mList entries.
				temp.add(new CountryNamesNumbers(country,accType, number));
				System.out.println(country+" "+accType+number);
			}
		}
		return temp;
	}
	
	/*=======================================================
	 * Handling List view
	 =======================================================*/
	private class MyAccessNumbersList extends BaseAdapter{
		/**
		 * Holds the item bound by the most recent getView call.
		 */
		CountryNamesNumbers countryNamesNumbers;
	    MyAccessNumbersList(PreCallingCardAccessFragment cca) {
	    	
	    }
	    
	    public int getCount() {
	      // Count and items come from mList at call time, so the adapter shows whatever the last
	      // search left there.
	      return(mList.size());
	    }
	  
	    public Object getItem(int position) {
	      return(mList.get(position));
	    }
	  
	    public long getItemId(int position) {
	      return(position);
	    }
	    
	    public View getView(int position, View convertView,
                ViewGroup parent) {
  
  LayoutInflater inflater=null;
  View view = convertView;
  // A recycled row is reused when given; otherwise a new row is inflated with no parent.
  if(convertView==null){
  inflater=(LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  view=inflater.inflate(R.layout.myaccess_num_row, null);
    }
  
  TextView countryNumber = (TextView) view.findViewById(R.id.number);
  TextView countryName   = (TextView) view.findViewById(R.id.calling_from);
  countryNamesNumbers = mList.get(position);
  
  countryNumber.setText(countryNamesNumbers.getNumber());
  // The label joins country and access type with a space, so country "X" with type "Local" shows
  // "X Local".
  countryName.setText(countryNamesNumbers.getCoutry()+" "+countryNamesNumbers.getAccessType());
  
  return view;
}
	  }
	/*=============================================================
	 * Setting Background Image
	 =============================================================*/
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setBackgroundDrawables(View v) {
		LinearLayout ratescmnHeader = (LinearLayout)v.findViewById(R.id.calling_comn_header);
		// There are three tiers. Above ICE_CREAM_SANDWICH_MR1, setBackground is used with
		// decodeBitmap. Above TalkJockeyConstants.API_LEVEL_10, setBackgroundDrawable is used with
		// decodeBitmapMedium, and below that with decodeBitmapLow. Each decode is given the view's
		// measured width and height, which is why this runs from the layout listener.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			screenbg.setBackground(MTAUtils.decodeBitmap(getResources(), R.color.white,
					screenbg.getWidth(), screenbg.getHeight()));
			ratescmnHeader.setBackground(MTAUtils.decodeBitmap(getResources(),R.drawable.comn_trans_header,
					ratescmnHeader.getWidth(),ratescmnHeader.getHeight()));
		} else if (Build.VERSION.SDK_INT > TalkJockeyConstants.API_LEVEL_10) {
			screenbg.setBackgroundDrawable(MTAUtils.decodeBitmapMedium(getResources(), R.color.white,
					screenbg.getWidth(), screenbg.getHeight()));
			ratescmnHeader.setBackgroundDrawable(MTAUtils.decodeBitmapMedium(getResources(),R.drawable.comn_trans_header,
					ratescmnHeader.getWidth(),ratescmnHeader.getHeight()));
		} else {
			screenbg.setBackgroundDrawable(MTAUtils.decodeBitmapLow(getResources(), R.color.white,
					screenbg.getWidth(), screenbg.getHeight()));
			ratescmnHeader.setBackgroundDrawable(MTAUtils.decodeBitmapLow(getResources(),R.drawable.comn_trans_header,
					ratescmnHeader.getWidth(),ratescmnHeader.getHeight()));
		}
	}
}
