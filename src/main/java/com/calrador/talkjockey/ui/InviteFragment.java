/*
 * A fragment with a single invite button that opens TellMyFriendsActivity when tapped.
 */
package com.calrador.talkjockey.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.ui.referfriend.TellMyFriendsActivity;

public class InviteFragment extends Fragment implements View.OnClickListener{
	Button invite;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.invite, container, false);

		invite = (Button) v.findViewById(R.id.invite_id);
		invite.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.invite_id:
			// If starting the activity throws, the error is printed and control still leaves the
			// switch, since this is its only case.
			try {
				Intent intent = new Intent(getActivity(),TellMyFriendsActivity.class);
				startActivity(intent);
				break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
