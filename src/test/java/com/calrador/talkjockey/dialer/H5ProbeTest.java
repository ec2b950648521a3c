package com.calrador.talkjockey.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.calrador.talkjockey.AppTestRunner;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyDBHelper;
import com.calrador.talkjockey.ui.dialpad.IncomingCallActivity;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(AppTestRunner.class)
public class H5ProbeTest {
	@Test
	public void probe() throws Exception {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) Home.app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		SliderActivity home = Home.signIn();
		((android.widget.EditText) home.findViewById(R.id.dial_numer_edittext)).setText("15550001111");
		home.findViewById(R.id.dialer_call_btn).performClick();
		Home.idle();
		Intent screen = Home.started(IncomingCallActivity.class);
		System.out.println("H5PROBE screen " + screen.getExtras());
		Cursor c = TalkJockeyDBHelper.getInstance().getAllLogs();
		while (c.moveToNext()) System.out.println("H5PROBE log " + c.getString(c.getColumnIndex("number")) + " type " + c.getInt(c.getColumnIndex("type")) + " date " + c.getString(c.getColumnIndex("date")));
		c.close();
	}
}
