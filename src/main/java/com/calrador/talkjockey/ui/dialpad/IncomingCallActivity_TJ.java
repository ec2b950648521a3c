/*
 * Runs the call screen for an incoming or outgoing call, built from the intent extras: the number
 * under "NUMBER" and a call id under either "OUTGOING_TYPE" or "INCOMING_TYPE". onCreate wakes the
 * screen, finds the views and calls setView, which shows the contact photo, picks the incoming or
 * outgoing layout and posts a notification that reopens this activity with the same extras. A
 * static proximity-sensor listener is shared by every activity registered through
 * startProximitySensorForActivity; while the sensor reads near, each one's content is hidden and
 * its window made fullscreen. onDestroy undoes this: it releases the wake lock, cancels the
 * notification and unregisters from the sensor.
 */
package com.calrador.talkjockey.ui.dialpad;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.utils.contacts.QuickContactImage;

import java.util.HashSet;
import java.util.Set;

public class IncomingCallActivity_TJ extends Activity implements View.OnClickListener {
	private static final String TAG = "IncomingCallActivity";
	ImageView ans_layout, declainLayout, keypad;
	AudioManager audio;
	Chronometer time;
	PowerManager pm;
	/**
	 * Set up in onCreate as non-reference-counted, so one release frees it however many times it
	 * was acquired.
	 */
	PowerManager.WakeLock wl;
	public Bundle data;
	private LinearLayout in_call_layout, out_call_layout,
			dialpadLayout;
	private TextView  name;
	private EditText number;
	private ImageView image, zero, one, two, three, four, five, six, seven,
			eight, nine, star, hash;
	private ImageView speaker, mute, end_call;
	private ImageView speaker_img, mute_img, call, clear, keypad_img;
	private LinearLayout imageLayout;
	/**
	 * Holds the int stored under whichever call-type key setView found, and is passed back into
	 * the notification's intent.
	 */
	private int callId;
	private ImageView pause;
	private NotificationManager mNotificationManager;
	/**
	 * A fixed id, so each new notify replaces the previous call notification and the cancel in
	 * onDestroy removes it.
	 */
	public static final int NOTIFICATION_ID = 100;

	private BroadcastReceiver callStutusBroadCastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "BroadcastReceiver onReceive");
			intent.getExtras();
		}
	};

	/**
	 * Proximity sensor
	 */
	private static boolean sLastProximitySensorValueNearby = false;

	/**
	 * Static, so one sensor registration serves every activity in sProximityDependentActivities
	 * instead of one listener per screen.
	 */
	private static SensorEventListener sProximitySensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Events with a zero timestamp are ignored and leave the stored near/far state
			// unchanged.
			if (event.timestamp != 0) {
				sLastProximitySensorValueNearby = isProximitySensorNearby(event);
				IncomingCallActivity_TJ.proximityNearbyChanged();
			}
		}
	};

	/**
	 * Its emptiness decides the listener's lifetime: it is registered when the first activity is
	 * added and unregistered when the last one is removed.
	 */
	private static Set<Activity> sProximityDependentActivities = new HashSet<Activity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_layout);

		data = getIntent().getExtras();
		// commit writes the flag synchronously before the call screen finishes setting up.
		TalkJockeyApplication.mEditor.putBoolean(
				getString(R.string.balance_request_flag), true).commit();
		Log.e(TAG, "Balance request flag saved : true");
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

		// ACQUIRE_CAUSES_WAKEUP turns the screen on the moment the lock is acquired, and
		// ON_AFTER_RELEASE keeps it lit briefly after release.
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "MyPowerLock");

		wl.setReferenceCounted(false);
		startProximitySensorForActivity(this);
		speaker = (ImageView) findViewById(R.id.spk_btn);
		mute = (ImageView) findViewById(R.id.mute_btn);
		keypad = (ImageView) findViewById(R.id.keypad_img);
		pause = (ImageView) findViewById(R.id.pau_res);

		name = (TextView) findViewById(R.id.call_number);

		ans_layout = (ImageView) findViewById(R.id.incoming_answer_layout);
		end_call = (ImageView) findViewById(R.id.end_call_layout);
		declainLayout = (ImageView) findViewById(R.id.declain_call_layout);

		time = (Chronometer) findViewById(R.id.time);
		dialpadLayout = (LinearLayout) findViewById(R.id.call_dialpad);

		image = (ImageView) findViewById(R.id.cont_photo);
		in_call_layout = (LinearLayout) findViewById(R.id.incoming_call_layout);
		out_call_layout = (LinearLayout) findViewById(R.id.outgoing_call_layout);
		// Attached before setView, so the number set there passes through the formatter and
		// setView's later getText reads the formatted text.
		PhoneNumberFormattingTextWatcher digitFormater = new PhoneNumberFormattingTextWatcher();
		name.addTextChangedListener(digitFormater);

		setView(data);
		// Lets the call screen appear over a non-secure keyguard without the user unlocking first.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		acquireScreenLock();

		Log.i(TAG, "data: " + data);
		
		audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		ans_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		end_call.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		declainLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		number = (EditText) findViewById(R.id.call_numer_edittext);

		// DIALPAD

		zero = (ImageView) findViewById(R.id.call_zero_btn);
		one = (ImageView) findViewById(R.id.call_one_btn);
		two = (ImageView) findViewById(R.id.call_two_btn);
		three = (ImageView) findViewById(R.id.call_three_btn);
		four = (ImageView) findViewById(R.id.call_four_btn);
		five = (ImageView) findViewById(R.id.call_five_btn);
		six = (ImageView) findViewById(R.id.call_six_btn);
		seven = (ImageView) findViewById(R.id.call_seven_btn);
		eight = (ImageView) findViewById(R.id.call_eight_btn);
		nine = (ImageView) findViewById(R.id.call_nine_btn);
		star = (ImageView) findViewById(R.id.call_star_btn);
		hash = (ImageView) findViewById(R.id.call_hash_btn);

		number.setOnClickListener(this);
		zero.setOnClickListener(this);
		one.setOnClickListener(this);
		two.setOnClickListener(this);
		three.setOnClickListener(this);
		four.setOnClickListener(this);
		five.setOnClickListener(this);
		six.setOnClickListener(this);
		seven.setOnClickListener(this);
		eight.setOnClickListener(this);
		nine.setOnClickListener(this);
		star.setOnClickListener(this);
		hash.setOnClickListener(this);

		speaker.setOnClickListener(this);
		mute.setOnClickListener(this);
		keypad.setOnClickListener(this);
		pause.setOnClickListener(this);

	}

	/**
	 * Acquires only when the screen is off; if it is already on, the lock stays unheld and
	 * releaseLock has nothing to free.
	 */
	public void acquireScreenLock() {
		boolean isScreenOn = pm.isScreenOn();
		if (!isScreenOn) {
			wl.acquire();
		}
	}

	/**
	 * Called from onDestroy; the isHeld check turns it into a no-op when acquireScreenLock skipped
	 * acquiring.
	 */
	public void releaseLock() {
		if (wl.isHeld()) {
			wl.release();
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "Register BroadcastReceiver");

	}

	/**
	 * The "011" prefix is rewritten only for the contact-photo lookup, so "0114412345" is looked
	 * up as "+4412345" while the displayed text is left unchanged. The outgoing key is checked
	 * first, so it wins if both keys are present. With neither key, callId stays 0, the layouts
	 * keep their XML visibility and no notification is posted.
	 */
	private void setView(Bundle data) {
		name.setText(data.getString("NUMBER"));
		String number = name.getText().toString();
		if (number.startsWith("011"))
			number = "+" + number.substring(3);
		Bitmap bitmap = new QuickContactImage(this, number).addThumbnail();
		if (bitmap != null) {
			Drawable d = new BitmapDrawable(getResources(), bitmap);
			// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				image.setBackground(d);
			} else {
				image.setBackgroundDrawable(d);
			}
		} else {
			image.setBackgroundResource(R.drawable.ic_contact_picture_holo_light);
		}

		if (data.containsKey("OUTGOING_TYPE")) {
			callId = data.getInt("OUTGOING_TYPE");
			in_call_layout.setVisibility(View.GONE);
			out_call_layout.setVisibility(View.VISIBLE);
			showCallInProgressNotification(name.getText().toString(), callId,
					"OUTGOING_TYPE");

		} else if (data.containsKey("INCOMING_TYPE")) {
			callId = data.getInt("INCOMING_TYPE");
			in_call_layout.setVisibility(View.VISIBLE);
			out_call_layout.setVisibility(View.GONE);
			showCallInProgressNotification(name.getText().toString(), callId,
					"INCOMING_TYPE");
		}

	}

	/**
	 * The receiver unregister is wrapped because it throws IllegalArgumentException when the
	 * receiver is not registered. Stopping the sensor last also makes the content visible again
	 * and clears fullscreen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(callStutusBroadCastReceiver);
		} catch (IllegalArgumentException e) {
			// the receiver was never registered
		}
		Log.i(TAG, "Un  Register BroadcastReceiver");
		releaseLock();
		mNotificationManager.cancel(NOTIFICATION_ID);
		stopProximitySensorForActivity(this);
		
	}

	/**
	 * Both volume keys only log the current voice-call volume and return true, so super.onKeyDown
	 * never sees them; any other key goes to super and returns its result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			Log.i(TAG, "aduio level up: " + audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
			break;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			Log.i(TAG, "aduio level down: " + audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
			break;

		default:
			status = super.onKeyDown(keyCode, event);
			break;
		}
		return status;
	}

	/**
	 * Inserts at the cursor position of the number field instead of appending, so digits go where
	 * the user has placed the caret.
	 */
	public void insertDigit(String num) {
		Editable editable = number.getText();
		editable.insert(number.getSelectionStart(), num);

	}

	/**
	 * Back is swallowed, so this screen cannot be left with the back button.
	 */
	@Override
	public void onBackPressed() {
		return;
	}

	/**
	 * The intent repeats "NUMBER" and the same call-type key, so tapping the notification rebuilds
	 * the screen through setView. FLAG_CANCEL_CURRENT replaces any earlier pending intent with
	 * request code 0, so the extras always match the latest call.
	 */
	private void showCallInProgressNotification(String phNum, int callId,
			String calltype) {

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.call_in_progress)
				.setContentTitle("Call In Progress")
				.setContentText("Number : " + phNum);
		Intent resultIntent = new Intent(this, IncomingCallActivity_TJ.class);
		resultIntent.putExtra("NUMBER", phNum);
		resultIntent.putExtra(calltype, callId);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		Log.i(TAG, " Show Notification Id :" + NOTIFICATION_ID);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.getNotification());
	}

	/**
	 * Returns whether the proximity sensor reports an object nearby. The
	 * threshold is about 4 cm, or the sensor's maximum range if that is
	 * smaller (binary sensors).
	 */
	public static Boolean isProximitySensorNearby(SensorEvent event) {
		// For example, a sensor with a maximum range of 1.0 is treated as binary: 0 means near and
		// 1.0 means far. With a maximum range of 5.0, a reading of 3.0 is near and 5.0 is far.
		final float threshold = 4.001f; // <= 4 cm is near

		final float distanceInCm = event.values[0];
		final float maxDistance = event.sensor.getMaximumRange();
		if (maxDistance <= threshold) {
			// binary sensors: must be nearer than max distance
			if (distanceInCm < maxDistance)
				return true;
			else
				return false;
		}
		// continuous measurement
		return distanceInCm < threshold;
	}

	/**
	 * 
	 * Simulate a proximity sensor event by toggling the fullscreen flag and
	 * hiding/un-hiding the layout.
	 * 
	 * @param sensorValue
	 */
	private static void simulateProximitySensorNearby(Activity activity,
			boolean sensorValue) {
		// Does not turn the display off: when near, it hides the first child of the content view
		// and sets fullscreen, and when far, it reverses both.
		Window window = activity.getWindow();
		WindowManager.LayoutParams lAttrs = activity.getWindow().getAttributes();
		ViewGroup root = (ViewGroup) window.getDecorView().findViewById(
				android.R.id.content);
		View layout = root.getChildAt(0);
		if (sensorValue) {
			lAttrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			layout.setVisibility(View.INVISIBLE);
		} else {
			lAttrs.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			layout.setVisibility(View.VISIBLE);
		}
		window.setAttributes(lAttrs);
	}

	/**
	 * Reads the shared state once and applies that same value to every registered activity.
	 */
	private static void proximityNearbyChanged() {
		final boolean nearby = sLastProximitySensorValueNearby;
		// Notify the subscribers to update their state.
		for (Activity activity : sProximityDependentActivities) {
			simulateProximitySensorNearby(activity, nearby);
		}
	}

	/**
	 * Synchronized on the class, so the set and the register decision stay consistent across
	 * concurrent start/stop calls. Registering an activity that is already in the set only logs.
	 * If the device has no proximity sensor, the activity is still added, but nothing ever hides
	 * its content.
	 */
	public static synchronized void startProximitySensorForActivity(
			Activity activity) {
		if (sProximityDependentActivities.contains(activity)) {
			Log.i("", "proximity sensor already active for "
					+ activity.getLocalClassName());
		} else {
			if (sProximityDependentActivities.isEmpty()) {
				SensorManager sm = (SensorManager) activity
						.getSystemService(Context.SENSOR_SERVICE);
				Sensor s = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				if (s != null) {
					sm.registerListener(sProximitySensorListener, s,
							SensorManager.SENSOR_DELAY_UI);
					Log.i("", "Proximity sensor detected, registering");
				}
			} else {
				// If we're not the first activity to register for the
				// proximity sensor then we need to be sure to put the proximity
				// sensor into any remembered state.
				if (sLastProximitySensorValueNearby) {
					// Only the near state needs applying, because a newly created activity already
					// shows its content and is not fullscreen.
					simulateProximitySensorNearby(activity, true);
				}
			}
			sProximityDependentActivities.add(activity);
		}
	}

	/**
	 * We clear the received state boolean
	 */
	public static synchronized void stopProximitySensorForActivity(
			Activity activity) {
		// Restoring the far state after removal keeps the activity from being left hidden. When
		// the last activity leaves, the listener is unregistered and the state reset to far, so
		// the next first registration starts clean.
		sProximityDependentActivities.remove(activity);
		simulateProximitySensorNearby(activity, false);
		if (sProximityDependentActivities.isEmpty()) {
			SensorManager sm = (SensorManager) activity
					.getSystemService(Context.SENSOR_SERVICE);
			sm.unregisterListener(sProximitySensorListener);
			sLastProximitySensorValueNearby = false;
		}
	}

}
