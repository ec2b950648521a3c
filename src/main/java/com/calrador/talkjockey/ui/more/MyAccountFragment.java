/*
 * Shows the user's account details: the active PIN and the caller ID read from the default shared
 * preferences, with the caller ID formatted as a phone number or shown as "Not Active" when none
 * is stored. The access-numbers button swaps in CallingCardAccessFragment on the back stack, the
 * back button pops the stack, and an info button opens a dialog that its close button dismisses.
 */
package com.calrador.talkjockey.ui.more;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.utils.FontUtils;

public class MyAccountFragment extends Fragment implements View.OnClickListener {
	private TextView  active_pin ;
	private TextView active_did;
	private static final String TAG = "MyAccountFragment";
	private Button access_nums, back;
	private ImageButton myacc_popup, close_alert_btn;
	private Dialog popup;
	/**
	 * Obtained in onCreate, which runs before onCreateView reads the PIN and caller ID from it.
	 */
	private SharedPreferences mPref;
	private PhoneNumberFormattingTextWatcher digitFormater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v;
		if (container == null) {
			// No containing frame, so no view hierarchy is created.
			return null;
		}

		v = inflater.inflate(R.layout.myaccountorphonecard, container,
				false);
		access_nums = (Button) v.findViewById(R.id.access_nums);
		myacc_popup = (ImageButton) v.findViewById(R.id.myacc_popup);
		back = (Button) v.findViewById(R.id.backbtn);
		
		active_pin = (TextView) v.findViewById(R.id.my_activi_pin);
		active_did = (TextView) v.findViewById(R.id.app_telephone);
		// A missing PIN shows as an empty field.
		String pin = mPref.getString(getString(R.string.pref_active_pin_key), "");
		active_pin.setText(pin);
		
		// The formatting watcher reformats the caller ID text whenever it changes; a new watcher
		// is attached to the new view each time the view is created.
		digitFormater  = new PhoneNumberFormattingTextWatcher();
		active_did.addTextChangedListener(digitFormater);
		// The null default separates a missing key, shown as "Not Active", from a stored value; a
		// stored empty string still takes the formatting branch.
		String callId = mPref.getString(getString(R.string.pref_mycaller_id_key), null);
		if(callId !=null){
			callId = PhoneNumberUtils.formatNumber(callId);
			active_did.setText(callId);
		}else{
			active_did.setText("Not Active");
		}
		back.setOnClickListener(this);
		access_nums.setOnClickListener(this);
		myacc_popup.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.access_nums:
			// Shown in the same container as this screen; its back button pops back here.
			getFragmentManager().beginTransaction().replace(getId(), new CallingCardAccessFragment())
					.addToBackStack("MR").commit();
			break;
		case R.id.backbtn:
			// Pops the most recent back-stack entry, returning to whatever screen it replaced.
			getFragmentManager().popBackStack();
			break;
		case R.id.myacc_popup:
			showAlertActivePinAlert();
			break;
		// The dialog's close button uses this fragment as its listener, so popup is already set
		// when this case runs.
		case R.id.close_alert_btn:
			popup.dismiss();
			break;
		}
	}

	/**
	 * Builds a new untitled dialog on each tap with a transparent window background; the second
	 * text gets the title font and the others the body font, and Back, a touch outside or the
	 * close button dismisses it.
	 */
	private void showAlertActivePinAlert() {
		popup = new Dialog(getActivity());
		popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popup.setContentView(R.layout.activepin_alert);
		popup.setCancelable(true);
		popup.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		TextView actPinHeader = (TextView) popup
				.findViewById(R.id.actpin_header);
		FontUtils.setFontTitle(actPinHeader, getActivity());
		TextView actPinTxt1 = (TextView) popup.findViewById(R.id.actpin_text1);
		FontUtils.setFontText(actPinTxt1, getActivity());
		TextView actPinTxt2 = (TextView) popup.findViewById(R.id.actpin_text2);
		FontUtils.setFontTitle(actPinTxt2, getActivity());
		TextView actPinTxt3 = (TextView) popup.findViewById(R.id.actpin_text3);
		FontUtils.setFontText(actPinTxt3, getActivity());

		popup.setCanceledOnTouchOutside(true);
		close_alert_btn = (ImageButton) popup.findViewById(R.id.close_alert_btn);
		close_alert_btn.setOnClickListener(this);
		popup.show();

	}
}
