/*
 * Shows the first tour page as a fragment, inflating the tour1 layout and looking up its image
 * buttons, continue button and sign-up button. Continue asks the MainTour host for the next page,
 * and sign-up starts account creation and finishes the host. A one-shot global layout listener on
 * the root layout waits for the first layout pass, logs the measured size and then calls
 * setBackgroundDrawables, so any work there sees real view dimensions. The host must be a MainTour
 * for the continue cast to succeed.
 */
package com.calrador.talkjockey.ui.apptour;

import android.content.Intent;
import android.os.Build;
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

public class WhatIsMTPFragment extends Fragment {

	public static final String TAG = "WhatIsMTPFragment";
	private ImageButton contTour1;
	private ImageButton globe,phone, landPhone, mtalogo;
	private Button signUp;
	public static final WhatIsMTPFragment newInstance() {
		return new WhatIsMTPFragment();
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

	    // attachToRoot is false because the fragment manager inserts the returned view into the
	    // container.
	    v = inflater.inflate(R.layout.
	    		tour1, container, false);
	    
		
	    signUp = (Button) v.findViewById(R.id.tour1_signup);
	    globe = (ImageButton) v.findViewById(R.id.golbe);
	    phone = (ImageButton) v.findViewById(R.id.tour1_phone);
	    landPhone = (ImageButton) v.findViewById(R.id.tour_landphone);
	    mtalogo = (ImageButton) v.findViewById(R.id.tour_mta_logo);
	    contTour1 = (ImageButton) v.findViewById(R.id.cont_tour1);
	    contTour1.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		((MainTour) getActivity()).nextPage();
	    	}
	    });
	    
	    final LinearLayout mainTour = (LinearLayout)v.findViewById(R.id.mainTour);
	    ViewTreeObserver vto = mainTour.getViewTreeObserver(); 
	    // Width and height are zero until layout has run, so the size-dependent step is deferred
	    // to the first global layout callback.
	    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 

		
	    @SuppressWarnings("deprecation")
		public void onGlobalLayout() 
	    {
	            
	    	// API 16 and later use removeOnGlobalLayoutListener; older releases only offer the
	    	// deprecated removeGlobalOnLayoutListener, hence the suppression above. Removing the
	    	// listener first makes the body run once instead of on every later layout pass.
	    	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	        {
	            mainTour.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	        }
	        else
	        {
	        	mainTour.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
	        }
	            
	        // By this point the layout pass has finished, so the logged width and height are the
	        // measured sizes of the root layout.
	        Log.i(TAG, "screen w:"+mainTour.getWidth()+" screen h:"+mainTour.getHeight());
	        setBackgroundDrawables();
	    } 
	    });       

		signUp.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity(), CreateNewAccount.class));
				// Finishing after startActivity drops the tour from the back stack.
				getActivity().finish();
			}
			
		});
	    return(v);
	}

	private void setBackgroundDrawables() {
	}
}
