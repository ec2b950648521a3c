package com.calrador.talkjockey.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of a fixed list of fragments (SipHome's tabs, the login pager).
 */
public class PagerAdapter extends FragmentPagerAdapter {

	private final List<Fragment> fragments;

	public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// FragmentPagerAdapter asks for an item only when no fragment exists yet for that
		// position, which runs from 0 to size-1.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
