/*
 * Runs the app tour as a swipeable ViewPager of seven fragment pages with an IconPageIndicator
 * tied to it. onCreate builds the page list, wraps it in MyTourAdapter and wires adapter, pager
 * and indicator in that order. The step pages cast their host to this class to call nextPage, so
 * they only work inside this activity. Back leaves the tour for LoginActivity.
 */
package com.calrador.talkjockey.ui.apptour;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.ui.viewpager.LoginActivity;
import com.viewpagerindicator.IconPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * App tour: pages through the tour fragments with an icon indicator.
 */

public class MainTour extends FragmentActivity {

	// Constants
	public static final String TAG = "MainTour";

	private MyTourAdapter pageAdapter;
	private IconPageIndicator indicator;
	private ViewPager pager;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
        
		setContentView(R.layout.tour_icons);
		// Create Adaptor
		List<Fragment> fragments = getFragments();
		pageAdapter = new MyTourAdapter(getSupportFragmentManager(),fragments);

		pager = (ViewPager) findViewById(R.id.apptourpager);
		
		// The adapter is set before setViewPager because the indicator reads its pages from the
		// pager's adapter.
		pager.setAdapter(pageAdapter);
		
		indicator = (IconPageIndicator)findViewById(R.id.tourindicator);
		indicator.setViewPager(pager);
	}
   
	private List<Fragment> getFragments() {
		// List order is page order, so the FAQ page is last, at index 6.
		List<Fragment> fList = new ArrayList<Fragment>();
		fList.add(WhatIsMTPFragment.newInstance());
		fList.add(TourtwoFragment.newInstance());
		fList.add(StepOneFragment.newInstance());
		fList.add(StepTwoFragment.newInstance());
		fList.add(StepThreeFragment.newInstance());
		fList.add(StepFourFragment.newInstance());
		fList.add(AppTourFAQFragment.newInstance());
		return fList;
	} 

	/** Shows the page after the current one (the pages' "continue" buttons). */
	public void nextPage() {
		// ViewPager clamps an index past the last page, so calling this on the last page leaves
		// the pager where it is.
		pager.setCurrentItem(pager.getCurrentItem() + 1);
	}

	@Override
	public void onBackPressed() {

		
		// After the default Back handling, LoginActivity is started and this activity finished, so
		// Back from any tour page leads to sign-in.
		super.onBackPressed();
		//bring to signin
		Intent intent = new Intent (MainTour.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}

	

}
