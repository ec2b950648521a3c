/*
 * Inflates an FAQ layout of nine collapsible entries and keeps references to each entry's panel,
 * header row, button and arrow image, plus a sign-up button. Every header row, every button and
 * the sign-up button report clicks to this fragment's onClick, which hands the clicked view to
 * hideOthers. managePanelHiding collapses all nine panels at once and resets every arrow to the
 * right-pointing drawable. It reads the panel and arrow fields, so it needs onCreateView to have
 * run with a non-null container first; otherwise those fields are still null.
 */
package com.calrador.talkjockey.ui.viewpager;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calrador.talkjockey.R;

public class FAQFragment extends Fragment implements OnClickListener {
/**
 * Fields correspond by suffix: panelN is the body of entry N, textN and btnN are its clickable
 * header parts, and arrowN is its indicator.
 */
private LinearLayout panel1,panel2,panel3,panel4,panel5,panel6,panel7,panel8,panel9;
private LinearLayout text1,text2,text3,text4,text5,text6,text7,text8,text9;
private Button btn1,btn2,btn3,btn4,btn5,btn6,btn7,btn8,btn9,signUp;
private ImageView arrow1,arrow2,arrow3,arrow4,arrow5,arrow6,arrow7,arrow8,arrow9;
	public FAQFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a container the fragment is not being placed into a layout, so no view is built
		// and every field below stays null.
		View v = null;
		if (container == null) {
			v = null;
		} else {
			// attachToRoot is false because the framework adds the returned view to the container
			// itself.
			v = inflater.inflate(R.layout.faqs, container, false);
			
			panel1=(LinearLayout)v.findViewById(R.id.panel1);
			panel2=(LinearLayout)v.findViewById(R.id.panel2);
			panel3=(LinearLayout)v.findViewById(R.id.panel3);
			panel4=(LinearLayout)v.findViewById(R.id.panel4);
			panel5=(LinearLayout)v.findViewById(R.id.panel5);
			panel6=(LinearLayout)v.findViewById(R.id.panel6);
			panel7=(LinearLayout)v.findViewById(R.id.panel7);
			panel8=(LinearLayout)v.findViewById(R.id.panel8);
			panel9=(LinearLayout)v.findViewById(R.id.panel9);
			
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
			signUp=(Button)v.findViewById(R.id.faq_signup);
			
			// Arrow ids are v1 to v9, unlike the other groups, which reuse their field names as
			// ids.
			arrow1 = (ImageView) v.findViewById(R.id.v1);
			arrow2 = (ImageView) v.findViewById(R.id.v2);
			arrow3 = (ImageView) v.findViewById(R.id.v3);
			arrow4 = (ImageView) v.findViewById(R.id.v4);
			arrow5 = (ImageView) v.findViewById(R.id.v5);
			arrow6 = (ImageView) v.findViewById(R.id.v6);
			arrow7 = (ImageView) v.findViewById(R.id.v7);
			arrow8 = (ImageView) v.findViewById(R.id.v8);
			arrow9 = (ImageView) v.findViewById(R.id.v9);
			
			// All click sources share this fragment as their listener, so onClick can tell them
			// apart only through the view passed in.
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
			signUp.setOnClickListener(this);
			
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		// Every registered header row, button and sign-up click arrives here with the tapped view.
		hideOthers(v);
	}
	private void hideOthers(View layoutView) {
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void managePanelHiding(){
		// GONE rather than INVISIBLE removes the panels from layout, so collapsed entries take no
		// space.
		panel1.setVisibility(View.GONE);
		panel2.setVisibility(View.GONE);
		panel3.setVisibility(View.GONE);
		panel4.setVisibility(View.GONE);
		panel5.setVisibility(View.GONE);
		panel6.setVisibility(View.GONE);
		panel7.setVisibility(View.GONE);
		panel8.setVisibility(View.GONE);
		panel9.setVisibility(View.GONE);
		// Each arrow is reset to right_arrow so its indicator matches the GONE panel it sits
		// beside.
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
