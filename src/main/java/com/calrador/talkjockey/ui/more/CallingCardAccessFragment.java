/*
 * Shows a searchable list of access numbers parsed from the country_access_numbers string array,
 * each entry holding country, access type and number separated by '|'. mList is what the adapter
 * displays, while contactList keeps the full parsed set; each edit of the search field rebuilds
 * mList from contactList through filterSearchText. A clear button empties the query, an info
 * button opens a dialog, and the back button pops the fragment back stack.
 */
package com.calrador.talkjockey.ui.more;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.utils.FontUtils;

import java.util.ArrayList;
import java.util.List;

public class CallingCardAccessFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "CallingCardAccessActivity";
	private ImageButton close_alert_btn, accessnums_popup, searchDel;
	private ProgressDialog progressDialog;
	private ListView listView;
	/**
	 * Rows shown by the adapter; changed in place on every search so the adapter keeps reading the
	 * same list.
	 */
	private List<CountryNamesNumbers> mList = new ArrayList<CountryNamesNumbers>();
	/**
	 * Collects filter matches; filterSearchText appends to it and returns it.
	 */
	private List<CountryNamesNumbers> temp = new ArrayList<CountryNamesNumbers>();

	/**
	 * Static, so it is shared by all instances; it holds the unfiltered entries and is refilled
	 * from mList on each onCreateView.
	 */
	private static final List<CountryNamesNumbers> contactList = new ArrayList<CountryNamesNumbers>();

	private MyAccessNumbersList mlistAdapter;
	private EditText searchContact;
	private Dialog popup;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
        if (container== null) {
            // No containing frame, so no view hierarchy is created.
            return null;
        }

		View v = inflater.inflate(R.layout.myaccessnumbers,
				container, false);

		String[] accesNos = getResources().getStringArray(
				R.array.country_access_numbers);

		// Cleared first so re-creating the view does not duplicate entries.
		mList.clear();
		for (int i = 0; i < accesNos.length; i++) {
			// split takes a regex, so the pipe is escaped; "A|B|C" gives three fields, and an
			// entry with fewer than three throws ArrayIndexOutOfBoundsException.
			String[] fields = accesNos[i].split("\\|");
			CountryNamesNumbers countryNamesNumbers = new CountryNamesNumbers(
					fields[0], fields[1], fields[2]);
			mList.add(countryNamesNumbers);
		}

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Please wait...");
		accessnums_popup = (ImageButton) v.findViewById(R.id.accessnums_popup);
		searchContact = (EditText) v.findViewById(R.id.cca_contact);

		searchDel = (ImageButton) v.findViewById(R.id.searchccadel);
		
		Button back = (Button) v.findViewById(R.id.cca_back);

		back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Returns to the previous back-stack entry, such as the account screen that added
				// this one.
				getFragmentManager().popBackStack();
			}
			
		});
		accessnums_popup.setOnClickListener(this);
		searchDel.setOnClickListener(this);

		listView = (ListView) v.findViewById(R.id.list_MyAccessNumbers);
		mlistAdapter = new MyAccessNumbersList();

		listView.setAdapter(mlistAdapter);
		listView.setFastScrollEnabled(true);
		// Snapshot of the full list taken before any filtering; the search listener restores mList
		// from it.
		contactList.clear();
		contactList.addAll(mList);
		searchContact.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable e) {
				String text = e.toString();
				Log.e(TAG, " Search text :" + text);
				// temp must be emptied first because filterSearchText appends to it rather than
				// starting a new list.
				temp.clear();
				mList.clear();
				// Restores the full list so each query filters all entries, not the last result;
				// e.g. after "ab" then deleting back to "a", entries dropped by "ab" can return.
				mList.addAll(contactList);
				temp = filterSearchText(text);
				// An empty query shows every entry and hides the clear button; any other text
				// shows only the matches and shows the button.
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Setting empty text fires afterTextChanged, which restores the full list.
		case R.id.searchccadel:
			searchContact.setText("");
			break;
		case R.id.accessnums_popup:
			showAlertCCAPopup();
			break;
		// This id belongs to the dialog's close button, which uses this fragment as its listener,
		// so popup is already set when this case runs.
		case R.id.close_alert_btn:
			popup.dismiss();
			break;
		}
	}

	/**
	 * Builds a new untitled dialog on each tap with a transparent window background; Back, a touch
	 * outside or the close button dismisses it.
	 */
	private void showAlertCCAPopup() {
		popup = new Dialog(getActivity());
		popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popup.setContentView(R.layout.accessnum_alert);
		popup.setCancelable(true);
		popup.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		TextView ccaHeader = (TextView) popup.findViewById(R.id.cca_header);
		FontUtils.setFontTitle(ccaHeader, getActivity());
		TextView ccaTxt1 = (TextView) popup.findViewById(R.id.cca_text1);
		FontUtils.setFontText(ccaTxt1, getActivity());
		TextView ccaTxt2 = (TextView) popup.findViewById(R.id.cca_text2);
		FontUtils.setFontText(ccaTxt2, getActivity());

		popup.setCanceledOnTouchOutside(true);
		close_alert_btn = (ImageButton) popup.findViewById(R.id.close_alert_btn);
		close_alert_btn.setOnClickListener(this);
		popup.show();
	}

	private List<CountryNamesNumbers> filterSearchText(String text) {
		String query = text.toLowerCase().substring(0, text.length());
		// An entry matches when its country starts with the query, its access type contains it
		// (both lower-cased), or its number contains the lower-cased query; e.g. "1" matches any
		// number containing a 1.
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).getCoutry().toLowerCase().startsWith(query)
					|| mList.get(i).getAccessType().toLowerCase()
							.contains(query) || mList.get(i).getNumber().contains(query)) {
				String country = mList.get(i).getCoutry();
				String accType = mList.get(i).getAccessType();
				String number = mList.get(i).getNumber();
				// Matches are copied into new objects and appended to temp, and temp itself is
				// returned.
				temp.add(new CountryNamesNumbers(country, accType, number));
			}
		}
		return temp;
	}

	/**
	 * One parsed entry; the constructor takes country, access type, number in that order.
	 */
	private class CountryNamesNumbers {
		String country, number, accessType;

		public CountryNamesNumbers(String country, String accessType,
				String number) {
			this.country = country;
			this.number = number;
			this.accessType = accessType;
		}

		public String getCoutry() {
			return country;
		}

		public String getNumber() {
			return number;
		}

		public String getAccessType() {
			return accessType;
		}
	}

	/**
	 * Reads mList directly, so notifyDataSetChanged must follow any change to mList.
	 */
	private class MyAccessNumbersList extends BaseAdapter {

		CountryNamesNumbers countryNamesNumbers;

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Reuses a recycled row when given one and inflates a new one otherwise; each row
			// shows the number, then the country followed by the access type.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.myaccess_num_row, null);
			}
			TextView countryNumber = (TextView) v.findViewById(R.id.number);
			TextView countryName = (TextView) v.findViewById(R.id.calling_from);
			countryNamesNumbers = mList.get(position);
			countryNumber.setText(countryNamesNumbers.getNumber());
			countryName.setText(countryNamesNumbers.getCoutry() + " "
					+ countryNamesNumbers.getAccessType());

			return v;
		}
	}
}
