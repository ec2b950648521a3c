/*
 * Inflates the refer-a-friend landing view and routes all of its clicks through one onClick
 * switch. The invite button opens TellMyFriendsActivity, and the info button builds and shows a
 * title-less dialog. That dialog's close button comes back through the same switch to dismiss it.
 * A one-shot layout listener logs the background size and then calls setReferFriendDrawables.
 */
package com.calrador.talkjockey.ui.referfriend;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.utils.FontUtils;

/**
 * Landing page for referring friends; its invite button opens TellMyFriendsActivity.
 */
public class ReferFriendFragment extends Fragment
		implements View.OnClickListener {

	private static final String TAG = "ReferFriendFragment";

	/** FOR VIEW */
	private Button tellToFrds;
	private Button cont;
	private ImageButton referfriend_popup;
	/** Alert dialog popup */
	private Dialog popup;
	private ImageButton close_alert_btn;
	private LinearLayout bg;
	private LinearLayout refer_comn;
	private ImageView alert_bg_img;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}

	/** called to create the content view for this Fragment */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		if (container == null) {
			// Currently in a layout without a container, so no
			// reason to create our view.
			return null;
		}

		/** inflate view from layout resource */
		View v = inflater.inflate(R.layout.refer_friend, container, false);

		bg = (LinearLayout) v.findViewById(R.id.refer_bg);
		refer_comn = (LinearLayout) v.findViewById(R.id.refer_comn_header);

		tellToFrds = (Button) v.findViewById(R.id.tellmyfrd_btn);

		cont = (Button) v.findViewById(R.id.contin);

		ViewTreeObserver vto = bg.getViewTreeObserver();
		// Removes itself on the first layout, so the size is logged and setReferFriendDrawables
		// runs once per created view rather than on every relayout.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					bg.getViewTreeObserver()
							.removeOnGlobalLayoutListener(this);
				} else {
					bg.getViewTreeObserver().removeGlobalOnLayoutListener(
							this);
				}
				Log.i(TAG, "screen w:" + bg.getWidth() + " screen h:"
						+ bg.getHeight());
				setReferFriendDrawables();
			}
		});

		referfriend_popup = (ImageButton) v.findViewById(R.id.referfriend_popup);

		referfriend_popup.setOnClickListener(this);

		// cont is registered, but its id has no case in onClick, so its clicks fall to default and
		// do nothing.
		cont.setOnClickListener(this);

		tellToFrds.setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {

		int clickedViewId = v.getId();

		switch (clickedViewId) {
		case R.id.tellmyfrd_btn:
			startActivity(new Intent(getActivity(), TellMyFriendsActivity.class));
			break;
		case R.id.referfriend_popup:
			showAlertReferFriendPopup();
			break;
		// This case is only reachable after showAlertReferFriendPopup has set popup, since the id
		// belongs to the dialog's layout and is wired up there.
		case R.id.close_alert_btn:
			popup.dismiss();
			break;
		default:
			break;
		}
	}

	private void showAlertReferFriendPopup() {
		// A new Dialog is built on every tap and replaces the popup field, so the close case
		// dismisses whichever dialog was shown last.
		popup = new Dialog(getActivity());
		popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popup.setContentView(R.layout.referfrd_alert);
		popup.setCancelable(true);
		popup.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView refFrdHeader = (TextView) popup
				.findViewById(R.id.reffrd_header);
		FontUtils.setFontTitle(refFrdHeader, getActivity());
		TextView refFrdTxt1 = (TextView) popup.findViewById(R.id.reffrd_text1);
		FontUtils.setFontText(refFrdTxt1, getActivity());
		// Besides the close button, the dialog can also be dismissed with back or by tapping
		// outside it.
		popup.setCanceledOnTouchOutside(true);
		/* close button */
		close_alert_btn = (ImageButton) popup
				.findViewById(R.id.close_alert_btn);
		close_alert_btn.setOnClickListener(this);
		popup.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "RefereAfriend OnResume...");

	}

	private void setReferFriendDrawables() {
	}

}
