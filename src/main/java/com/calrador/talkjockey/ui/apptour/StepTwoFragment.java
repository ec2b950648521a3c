/*
 * Shows one page of the app tour inside a fragment: it inflates the step2 layout into the host's
 * container and connects that layout's buttons to the hosting activity. The continue button casts
 * the host to MainTour and asks it for the next page, so the fragment must be attached to that
 * activity type. The sign-up button starts account creation and finishes the host, which ends the
 * tour.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.ui.CreateNewAccount;

public class StepTwoFragment extends Fragment {


	public static final String TAG = "StepTwoFragment";
	private ImageButton continueBtn;
	private Button signUp;
	/**
	 * Returns a new instance with no arguments bundle, since the page takes no input.
	 */
	public static final StepTwoFragment newInstance() {
		return new StepTwoFragment();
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
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself; passing true would attach it twice.
		v = inflater.inflate(R.layout.step2, container, false);

		final ImageView view = (ImageView) v.findViewById(R.id.tour_step2);
		continueBtn = (ImageButton) v.findViewById(R.id.cont_step2);
		// getActivity() is read when the click happens, so the cast to MainTour runs against the
		// current host, and any other host type would throw ClassCastException.
		continueBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MainTour) getActivity()).nextPage();
			}
		});



		signUp = (Button) v.findViewById(R.id.step2_signup);

		final LinearLayout step2view = (LinearLayout)v.findViewById(R.id.step2view);
		ViewTreeObserver vto = step2view.getViewTreeObserver(); 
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
				// Finishing right after startActivity takes the tour off the back stack, so back
				// from account creation does not return to it.
				getActivity().finish();
			}

		});        
		return(v);
	}
}
