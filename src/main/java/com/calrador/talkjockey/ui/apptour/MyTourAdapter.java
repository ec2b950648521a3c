package com.calrador.talkjockey.ui.apptour;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.calrador.talkjockey.R;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

/**
 * The tour pages, in list order, each with the same indicator icon (selected or not).
 */
public class MyTourAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

	private final List<Fragment> fragments;

	public MyTourAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public int getIconResId(int index) {
		return R.drawable.tour_indicator;
	}
}
