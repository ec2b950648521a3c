package com.calrador.talkjockey.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.UCConstants;
import com.calrador.talkjockey.model.RechargeModel;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Account, image, date and dialog helpers of the signed-in screens.
 */
public class TalkJockeyUtils {

	private static final String TAG = "TalkJockeyUtils";
	// Format of the stored message dates
	private static final String MSG_DATE_FORMAT = "MM/dd/yy hh:mm:ss a";

	private static Bitmap bitmap;

	/** The signed-in number (country code + number) the login stored, or "" before any login. */
	public static String getPhoneNumber(Context context) {
		// TalkJockeyApplication.mPref must be set before this is called.
		return TalkJockeyApplication.mPref.getString(
				context.getString(R.string.pref_login_phone_number), "");
	}

	/** Lower-case hex MD5 of the signed-in number plus the shared secret. */
	public static String gethashCode(Context context) {
		// 32 lower-case hex characters; it changes whenever the stored number changes.
		return new String(Hex.encodeHex(DigestUtils.md5(getPhoneNumber(context)
				+ UCConstants.SECRET_KEY)));
	}

	/** The device id, or the Android id when the phone has none. */
	public static String getDeviceToken(Context context) {
		String deviceId = null;
		TelephonyManager tMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (tMgr != null) {
			// The device id can be null or empty, for example without telephony.
			deviceId = tMgr.getDeviceId();
		}
		if (deviceId == null || deviceId.length() == 0) {
			deviceId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		return deviceId;
	}

	/** A copy of the bitmap with its corners rounded to the given radius. */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		// The canvas starts transparent, the rounded rectangle forms a mask, and SRC_IN keeps
		// bitmap pixels only inside it, leaving the corners clear.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * A stored message date ("MM/dd/yy hh:mm:ss a") as shown in a list: the time ("hh:mmam") for
	 * today, else the date ("MMM dd, yyyy"). Any other text is returned as it is.
	 */
	public static String getDateForMsg(Context context, String date) {
		if (date == null) {
			return "";
		}
		Date d;
		try {
			// A new formatter each call, as SimpleDateFormat is not thread-safe; text that only
			// starts with a date still parses.
			d = new SimpleDateFormat(MSG_DATE_FORMAT).parse(date);
		} catch (ParseException e) {
			return date;
		}
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		// Same calendar day in the default time zone gives the time, lower-cased as "03:04pm".
		if (day.format(d).equals(day.format(new Date()))) {
			return new SimpleDateFormat("hh:mma").format(d).toLowerCase();
		}
		return new SimpleDateFormat("MMM dd, yyyy").format(d);
	}

	/** Hands a contact photo to the next screen. */
	public static void putBitmap(Bitmap bmp) {
		// One static slot: each call replaces the last photo and keeps it referenced until then.
		bitmap = bmp;
	}

	/** The photo last given to putBitmap. */
	public static Bitmap getBitMap() {
		return bitmap;
	}

	/** A message popup with the given title; OK and Cancel close it. */
	public static Dialog getDialog(Activity activity, String title, String message) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_tj);
		dialog.setCanceledOnTouchOutside(false);
		// Back and outside touches cannot close it; only the OK and Cancel buttons do.
		dialog.setCancelable(false);
		// A transparent window lets the layout's own background shape show.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		((TextView) dialog.findViewById(R.id.title)).setText(title);
		((TextView) dialog.findViewById(R.id.msg)).setText(message);
		View.OnClickListener dismiss = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		};
		((Button) dialog.findViewById(R.id.ok_btn)).setOnClickListener(dismiss);
		((Button) dialog.findViewById(R.id.cancel_btn)).setOnClickListener(dismiss);
		return dialog;
	}

	/** Passes a push message to the open home screen. */
	public static void displayMessage(Context context, String message) {
		// Only receivers registered for this exact action get the message.
		Intent intent = new Intent("com.calrador.talkjockey.DISPLAY_MESSAGE");
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}

	/**
	 * Writes a failed recharge to a file in the TalkJockey folder of the external storage, where the
	 * upload task picks up what is left; null if the file cannot be written.
	 */
	public static File extractLogToFile(Context context, RechargeModel model) {
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "TalkJockey");
			dir.mkdirs();
			// The row id and millisecond stamp keep repeated failures of one row in separate
			// files.
			File file = new File(dir, "recharge_" + model.row_id + "_"
					+ System.currentTimeMillis() + ".txt");
			// A null field is left out, since JSONObject.put with null removes the key.
			JSONObject json = new JSONObject();
			json.put("row_id", model.row_id);
			json.put("request_count", model.request_count);
			json.put("active_pin", model.active_pin);
			json.put("signature", model.signature);
			json.put("purchase_json", model.purchase_json);
			json.put("entity_1", model.entity_1);
			json.put("entity_2", model.entity_2);
			json.put("entity_3", model.entity_3);
			json.put("entity_4", model.entity_4);
			json.put("entity_5", model.entity_5);
			FileWriter writer = new FileWriter(file);
			writer.write(json.toString());
			writer.close();
			return file;
		} catch (Exception e) {
			Log.e(TAG, "Failed recharge not written", e);
			return null;
		}
	}

}
