/*
 * Shows the account's inbound numbers in a list, marks the one saved as the caller ID preference
 * as Active, and lets a long-press context menu make another number the caller ID. onCreateView
 * reads the number list from the static account map and builds the adapter, whose constructor
 * filters that list into dList or shows a notice instead. The preferences, root view and current
 * row object are shared between the fragment and its inner adapter, so the adapter must be created
 * only after mPref and v are set.
 */
package com.calrador.talkjockey.ui.addcredit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.model.MyDids;
import com.calrador.talkjockey.ui.CreateNewAccount;
import com.calrador.talkjockey.utils.MTAUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class displays my registered phone numbers for the TalkJockey callback 
 * and also the active number of my PIN.
 *  
 */

public class CallMeNumbersFragment extends Fragment {

	/**
	 * Row object last handled, overwritten by getView for each drawn row and by the context-menu
	 * handler for the chosen row.
	 */
	private MyDids objMyDids;
	private List<MyDids> dList;
	private List<String> listOfDids;
	private MyDidsList myDidsAdapter;
	private SharedPreferences mPref;    
    private SharedPreferences.Editor editor;
    private View v;
	private static final String TAG = "CallMeNumbersActivity";
    private ListView listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	            Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
        
        if (container == null) {
            // We have different layouts, and in one of them this
            // fragment's containing frame doesn't exist.  The fragment
            // may still be created from its saved state, but there is
            // no reason to try to create its view hierarchy because it
            // won't be displayed.  Note this is not needed -- we could
            // just run the code below, where we would create and return
            // the view hierarchy; it would just never be used.
            return null;
        }
    
        v =  inflater.inflate(R.layout.callmenums, container, false);
		
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = mPref.edit();
		dList = new ArrayList<MyDids>();
		// The account map holds this entry as an untyped value; if it is absent the cast yields
		// null and the list stays empty.
		listOfDids = (List<String>) CreateNewAccount.myAccountMap.get("InBoundNumbers");
		// Must come after mPref and v are assigned, because the adapter constructor reads the
		// caller ID preference and may reveal a view inside v.
		myDidsAdapter = new MyDidsList(getActivity());
		listView = (ListView) v.findViewById(R.id.listview_dids);
		Button back = (Button) v.findViewById(R.id.didsbackbtn);
		listView.setAdapter(myDidsAdapter);
		
		// Lets a long press on a row open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    getFragmentManager().popBackStack();
			}
		});
		
		return v;
	}
			
	private class MyDidsList extends BaseAdapter {
		private LayoutInflater inflater = null;
		
		public MyDidsList(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The list is filled only when a numeric caller ID is already stored; with none
			// stored, or a non-numeric one, dList stays empty and the no-number notice is shown.
			if(MTAUtils.isNumber(mPref.getString(getString(R.string.pref_mycaller_id_key), null))) {
				getListOfNumbers(); 
			}
			else{
				v.findViewById(R.id.no_did_register).setVisibility(View.VISIBLE);
			}
			
		}

		/**
		 * Clears dList first, so calling this again does not duplicate rows.
		 */
		private void getListOfNumbers() {
			dList.clear();
			if(listOfDids!=null)
			for(int i=0;i<listOfDids.size();i++){
				System.out.println(listOfDids.get(i));
				//Keep only entries that contain a digit
				if(listOfDids.get(i).matches(".*\\d.*")) {
					// Only entries with at least one digit reach here, so "a1" becomes a row and
					// "none" is skipped.
					MyDids did=new MyDids(listOfDids.get(i));
					dList.add(did);					
				}
			}
		}

		@Override
		public int getCount() {
			return dList.size();
		}

		@Override
		public Object getItem(int position) {
			return dList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=convertView;			
	         if(convertView==null)
	            v = inflater.inflate(R.layout.callmenums_row, null);    
	            
			objMyDids=dList.get(position);
			
			if(objMyDids!=null){
				TextView did=(TextView)v.findViewById(R.id.did_num);
				TextView status=(TextView)v.findViewById(R.id.did_status);
				
				// A plus sign is put in front of the formatted digits.
				did.setText("+"+PhoneNumberUtils.formatNumber(objMyDids.getDid()));
				// The comparison ignores case; with no stored caller ID the default empty string
				// matches no row, so every row reads "Set to active".
				if(mPref.getString(getString(R.string.pref_mycaller_id_key), "").equalsIgnoreCase(objMyDids.getDid())){
					status.setText("Active");
					status.setTextColor(getResources().getColor(R.color.green_my_travel));
				}else{
					status.setText("Set to active");
					status.setTextColor(getResources().getColor(R.color.black));
				}
				              
	            }
	        	        
	        return v;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater menuInflater = getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.my_numbers_context_menu, menu);	
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();		
		if (item.getItemId() == R.id.set_active) {
			// info.position is the index of the long-pressed row, which getItemAtPosition maps
			// back to its MyDids entry.
			objMyDids = (MyDids) listView.getItemAtPosition(info.position);
			editor.putString(getString(R.string.pref_mycaller_id_key), objMyDids.getDid()).commit();
			// The list is not rebuilt; this only redraws rows so getView re-reads the preference
			// and moves the Active label.
			myDidsAdapter.notifyDataSetChanged();
		}
		return super.onContextItemSelected(item);
	}
}
