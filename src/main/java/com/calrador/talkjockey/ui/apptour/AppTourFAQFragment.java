/*
 * Shows the last app tour page: nine FAQ entries, each with a label row, a button and an arrow
 * that open or close one answer panel, plus a sign-up button. onCreateView inflates the layout,
 * stores every view in a field and routes all clicks to onClick, which passes the view to
 * hideOthers, so the fields are only usable after onCreateView has run. hideOthers records the
 * tapped panel's visibility, calls managePanelHiding to close every panel and reset every arrow,
 * then reopens that panel only if it was closed, so after any FAQ tap at most one answer is
 * showing.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.ui.CreateNewAccount;
import com.calrador.talkjockey.utils.MTAUtils;
import com.calrador.talkjockey.utils.TalkJockeyConstants;

/**
 * App tour page with expandable FAQ panels and a sign-up button.
 */
public class AppTourFAQFragment extends Fragment implements View.OnClickListener {
	// Constants
	public static final String TAG = "AppTourFAQFragment";

	/**
	 * Create a new instance of AppTourFAQFragment.
	 */
	public static final AppTourFAQFragment newInstance() {
		return new AppTourFAQFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");

		// With no parent container there is nowhere to put a view, so null is returned and none of
		// the view fields or listeners are set up; hideOthers and managePanelHiding depend on
		// those fields and must not run in that case.
		if (container == null) {
			
			return null;
		}
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself; attaching here as well would add it twice.
		View v = inflater.inflate(R.layout.faqs, container, false);

		// signUp must be stored before the layout listener below runs, because the listener reads
		// its size and sets its background.
		signUp = (Button) v.findViewById(R.id.faq_signup);
		
		final LinearLayout faqView = (LinearLayout) v.findViewById(R.id.faqview);
		// Views have zero width and height until the first layout pass, so the sign-up background
		// cannot be sized here; the listener waits until layout has measured the button.
		ViewTreeObserver vto = faqView.getViewTreeObserver(); 
		// Scale the sign-up background once the button has its final size
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			// Runs after the first layout pass and unregisters itself at once, so the background
			// bitmap is decoded and set only once instead of on every later layout.
			public void onGlobalLayout() {
				// Above API 15 (ICE_CREAM_SANDWICH_MR1) the removeOnGlobalLayoutListener and
				// setBackground calls are used; older platforms lack them and take the else branch
				// with removeGlobalOnLayoutListener and setBackgroundDrawable.
				if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
					 faqView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					 signUp.setBackground(MTAUtils.decodeBitmap(getResources(), R.drawable.header_btn, signUp.getWidth(), signUp.getHeight()));
				}else{
					faqView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					// On the older platforms the decode routine is picked by comparing the SDK
					// level with the TalkJockeyConstants thresholds: above API_LEVEL_13
					// decodeBitmap, else above API_LEVEL_10 decodeBitmapMedium, else
					// decodeBitmapLow; each receives the button's measured width and height.
					if(Build.VERSION.SDK_INT>TalkJockeyConstants.API_LEVEL_13){
						signUp.setBackgroundDrawable(MTAUtils.decodeBitmap(getResources(), R.drawable.header_btn, signUp.getWidth(), signUp.getHeight()));
					}else if(Build.VERSION.SDK_INT>TalkJockeyConstants.API_LEVEL_10){
						signUp.setBackgroundDrawable(MTAUtils.decodeBitmapMedium(getResources(), R.drawable.header_btn, signUp.getWidth(), signUp.getHeight()));
					}else{
						signUp.setBackgroundDrawable(MTAUtils.decodeBitmapLow(getResources(), R.drawable.header_btn, signUp.getWidth(), signUp.getHeight()));
					}
						
				}
			    Log.i(TAG, "screen w:"+faqView.getWidth() + " screen h:"+faqView.getHeight());
		
			}
		}); // end OnGlobalLayoutListener[vto]
		
		// Views are matched by number: panelN is the answer area, textN and btnN both toggle it,
		// and arrowN shows whether it is open; hideOthers and managePanelHiding rely on that
		// pairing.
		panel1 = (LinearLayout)v.findViewById(R.id.panel1);
		panel2 = (LinearLayout)v.findViewById(R.id.panel2);
		panel3 = (LinearLayout)v.findViewById(R.id.panel3);
		panel4 = (LinearLayout)v.findViewById(R.id.panel4);
		panel5 = (LinearLayout)v.findViewById(R.id.panel5);
		panel6 = (LinearLayout)v.findViewById(R.id.panel6);
		panel7 = (LinearLayout)v.findViewById(R.id.panel7);
		panel8 = (LinearLayout)v.findViewById(R.id.panel8);
		panel9 = (LinearLayout)v.findViewById(R.id.panel9);
		text1 = (LinearLayout)v.findViewById(R.id.text1);
		text2 = (LinearLayout)v.findViewById(R.id.text2);
		text3 = (LinearLayout)v.findViewById(R.id.text3);
		text4 = (LinearLayout)v.findViewById(R.id.text4);
		text5 = (LinearLayout)v.findViewById(R.id.text5);
		text6 = (LinearLayout)v.findViewById(R.id.text6);
		text7 = (LinearLayout)v.findViewById(R.id.text7);
		text8 = (LinearLayout)v.findViewById(R.id.text8);
		text9 = (LinearLayout)v.findViewById(R.id.text9);
		btn1 = (Button)v.findViewById(R.id.btn1);
		btn2 = (Button)v.findViewById(R.id.btn2);
		btn3 = (Button)v.findViewById(R.id.btn3);
		btn4 = (Button)v.findViewById(R.id.btn4);
		btn5 = (Button)v.findViewById(R.id.btn5);
		btn6 = (Button)v.findViewById(R.id.btn6);
		btn7 = (Button)v.findViewById(R.id.btn7);
		btn8 = (Button)v.findViewById(R.id.btn8);
		btn9 = (Button)v.findViewById(R.id.btn9);
		arrow1 = (ImageView)v.findViewById(R.id.v1);
		arrow2 = (ImageView)v.findViewById(R.id.v2);
		arrow3 = (ImageView)v.findViewById(R.id.v3);
		arrow4 = (ImageView)v.findViewById(R.id.v4);
		arrow5 = (ImageView)v.findViewById(R.id.v5);
		arrow6 = (ImageView)v.findViewById(R.id.v6);
		arrow7 = (ImageView)v.findViewById(R.id.v7);
		arrow8 = (ImageView)v.findViewById(R.id.v8);
		arrow9 = (ImageView)v.findViewById(R.id.v9);
		
		
		// The label row and the button of each entry share this fragment as listener, so tapping
		// either one toggles the same panel.
		text1.setOnClickListener(this);
		text2.setOnClickListener(this);
		text3.setOnClickListener(this);
		text4.setOnClickListener(this);
		text5.setOnClickListener(this);
		text6.setOnClickListener(this);
		text7.setOnClickListener(this);
		text8.setOnClickListener(this);
		text9.setOnClickListener(this);
		btn1.setOnClickListener(this);
		btn2.setOnClickListener(this);
		btn3.setOnClickListener(this);
		btn4.setOnClickListener(this);
		btn5.setOnClickListener(this);
		btn6.setOnClickListener(this);
		btn7.setOnClickListener(this);
		btn8.setOnClickListener(this);
		btn9.setOnClickListener(this);
		// The sign-up button goes through the same onClick and is handled by the faq_signup case
		// in hideOthers.
		signUp.setOnClickListener(this);
		return v;
	}

	// Views
	private Button signUp;

	// Panel
	private LinearLayout panel1;
	private LinearLayout panel2;
	private LinearLayout panel3;
	private LinearLayout panel4;
	private LinearLayout panel5;
	private LinearLayout panel6;
	private LinearLayout panel7;
	private LinearLayout panel8;
	private LinearLayout panel9;
	// Text
	private LinearLayout text1;
	private LinearLayout text2;
	private LinearLayout text3;
	private LinearLayout text4;
	private LinearLayout text5;
	private LinearLayout text6;
	private LinearLayout text7;
	private LinearLayout text8;
	private LinearLayout text9;
	// Button
	private Button btn1;
	private Button btn2;
	private Button btn3;
	private Button btn4;
	private Button btn5;
	private Button btn6;
	private Button btn7;
	private Button btn8;
	private Button btn9;
	// Image
	private ImageView arrow1;
	private ImageView arrow2;
	private ImageView arrow3;
	private ImageView arrow4;
	private ImageView arrow5;
	private ImageView arrow6;
	private ImageView arrow7;
	private ImageView arrow8;
	private ImageView arrow9;

	@Override
	public void onClick(View v) {

		// Every registered view ends up here; hideOthers decides what to do from the view's id.
		this.hideOthers(v);

	}

	/** Hides all panels, then toggles the panel belonging to the tapped label. */

	private void hideOthers(final View v) {

		Log.i("", v.getId() + "");

		// Each textN and btnN pair of cases repeats one pattern for panel N; adding an entry needs
		// two more cases plus its fields, lookups, listener registrations and lines in
		// managePanelHiding.
		switch (v.getId()) {
		case R.id.text1: {
			// The visibility is read before managePanelHiding because that call sets every panel
			// to GONE; read afterwards it would always be GONE and a tap could never close an open
			// panel. Example: panel1 open, tap text1: visible is VISIBLE, all panels close, panel1
			// stays GONE and arrow1 gets right_arrow. Panel3 open, tap text1: visible is GONE,
			// panel3 closes with the rest, panel1 opens and arrow1 gets right_arrow_down.
			int visible = panel1.getVisibility();
			managePanelHiding();
			panel1.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
			// managePanelHiding has already reset all arrows to right_arrow, so only an opening
			// panel needs right_arrow_down; the else branch sets the same value again.
			if (visible != View.VISIBLE)
				arrow1.setBackgroundResource(R.drawable.right_arrow_down);
			else
				arrow1.setBackgroundResource(R.drawable.right_arrow);
			break;
		}
		case R.id.btn1: {
			int visible = panel1.getVisibility();
			managePanelHiding();
			panel1.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
			if (visible != View.VISIBLE)
				arrow1.setBackgroundResource(R.drawable.right_arrow_down);
			else
				arrow1.setBackgroundResource(R.drawable.right_arrow);
			break;
		}
		case R.id.text2: {
			int visible = panel2.getVisibility();
			managePanelHiding();
			panel2.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
			if (visible != View.VISIBLE)
				arrow2.setBackgroundResource(R.drawable.right_arrow_down);
			else
				arrow2.setBackgroundResource(R.drawable.right_arrow);
			break;
		}
		case R.id.btn2: {
			int visible = panel2.getVisibility();
			managePanelHiding();
			panel2.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
			if (visible != View.VISIBLE)
				arrow2.setBackgroundResource(R.drawable.right_arrow_down);
			else
				arrow2.setBackgroundResource(R.drawable.right_arrow);
			break;
		}
		case R.id.text3: {
			int visible = panel3.getVisibility();
			managePanelHiding();
			panel3.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
			if (visible != View.VISIBLE)
				arrow3.setBackgroundResource(R.drawable.right_arrow_down);
			else
				arrow3.setBackgroundResource(R.drawable.right_arrow);
			break;
		}
		case R.id.btn3: {
			int visible = panel3.getVisibility();
			managePanelHiding();
			panel3.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
			if (visible != View.VISIBLE)
				arrow3.setBackgroundResource(R.drawable.right_arrow_down);
			else
				arrow3.setBackgroundResource(R.drawable.right_arrow);
			break;
		}
		case R.id.text4: {
			int visible = panel4.getVisibility();
			managePanelHiding();
			panel4.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
			if (visible != View.VISIBLE)
				arrow4.setBackgroundResource(R.drawable.right_arrow_down);
			else
				arrow4.setBackgroundResource(R.drawable.right_arrow);
			break;
		}
		case R.id.btn4: {
			int visible = panel4.getVisibility();
			managePanelHiding();
			panel4.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
			if (visible != View.VISIBLE)
				arrow4.setBackgroundResource(R.drawable.right_arrow_down);
			else
				arrow4.setBackgroundResource(R.drawable.right_arrow);
			break;
		}
		case R.id.text5: {
			int visible = panel5.getVisibility();
			managePanelHiding();
			panel5.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
			if (visible != View.VISIBLE)
				arrow5.setBackgroundResource(R.drawable.right_arrow_down);
			else
				arrow5.setBackgroundResource(R.drawable.right_arrow);
			break;
		}
		case R.id.btn5: {
			int visible = panel5.getVisibility();
			managePanelHiding();
			panel5.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
			if (visible != View.VISIBLE)
				arrow5.setBackgroundResource(R.drawable.right_arrow_down);
			else
				arrow5.setBackgroundResource(R.drawable.right_arrow);
			break;
		}
		case R.id.text6: {
			int visible = panel6.getVisibility();
			managePanelHiding();
			panel6.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
			if (visible != View.VISIBLE)
				arrow6.setBackgroundResource(R.drawable.right_arrow_down);
			else
				arrow6.setBackgroundResource(R.drawable.right_arrow);
			break;
		}
		case R.id.btn6: {
			int visible = panel6.getVisibility();
			managePanelHiding();
			panel6.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
			if (visible != View.VISIBLE)
				arrow6.setBackgroundResource(R.drawable.right_arrow_down);
			else
				arrow6.setBackgroundResource(R.drawable.right_arrow);
			break;
		}
		case R.id.text7: {
			int visible = panel7.getVisibility();
			managePanelHiding();
			panel7.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
			if (visible != View.VISIBLE)
				arrow7.setBackgroundResource(R.drawable.right_arrow_down);
			else
				arrow7.setBackgroundResource(R.drawable.right_arrow);
			break;
		}
		case R.id.btn7: {
			int visible = panel7.getVisibility();
			managePanelHiding();
			panel7.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
			if (visible != View.VISIBLE)
				arrow7.setBackgroundResource(R.drawable.right_arrow_down);
			else
				arrow7.setBackgroundResource(R.drawable.right_arrow);
			break;
		}
		case R.id.text8: {
			int visible = panel8.getVisibility();
			managePanelHiding();
			panel8.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
			if (visible != View.VISIBLE)
				arrow8.setBackgroundResource(R.drawable.right_arrow_down);
			else
				arrow8.setBackgroundResource(R.drawable.right_arrow);
			break;
		}
		case R.id.btn8: {
			int visible = panel8.getVisibility();
			managePanelHiding();
			panel8.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
			if (visible != View.VISIBLE)
				arrow8.setBackgroundResource(R.drawable.right_arrow_down);
			else
				arrow8.setBackgroundResource(R.drawable.right_arrow);
			break;
		}

		case R.id.text9: {
			int visible = panel9.getVisibility();
			managePanelHiding();
			panel9.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
			if (visible != View.VISIBLE)
				arrow9.setBackgroundResource(R.drawable.right_arrow_down);
			else
				arrow9.setBackgroundResource(R.drawable.right_arrow);
			break;
		}
		case R.id.btn9: {
			int visible = panel9.getVisibility();
			managePanelHiding();
			panel9.setVisibility((visible == View.VISIBLE) ? View.GONE : View.VISIBLE);
			if (visible != View.VISIBLE)
				arrow9.setBackgroundResource(R.drawable.right_arrow_down);
			else
				arrow9.setBackgroundResource(R.drawable.right_arrow);
			break;
		}

		// Opens CreateNewAccount and finishes the host activity, so the whole tour leaves the back
		// stack and Back from account creation does not return to it.
		case R.id.faq_signup:{
			startActivity(new Intent (getActivity(), CreateNewAccount.class));
			getActivity().finish();
			break;
		}
		// Any other id only logs an error; panels and arrows stay as they were.
		default: {

			Log.e("Unknown menu item ", "HelpOneConnect");

		}

		}
	}

	/** This function hides all panel labels. */

	public void managePanelHiding() {

		
		// Closes all nine panels and points all nine arrows right; hideOthers calls it before
		// reopening the tapped panel. It uses the view fields, so it only works after onCreateView
		// has assigned them.
		panel1.setVisibility(View.GONE);
		panel2.setVisibility(View.GONE);
		panel3.setVisibility(View.GONE);
		panel4.setVisibility(View.GONE);
		panel5.setVisibility(View.GONE);
		panel6.setVisibility(View.GONE);
		panel7.setVisibility(View.GONE);
		panel8.setVisibility(View.GONE);
		panel9.setVisibility(View.GONE);
		
		arrow1.setBackgroundResource(R.drawable.right_arrow);
		arrow2.setBackgroundResource(R.drawable.right_arrow);
		arrow3.setBackgroundResource(R.drawable.right_arrow);
		arrow4.setBackgroundResource(R.drawable.right_arrow);
		arrow5.setBackgroundResource(R.drawable.right_arrow);
		arrow6.setBackgroundResource(R.drawable.right_arrow);
		arrow7.setBackgroundResource(R.drawable.right_arrow);
		arrow8.setBackgroundResource(R.drawable.right_arrow);
		arrow9.setBackgroundResource(R.drawable.right_arrow);
	

	}

}
