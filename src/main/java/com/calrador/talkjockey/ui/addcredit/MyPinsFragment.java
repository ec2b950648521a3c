/*
 * Lists the account's PINs with each PIN's balance and active status, and lets a long-press
 * context menu make one PIN active. onCreateView first works out the connection type, then builds
 * the adapter, whose constructor copies the PIN strings into mList and, when connected, starts a
 * background task that fetches every balance and redraws the list. Activating a PIN writes it, its
 * balance and a flag array to the default preferences and hands the balance to SipHome, fetching
 * it on a separate thread when not yet known. mPref, editor, mList and currentConnection are
 * shared by the fragment, its adapter and both background paths.
 */
package com.calrador.talkjockey.ui.addcredit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.util.Linkify;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.model.MyPins;
import com.calrador.talkjockey.ui.CreateNewAccount;
import com.calrador.talkjockey.ui.SipHome;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

/**
 * 
 * This class shows my registered pins and allows the user to
 * make a specific pin the active one.
 * 
 */

public class MyPinsFragment extends Fragment {
	
	private SharedPreferences mPref;
	private SharedPreferences.Editor editor;
	private static final String TAG = "MyPinsActivity";
	/**
	 * Becomes "WiFi" or "3G", or stays empty when neither network is up; later checks ignore case,
	 * so balances are fetched only in the first two cases.
	 */
	private String currentConnection = "";
	private List<MyPins> mList;
	private List<String> listOfPins;
	private MyPinsList myPinsAdapter;
	/**
	 * Row object last handled, overwritten by getView for each drawn row and by
	 * setSelectedPinAsActive for the chosen one.
	 */
	private MyPins myPINsClass;
	private View v;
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
    
        v =  inflater.inflate(R.layout.mypins, container, false);
        
        // Wi-Fi is checked first, so with both Wi-Fi and mobile up the connection counts as
        // "WiFi".
        ConnectivityManager conMan = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either network info is null on a device without that network type.
        if(conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()){
        		currentConnection = "WiFi";
        }else if(conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()){
        		currentConnection = "3G";
        }else{
        		// The dialog does not block, so currentConnection stays empty for this view and no
        		// balances are requested even if the user then turns Wi-Fi on.
        		enableWifiSettings();
        }
        
        mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = mPref.edit();
		mList = new ArrayList<MyPins>();
		// A missing "Pins" entry gives null, which leaves the list empty.
		listOfPins = (List<String>) CreateNewAccount.myAccountMap.get("Pins");
		// Must follow the connection check and the mPref assignment, since the adapter constructor
		// reads currentConnection to decide whether to start fetching balances.
		myPinsAdapter = new MyPinsList(getActivity());
		listView = (ListView) v.findViewById(R.id.listview_pins);
		listView.setAdapter(myPinsAdapter);
		Button back = (Button) v.findViewById(R.id.pinsbackbtn);
		
		// Lets a long press on a row open the menu inflated in onCreateContextMenu.
		registerForContextMenu(listView);
		
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    getFragmentManager().popBackStack();
			}
		});
		
		return v;
	}

	private void setSelectedPinAsActive(int position) {
		myPINsClass = (MyPins) listView.getItemAtPosition(position);
		Log.i(TAG,  " myPINsClass.getPin(): " + myPINsClass.getPin() + "==" + mPref.getString(getString(R.string.pref_active_pin_key), "Not Active"));
		// Choosing the PIN that is already active only shows a toast and writes nothing.
		if(myPINsClass.getPin().equals(mPref.getString(getString(R.string.pref_active_pin_key), ""))){
			Toast.makeText(getActivity(), getString(R.string.already_active_pin), Toast.LENGTH_LONG).show();
			Log.i(TAG, "--- Toast msg: This Pin is alredy in use");
		}else{
			editor.putString(getString(R.string.pref_active_pin_key), myPINsClass.getPin());
			// Only with a known connection is the balance passed on: a balance already on the row
			// goes straight to SipHome, otherwise balanceRequest fetches and stores it later.
			// Without a connection the stored balance becomes an empty string.
			if(currentConnection.equalsIgnoreCase("WIFI") || currentConnection.equalsIgnoreCase("3G")){
				if(myPINsClass.getBalance() != null){
					SipHome.setCurBalance(myPINsClass.getBalance());
				}else{
					balanceRequest(myPINsClass.getPin());
				}
				editor.putString(getString(R.string.pref_active_pin_balance), myPINsClass.getBalance());
			}else{
				editor.putString(getString(R.string.pref_active_pin_balance),"");
			}
			// The four booleans serialize as "[true,false,false,true]" and are saved under a key
			// equal to the PIN string itself, so each activated PIN keeps its own entry.
			JSONArray flags = new JSONArray();
	    	flags.put(true);
	    	flags.put(false);
	    	flags.put(false);
	    	flags.put(true);
			editor.putString(myPINsClass.getPin(), flags.toString());
			// The edits made above are written together here in one commit.
			editor.commit();
		}
	}
   
	public void updateMycallerId(String myCallerId){		
	}
	
	public void balanceRequest(final String pin){
		// The key is resolved on the calling thread; the worker thread below only reads this final
		// local.
		final String balanceKey = getString(R.string.pref_active_pin_balance);
		// Runs the request on a plain thread so the network call stays off the UI thread; the
		// result reaches the app only through SipHome and the stored preference.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpGet request = new HttpGet("https://api.prepaid-calls.example/api/customer/balance?pin="+pin);
					HttpResponse response;
					response = httpclient.execute(request);
					int responceCode = response.getStatusLine().getStatusCode();
					// Any other status code changes nothing, and any exception is only logged.
					if (responceCode == 200) {
						String responseString = EntityUtils.toString(response.getEntity());
						SipHome.setCurBalance(responseString);
						editor.putString(balanceKey, responseString).commit();
						Log.i("Balance Responce"+pin, responceCode+responseString);
					}
				} catch (Exception e) {
					Log.e(TAG, "Error while getting balance:"+e);
				}
			}
		
		}).start();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater menuInflater = getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.my_pins_context_menu, menu);	
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();		
		switch (item.getItemId()) {
			case R.id.activate:				
				// info.position is the index of the long-pressed row.
				setSelectedPinAsActive(info.position);
				//Return to the previous screen
				getFragmentManager().popBackStack();
				break;
			default:
				break;
		}
		
		return super.onContextItemSelected(item);
	}

	public void getAllPinsBalance() {
		try {
			GetAllPinsBalanceAsyncTask getBalanceTask = new GetAllPinsBalanceAsyncTask(); 
			getBalanceTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public class GetAllPinsBalanceAsyncTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// Requests run one after another, one per PIN; a failure for one PIN is logged and the
			// loop moves on to the next.
			for (MyPins pin : mList) {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpGet request = new HttpGet("https://api.prepaid-calls.example/api/customer/balance?pin=" + pin.getPin());
					HttpResponse response = httpclient.execute(request);
					int responceCode = response.getStatusLine().getStatusCode();
					
					Log.i(TAG, "   GetAllPinsBalanceAsyncTask > getbalance response code:" + responceCode);
					// Only a 200 response sets the balance; otherwise it stays null and that row
					// keeps showing its progress bar.
					if (responceCode == 200) {
						String responseString = EntityUtils.toString(response.getEntity());
						String balance = responseString;
						
						Log.i(TAG, "   GetAllPinsBalanceAsyncTask > PIN: " + pin.getPin() + "  Balance :" + responseString);

						pin.setBalance(balance);
					}
				} catch (Exception e) {
					Log.e(TAG, "Error while getting balance:" + e);
					e.printStackTrace();
				}
			}
			
			// Reports success whatever the individual requests returned.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean done) {
			// Runs on the UI thread after every request has finished, so getView redraws all rows
			// with the balances set above.
			myPinsAdapter.notifyDataSetChanged();
		}
	}
	
	//Asks the user whether to open the WiFi settings
	public void enableWifiSettings() {
        // The text goes into a custom title TextView rather than a dialog message so its
        // auto-linked parts become clickable.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());		
		TextView lDialogTextView = new TextView(getActivity());		
 		// Web, email, phone and map text in the message becomes clickable.
 		lDialogTextView.setAutoLinkMask(Linkify.ALL);
 		lDialogTextView.setPadding(10, 10, 10, 10);
 		lDialogTextView.setText(getString(R.string.wifi_text));		
 		
        // Not cancelable, so back and outside touches do nothing; only the two buttons close it,
        // and "yes" opens the system Wi-Fi settings.
        builder.setCustomTitle(lDialogTextView)
               .setCancelable(false)
               .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                	   startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                   }
               })
               .setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                   }
               });
        
        builder.create().show();           
    }
	
	private class MyPinsList extends BaseAdapter {
		private LayoutInflater inflater = null;
		
		public MyPinsList(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Fills mList before the balance task starts, since that task iterates mList.
			getListOfMyPINs(); 
			
			//Fetch the balance of every PIN when a connection is available
			Log.e(TAG,"currentConnection: "+currentConnection);
			if(currentConnection.equalsIgnoreCase("WiFi") || currentConnection.equalsIgnoreCase("3G")){
				getAllPinsBalance();
			}else{
				mPref.getString(getString(R.string.pref_active_pin_balance), "");
			}
		}

		private void getListOfMyPINs() {
			// Clearing first keeps a rebuild free of duplicate rows; every PIN string is kept,
			// with no digit filtering.
			mList.clear();
			if(listOfPins != null)
				for(int i = 0; i < listOfPins.size(); i++){
					//Creating a MyPins Class Object
					MyPins myPin = new MyPins(listOfPins.get(i));
					mList.add(myPin);			
				}
		}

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
			TextView pin,status,bal;
			
			// A recycled row is reused when supplied; a new row is inflated only otherwise.
			if(convertView == null)
				v = inflater.inflate(R.layout.mypins_row, null); 
	            
			myPINsClass = mList.get(position);
			
			if(myPINsClass != null) {
				pin=(TextView)v.findViewById(R.id.tv_myPins_Row_list);
				status=(TextView)v.findViewById(R.id.status_isactive);
				bal=(TextView)v.findViewById(R.id.balance_corresponding_pin);
				ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.pins_progressbar);
	            
				pin.setText(myPINsClass.getPin());
				
				// A row is Active when its PIN matches the stored active PIN ignoring case; with
				// nothing stored the default empty string matches no row.
				if(mPref.getString(getString(R.string.pref_active_pin_key), "").equalsIgnoreCase(myPINsClass.getPin())){
					String isAct = mPref.getString(getString(R.string.pref_active_pin_key), "");
					
					Log.i(TAG, " status: Active" + isAct);
					status.setVisibility(View.VISIBLE);
					status.setText("Active");
					status.setTextColor(getResources().getColor(R.color.green_my_travel));
				} else {
					Log.i(TAG, " status: InActive");
					status.setText("Set to active");
					status.setTextColor(getResources().getColor(R.color.black));
				}
				
				//Show the balance once loaded, otherwise a progress bar
				if(myPINsClass.getBalance() != null){
					progressBar.setVisibility(View.GONE);
					bal.setVisibility(View.VISIBLE);
					bal.setText(myPINsClass.getBalance());
					Log.i(TAG, "Progress is Invisible");
				}else{
					progressBar.setVisibility(View.VISIBLE);
					bal.setVisibility(View.GONE);
					Log.i(TAG, "Progress is visible");
				}
			}
	        return v;
		}
	}
}
