/*
 * Shows the fourth tour step from the step4 layout, with a continue button that moves the MainTour
 * pager on by one page and a sign-up button that leaves the tour for CreateNewAccount.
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

/**
 * Fourth step page of the app tour with a sign-up button.
 */
public class StepFourFragment extends Fragment {
	// Constants
	public static final String TAG = "StepFourFragment";

	/**
	 * Create a new instance of StepFourFragment.
	 */
	public static final StepFourFragment newInstance() {
		return new StepFourFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");

		// Without a parent container there is nowhere to attach a view, so no view is built and no
		// listeners are registered.
		if (container == null) {
			
			return null;
		}
		View v = inflater.inflate(R.layout.step4, container, false);

		ImageView view = (ImageView) v.findViewById(R.id.tour_step4);
		continueBtn = (ImageButton)v.findViewById(R.id.cont_step4);
		// getActivity() is cast to MainTour, so this page only works while that activity hosts it;
		// the tap advances the pager one page.
		continueBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MainTour) getActivity()).nextPage();
			}
		});
		signUp = (Button)v.findViewById(R.id.step4_signup);
		
		final LinearLayout step4view = (LinearLayout) v.findViewById(R.id.step4view);
		ViewTreeObserver vto = step4view.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			public void onGlobalLayout() {
			}
		}); // end OnGlobalLayoutListener[vto]
		
		signUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing the host activity after starting CreateNewAccount removes the whole
				// tour from the back stack, not just this page.
				getActivity().startActivity(new Intent (getActivity(), CreateNewAccount.class));
				getActivity().finish();
				
			}
		});
		
		return v;
	}

	private ImageButton continueBtn;

	private Button signUp;

	

}
