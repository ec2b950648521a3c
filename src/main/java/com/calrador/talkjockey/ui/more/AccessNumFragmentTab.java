/*
 * Hosts the account screen inside a tab: it inflates the accesstab layout and replaces the
 * contents of the accesstab container with a new MyAccountFragment. With no parent container it
 * returns null and adds nothing.
 */
package com.calrador.talkjockey.ui.more;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.utils.Log;

public class AccessNumFragmentTab extends Fragment {
	private static final String TAG = "MoreFragment";

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
        if (container== null) {
            // No containing frame, so no view hierarchy is created.
            return null;
        }

		View v = inflater.inflate(R.layout.accesstab,
				container, false);

		// A fresh child is created each time the view is built, replacing whatever that container
		// held.
		Fragment f = new MyAccountFragment();
		FragmentTransaction t = getFragmentManager().beginTransaction();
		t.replace(R.id.accesstab, f);
		t.commit();

		return v;
	}

}
