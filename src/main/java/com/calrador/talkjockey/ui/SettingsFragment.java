/*
 * Settings screen that shows the host's phone number, the app version and two checkboxes. Per-user
 * settings live in preferences as a JSON array of four booleans. That array is keyed by the
 * logged-in phone number, itself stored under pref_login_phone_number. onCreateView loads the
 * array into settings and userSettings. The 3G and remember-login boxes write positions 1 and 3
 * through updateSettings. The 3G box also sets the SIP config preferences use_3g_in and
 * use_3g_out. On a 3G connection it additionally broadcasts a request to activate or deactivate
 * account 1.
 */
package com.calrador.talkjockey.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetix.api.SipConfigManager;
import com.normetix.api.SipProfile;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.model.UserSettings;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.utils.Log;
import com.calrador.talkjockey.utils.Networking;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingsFragment extends Fragment implements View.OnClickListener {

	private static final  String TAG = "SettingsFragment";
	
	LinearLayout avatar,
	             set_name;
	
	/**
	 * In-memory copy of the saved array; it stays empty when nothing is saved.
	 * JSONArray.put(index, value) pads the gaps with nulls, so storing true at 3 into an empty
	 * array gives [null,null,null,true].
	 */
	JSONArray settings = new JSONArray();
	
	private UserSettings userSettings;

	private SliderActivity sliderActivity;

	TextView version_number;
	CheckBox enable3G;
	CheckBox remember_login;
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only a SliderActivity host supplies the phone number; with any other host the field
		// stays null and the number is not shown.
		if (activity instanceof SliderActivity) sliderActivity = (SliderActivity) activity;
	}
	
	public void onDetach() {
		super.onDetach();
		sliderActivity = null;
	};
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		
		View v = inflater.inflate(R.layout.settings, container, false);
		
		avatar = (LinearLayout) v.findViewById(R.id.change_avatar_id);
		set_name = (LinearLayout) v.findViewById(R.id.set_name_id);
		TextView phoneNoTV = (TextView) v.findViewById(R.id.phone_no_id);
		enable3G = (CheckBox) v.findViewById(R.id.enable_3g_toggle);
		remember_login = (CheckBox) v.findViewById(R.id.remember_login);

		version_number = (TextView) v.findViewById(R.id.version_textView);

		// Reads the host's phoneNO field while attached; a null host leaves the layout's own text
		// in place.
		if (sliderActivity != null) phoneNoTV.setText(sliderActivity.phoneNO);
		
		avatar.setOnClickListener(this);
		set_name.setOnClickListener(this);

		// This value is both the logged-in number and the preference key under which that user's
		// settings array is stored.
		String activepin = TalkJockeyApplication.mPref.getString(getString(R.string.pref_login_phone_number), null);
		
		if(activepin != null) {
			if(TalkJockeyApplication.mPref.getString(activepin, null) != null) {

				JSONArray ja;
				try {
					ja = new JSONArray(TalkJockeyApplication.mPref.getString(activepin,
							"[true, true, true, true]"));
					
					userSettings = new UserSettings(ja.getBoolean(0),
							ja.getBoolean(1), ja.getBoolean(2), ja.getBoolean(3));

					Log.e(TAG, "call on 3G: " + userSettings.isCallingOn3g());
					Log.e(TAG, "Remember Login : " + userSettings.isRememberLogin());
					
					// The 3G box mirrors the SIP config preference, not element 1 of the stored
					// array.
					enable3G.setChecked(SipConfigManager.getPreferenceBooleanValue(getActivity(),
							"use_3g_in"));
					
					remember_login.setChecked(userSettings.isRememberLogin());
					
					// Copied in order so the indices here match those that updateSettings later
					// writes.
					settings.put(ja.getBoolean(0));
					settings.put(ja.getBoolean(1));
				    settings.put(ja.getBoolean(2));
				    settings.put(ja.getBoolean(3));

				} catch (JSONException e) {
					e.printStackTrace();
					// Unreadable settings give way to the defaults, which the next change saves whole.
					userSettings = new UserSettings(true, true, true, true);
					enable3G.setChecked(SipConfigManager.getPreferenceBooleanValue(getActivity(),
							"use_3g_in"));
					remember_login.setChecked(userSettings.isRememberLogin());
					settings = new JSONArray(Arrays.asList(true, true, true, true));
				}

			}
		}

		// Listeners are attached after the initial setChecked calls, so loading the saved state
		// does not trigger writes.
		enable3G.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if(userSettings != null) {
					userSettings.setCallingOn3g(isChecked);
				}
				
				// Index 1 of the settings array holds the 3G choice.
				updateSettings(1, isChecked);

				Log.e(TAG, "isChecked : " + isChecked);
				Log.e(TAG, "USE_3G_IN  before : " + SipConfigManager.getPreferenceBooleanValue(getActivity(), "use_3g_in"));
				
				// The account is toggled only while Networking reports a 3G connection; on other
				// connection types only the preferences below change.
				if (Networking.getConnectionType(getActivity()).equalsIgnoreCase("3G")) {

				enableOrDisableAccount(isChecked);
				}

				// Incoming and outgoing 3G use are always set to the same value.
				SipConfigManager.setPreferenceBooleanValue(getActivity(), "use_3g_in", isChecked);
				SipConfigManager.setPreferenceBooleanValue(getActivity(), "use_3g_out", isChecked);
				
				Log.e(TAG, "USE_3G_IN  After : " + SipConfigManager.getPreferenceBooleanValue(getActivity(), "use_3g_in"));
			}
		});
		
		
		remember_login.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				
				if(userSettings != null) {
					userSettings.setRememberLogin(isChecked);
				}
				
				// Index 3 of the settings array holds the remember-login choice.
				updateSettings(3, isChecked);
			}
		});
		
		try {
			// Shows this package's versionName; if the lookup fails, the view keeps its layout
			// text.
			version_number.setText(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} 

		return v;
	}

	@Override
	public void onClick(View v) {
	}


	/**
	 * Writes the whole array back as a string, e.g. [true,false,true,true], and does so only when
	 * a non-empty logged-in number exists. JSONException from put arises for a negative position.
	 */
	public void updateSettings(int position,boolean isChecked) {

		try {
			
			final String activepin = TalkJockeyApplication.mPref.getString(getString(R.string.pref_login_phone_number), null);
			
			if (activepin != null && !activepin.isEmpty()) {
				
				settings.put(position, isChecked);
				TalkJockeyApplication.mEditor.putString(activepin, settings.toString());
				TalkJockeyApplication.mEditor.commit();
				
				android.util.Log.i(TAG, "position: "+position+"checked change: " + isChecked);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}


	}
	
	/**
	 * Looks up the account row with id 1 through the account content URI, and sends the activation
	 * broadcast only if that row exists. The cursor is closed in finally on every path.
	 */
	public void enableOrDisableAccount(boolean enable_or_disable) {

		ContentResolver cr = getActivity().getContentResolver();
		
		Cursor c = cr.query(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, 1), new String[] {
				"wizard",
				"active",
				"id",
				"display_name",
		}, null, null, null);
		if (c != null) {
			try {
				if (c.getCount() > 0) {
					c.moveToFirst();
					ContentValues cv = new ContentValues();
					DatabaseUtils.cursorRowToContentValues(c, cv);

					Log.e("SettingsFragment","Activating the account by settings ? "+ enable_or_disable);
					
					// send can throw PendingIntent.CanceledException, which the general catch only
					// logs.
					getLaunchPendingIntent(1, enable_or_disable).send();
				}
			} catch (Exception e) {
				Log.e("SettingsFragment","Something went wrong while retrieving the account",e);
			} finally {
				c.close();
			}
		}
		
	
	}
	
	private PendingIntent getLaunchPendingIntent(long accId, boolean activate) {
		// Broadcast that sets the account's active state
		Intent intent = new Intent("com.normetix.accounts.activate");
		intent.putExtra("id", accId);
		intent.putExtra("active", activate);
		
		// The account id doubles as the request code, and FLAG_UPDATE_CURRENT replaces the extras
		// of a matching existing PendingIntent, so the latest active value is the one delivered.
		return PendingIntent.getBroadcast(getActivity(), (int) accId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
