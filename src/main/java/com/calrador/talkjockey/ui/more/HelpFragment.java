/*
 * Fragment implementing View.OnClickListener whose onClick takes no action.
 */
package com.calrador.talkjockey.ui.more;

import android.support.v4.app.Fragment;
import android.view.View;

public class HelpFragment extends Fragment implements View.OnClickListener {

	@Override
	public void onClick(View v) {
	}
}
