package com.calrador.talkjockey.ui.apptour;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.ui.PagerAdapter;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

/**
 * The tour pages, in list order, each with the same indicator icon (selected or not).
 */
public class MyTourAdapter extends PagerAdapter implements IconPagerAdapter {

	public MyTourAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm, fragments);
	}

	@Override
	public int getIconResId(int index) {
		// Every index gets the same drawable, so any selected look must come from the drawable
		// itself.
		return R.drawable.tour_indicator;
	}
}
