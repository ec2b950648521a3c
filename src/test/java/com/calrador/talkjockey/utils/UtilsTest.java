package com.calrador.talkjockey.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.calrador.talkjockey.AppTestRunner;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(AppTestRunner.class)
public class UtilsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void hashIsLowerHexMd5OfTheSignedInNumberAndSecret() {
		// commit() writes at once, so getPhoneNumber sees the number right away.
		TalkJockeyApplication.mEditor.putString(app.getString(R.string.pref_login_phone_number),
				"+15550001111").commit();
		assertEquals("+15550001111", TalkJockeyUtils.getPhoneNumber(app));
		// md5("+15550001111YOUR_SECRET_KEY")
		assertEquals("f94785856f8cb8da4af9850ecb1cf83f", TalkJockeyUtils.gethashCode(app));
	}

	@Test
	public void connectionTypeIsWifiThenMobileThenNone() {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, 0, true));
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE,
				TelephonyManager.NETWORK_TYPE_LTE, true));
		// With both networks connected, Wi-Fi wins in both helpers.
		assertEquals("WiFi", Networking.getConnectionType(app));
		assertEquals("WiFi", NetworkUtil.getConnectivityStatusString(app));

		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, 0, false));
		// Networking reports any mobile network as "3G", while NetworkUtil reports LTE as "4G" and
		// UMTS as "3G".
		assertEquals("3G", Networking.getConnectionType(app));
		assertEquals("4G", NetworkUtil.getConnectivityStatusString(app));
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE,
				TelephonyManager.NETWORK_TYPE_UMTS, true));
		assertEquals("3G", NetworkUtil.getConnectivityStatusString(app));

		// With Wi-Fi disconnected and no mobile network, the type is the empty string and no
		// network is available.
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertEquals("", Networking.getConnectionType(app));
		assertFalse(Networking.isNetworkAvailable(app));
	}

	@Test
	public void messageDateShowsTimeTodayElseDate() {
		String format = "MM/dd/yy hh:mm:ss a";
		Date now = new Date();
		// A timestamp from today shows only the time, lowercased, e.g. "03:04pm".
		assertEquals(new SimpleDateFormat("hh:mma").format(now).toLowerCase(),
				TalkJockeyUtils.getDateForMsg(app, new SimpleDateFormat(format).format(now)));
		// A timestamp from another day shows as the date, "01/02/15 ..." becoming "Jan 02, 2015".
		assertEquals("Jan 02, 2015", TalkJockeyUtils.getDateForMsg(app, "01/02/15 03:04:05 PM"));
		// Input that does not parse is returned unchanged.
		assertEquals("1420210000000", TalkJockeyUtils.getDateForMsg(app, "1420210000000"));
	}

	@Test
	public void numberIsDigitsWithOptionalPlus() {
		assertTrue(MTAUtils.isNumber("+15550001111"));
		// formateNumber strips the brackets, spaces and dash, which leaves only digits.
		assertTrue(MTAUtils.isNumber(MTAUtils.formateNumber("(555) 000-1111")));
		assertFalse(MTAUtils.isNumber(null));
		assertFalse(MTAUtils.isNumber(""));
		// A plus sign with no digits, a dash, and a letter each make the input not a number. So do
		// null and empty input.
		assertFalse(MTAUtils.isNumber("+"));
		assertFalse(MTAUtils.isNumber("555-0001"));
		assertFalse(MTAUtils.isNumber("12a4"));
	}

	private static NetworkInfo network(int type, int subType, boolean connected) {
		// The connected flag sets both the state and the detailed state, and the network is always
		// marked available.
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, subType, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}
}
