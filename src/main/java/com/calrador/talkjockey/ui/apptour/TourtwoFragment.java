/*
 * Shows the second tour page in a fragment: it inflates the tour2 layout into the host's container
 * and wires its buttons. Continue hands control back to the MainTour host by asking it for the
 * next page, and sign-up opens account creation and closes the host activity. The host must be a
 * MainTour for the continue cast to succeed.
 */
package com.calrador.talkjockey.ui.apptour;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.ui.CreateNewAccount;

public class TourtwoFragment extends Fragment {

	
	public static final String TAG = "TourtwoFragment";
	private ImageButton continueBtn;
	private Button signUp;
	/**
	 * Builds a fresh fragment with no arguments; nothing is passed in from the tour.
	 */
	public static final TourtwoFragment newInstance() {
		return new TourtwoFragment();
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) 
	{
		Log.i(TAG, "onCreateView");
		View v = null;
		
		// Inflate the layout.
		if (container==null) {
			// Currently in a layout without a container, so no
			// reason to create our view.
			return null;
		}       
		// The parent is given only for layout parameters; the fragment manager attaches the view,
		// which is why attachToRoot is false.
		v = inflater.inflate(R.layout.tour2, container, false);
		
		continueBtn = (ImageButton) v.findViewById(R.id.cont_tour2);
		continueBtn.setOnClickListener(new View.OnClickListener() {
			// The host is fetched at click time, so this works after the activity is recreated but
			// fails with ClassCastException outside MainTour.
			public void onClick(View v) {
				((MainTour) getActivity()).nextPage();
			}
		});
		
		
		signUp = (Button) v.findViewById(R.id.tour2_signup);

		final LinearLayout tourTwoView = (LinearLayout)v.findViewById(R.id.tourtwoview);
	    ViewTreeObserver vto = tourTwoView.getViewTreeObserver(); 
	    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
	        public void onGlobalLayout() 
	        {
	        } 
	    });       
		
		/*
		 * sign up button opens account creation and closes the tour.
		 */
		signUp.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity(), CreateNewAccount.class));
				// Finishing after starting the new activity means back from account creation skips
				// the tour.
				getActivity().finish();
			}
			
		});
		return(v);
	}
}
