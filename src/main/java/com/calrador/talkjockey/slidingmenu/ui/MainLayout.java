package com.calrador.talkjockey.slidingmenu.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Root of the home screen: its first child is the slide-out menu, its second the content. The
 * menu is hidden until toggled; when shown it pushes the content aside.
 */
public class MainLayout extends LinearLayout {

	private boolean menuShown = false;

	public MainLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Hidden at inflation to match menuShown. GONE takes no space, so the content fills the
		// layout.
		getChildAt(0).setVisibility(GONE);
	}

	public void toggleMenu() {
		// The flag and the visibility always change together.
		menuShown = !menuShown;
		getChildAt(0).setVisibility(menuShown ? VISIBLE : GONE);
	}

	public boolean isMenuShown() {
		return menuShown;
	}
}
