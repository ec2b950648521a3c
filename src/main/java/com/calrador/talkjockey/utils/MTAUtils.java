package com.calrador.talkjockey.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.calrador.talkjockey.R;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Network, number, dialog and image helpers.
 */
public class MTAUtils {

	private static final String TAG = "MTAUtils";
	/**
	 * In milliseconds: 20000 is 20 s for the connection and for each socket read.
	 */
	private static final int TIMEOUT = 20000;

	// true while the messages list is on screen
	private static boolean notified;
	// true while the call history screen exists
	private static boolean missedCall;
	// numbers whose conversation is open
	private static Map<String, Boolean> openChats = new HashMap<String, Boolean>();

	/** A client with 20 s connect and read timeouts. */
	public static HttpClient getHttpclient() {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
		return new DefaultHttpClient(httpParameters);
	}

	/** True for a dialable phone number: digits with an optional leading "+". */
	public static boolean isNumber(String number) {
		// The whole string must match, so "+44 20" fails for its space; strip separators first.
		return number != null && number.matches("\\+?\\d+");
	}

	/** The number without separators (spaces, dashes, brackets). */
	public static String formateNumber(String number) {
		return PhoneNumberUtils.stripSeparators(number);
	}

	/** The generic "login failed" alert. */
	public static void showAlertDialog(Activity activity) {
		showAlertDialog(activity, activity.getString(R.string.logintext));
	}

	/** An error alert with the given message and an OK button. */
	public static void showAlertDialog(Activity activity, String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(activity.getString(R.string.errortext));
		alertDialog.setIcon(R.drawable.exclamation);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// A dialog on a finishing activity would leak its window
		if (!activity.isFinishing()) {
			alertDialog.create().show();
		}
	}

	/**
	 * Shows the country's flag, the drawable "flag_" + the country name in lower case with every
	 * other character than a letter as "_" (e.g. flag_united_states); no image when there is none.
	 */
	public static void showImage(Activity activity, String countryName, ImageView flag) {
		// getIdentifier gives 0 when no drawable has that name, and resource 0 leaves the view
		// without an image.
		int resId = 0;
		if (countryName != null) {
			// "Guinea-Bissau" gives flag_guinea_bissau; accented letters become "_" as well.
			String name = "flag_" + countryName.trim().toLowerCase().replaceAll("[^a-z]", "_");
			resId = activity.getResources().getIdentifier(name, "drawable",
					activity.getPackageName());
		}
		flag.setImageResource(resId);
	}

	/** The resource decoded at about the given size (full quality). */
	public static Drawable decodeBitmap(Resources res, int resId, int width, int height) {
		return decode(res, resId, width, height, Bitmap.Config.ARGB_8888, 1);
	}

	/** The resource decoded at about the given size, with 16 bits a pixel. */
	public static Drawable decodeBitmapMedium(Resources res, int resId, int width, int height) {
		return decode(res, resId, width, height, Bitmap.Config.ARGB_4444, 1);
	}

	/** The resource decoded at about half the given size, with 16 bits a pixel. */
	public static Drawable decodeBitmapLow(Resources res, int resId, int width, int height) {
		return decode(res, resId, width, height, Bitmap.Config.ARGB_4444, 2);
	}

	private static Drawable decode(Resources res, int resId, int width, int height,
			Bitmap.Config config, int extraSample) {
		if (res.getResourceTypeName(resId).equals("color")) {
			// A plain color needs no decoding
			return res.getDrawable(resId);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		int sample = 1;
		// A width or height of 0 or less skips size-based down-sampling.
		if (width > 0 && height > 0) {
			// The sample doubles while the next halving still covers the requested size: 1000x800
			// asked at 200x200 gives 4, decoding 250x200.
			while (options.outWidth / (sample * 2) >= width
					&& options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		// Both factors are powers of two, so the product is one too, which the decoder uses as
		// given.
		options.inSampleSize = sample * extraSample;
		options.inPreferredConfig = config;
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
		if (bitmap == null) {
			// Not a bitmap (e.g. a shape): the resource's own drawable
			return res.getDrawable(resId);
		}
		return new BitmapDrawable(res, bitmap);
	}

	public static void setNotified(boolean isNotified) {
		notified = isNotified;
	}

	public static void setMissedCall(boolean isMissedCall) {
		missedCall = isMissedCall;
	}

	/** Marks the conversation with the number as open or closed. */
	public static void setFLAG(String number, boolean isOpen) {
		openChats.put(number, isOpen);
	}

	/** "2G", "3G" or "4G" for the mobile network type, "Unknown" otherwise. */
	public static String getNetworkClass(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Without a mobile radio there is no NetworkInfo and the result is "Unknown".
		int type = info != null ? info.getSubtype() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
		switch (type) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4G";
		default:
			return "Unknown";
		}
	}

	/**
	 * Writes the device details and the log to a crash file in the TalkJockey folder of the external
	 * storage, where the upload task picks it up; null if it cannot be written.
	 */
	public static File extractLogToFile(Context context) {
		try {
			// If the folder cannot be made, the FileWriter below throws and null is returned.
			File dir = new File(Environment.getExternalStorageDirectory(), "TalkJockey");
			dir.mkdirs();
			// The millisecond stamp keeps successive crash files from overwriting one another.
			File file = new File(dir, "crash_" + System.currentTimeMillis() + ".txt");
			String version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			FileWriter writer = new FileWriter(file);
			writer.write("Android: " + Build.VERSION.SDK_INT + "\nDevice: " + Build.MODEL
					+ "\nApp version: " + version + "\n");
			try {
				// "logcat -d" dumps the current log and exits, so the read loop ends.
				Process process = Runtime.getRuntime().exec("logcat -d");
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						process.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					writer.write(line + "\n");
				}
				reader.close();
			} catch (IOException e) {
				// No log to read: the file keeps the device details
				Log.e(TAG, "Log not read", e);
			}
			writer.close();
			return file;
		} catch (Exception e) {
			Log.e(TAG, "Crash log not written", e);
			return null;
		}
	}

}
