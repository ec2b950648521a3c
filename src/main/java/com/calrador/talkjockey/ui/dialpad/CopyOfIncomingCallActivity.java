/*
 * Drives the in-call screen: it reads the number and an incoming or outgoing call id from the
 * launch intent, shows the matching layout with a contact thumbnail, and posts an ongoing
 * notification that can reopen the screen with the same extras. A non-reference-counted wake lock
 * turns the screen on when a call arrives while it is off, and onDestroy releases it, cancels the
 * notification and detaches from the proximity sensor. The static proximity helpers share one
 * sensor listener across every registered activity, hiding each activity's content while something
 * is near and restoring it when it moves away. The sensor is registered when the first activity
 * starts and unregistered when the last one stops.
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
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.utils.contacts.QuickContactImage;

import java.util.HashSet;
import java.util.Set;

/**
* Main activity for incoming call screen
*/
public class CopyOfIncomingCallActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "IncomingCallActivity";

    private TextView name;
    private LinearLayout dialpadLayout;
    private LinearLayout ans_layout,end_call,declainLayout;
    private ImageView one;
    private ImageView two;
    private ImageView four;
    private ImageView nine;
    private ImageView star;
    private ImageView zero;
    private ImageView hash;
    private FrameLayout image;
    private ImageView clear,pause,eight,six;
    public  Bundle data;
    private int callId;
    private ImageView spkIndicator,keypad_ind,muteIndicater;
    private EditText number;
    private LinearLayout mute, speaker,keypad,imageLayout;
    private ImageView call;
    private ImageView speaker_img,mute_img,keypad_img,seven,five,three;
    private LinearLayout in_call_layout,out_call_layout;
    /**
     * Shared by all activities in the proximity set, so an activity registered later can copy the
     * current near state straight away.
     */
    private static boolean sLastProximitySensorValueNearby = false;

    private NotificationManager mNotificationManager;

    /**
     * A fixed id, so each new call notification replaces the previous one and the single cancel in
     * onDestroy clears it.
     */
    public static final int NOTIFICATION_ID = 100;
    Chronometer time;
    PowerManager pm;
    PowerManager.WakeLock wl;
    AudioManager audio;
   
    /** Called when the activity is first created. */
    
    @Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming_call);
        
        // The launch intent must carry extras; setView dereferences this bundle straight away.
        data = getIntent().getExtras();
        
        
        mNotificationManager = (NotificationManager)
        		getSystemService(this.NOTIFICATION_SERVICE);
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK together with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired,
        // and ON_AFTER_RELEASE keeps it lit briefly after release.
        wl = pm.newWakeLock((PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "MyPowerLock");
        // Without reference counting, one release frees the lock however many times it was
        // acquired, so a single releaseLock in onDestroy is enough.
        wl.setReferenceCounted(false);
        // Runs after setContentView because, if another registered activity already reads near,
        // this activity's content child is hidden at once and must already exist.
        startProximitySensorForActivity(this);

        speaker = (LinearLayout)findViewById(R.id.spk_btn);
        speaker_img = (ImageView)findViewById(R.id.spk_imageview);
        spkIndicator = (ImageView)findViewById(R.id.spk_indicater);
        
        mute_img = (ImageView)findViewById(R.id.mute_img);
        mute = (LinearLayout)findViewById(R.id.mute_btn);
        muteIndicater = (ImageView)findViewById(R.id.mute_indicater);
        keypad = (LinearLayout)findViewById(R.id.keypad_btn);
        keypad_img = (ImageView)findViewById(R.id.keypad_img);
        keypad_ind = (ImageView)findViewById(R.id.keypad_indicater);
       pause = (ImageView)findViewById(R.id.pau_res);
       
        name = (TextView)findViewById(R.id.call_number);
        ans_layout = (LinearLayout)findViewById(R.id.incoming_answer_layout);
        end_call = (LinearLayout)findViewById(R.id.end_call_layout);
        declainLayout = (LinearLayout)findViewById(R.id.declain_call_layout);
        time = (Chronometer)findViewById(R.id.time);
        dialpadLayout = (LinearLayout)findViewById(R.id.call_dialpad);
        image = (FrameLayout)findViewById(R.id.cont_photo);
        in_call_layout = (LinearLayout)findViewById(R.id.incoming_call_layout);
        out_call_layout = (LinearLayout)findViewById(R.id.outgoing_call_layout);
        
        PhoneNumberFormattingTextWatcher digitFormater = new PhoneNumberFormattingTextWatcher();
        name.addTextChangedListener(digitFormater);
        
        // Fills in the number, photo, layout and notification before the window flags are set, so
        // the screen is complete when it wakes.
        setView(data);
        
        // in case the screen is locked
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        acquireScreenLock();

        Log.i(TAG, "data: "  + data);
        
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
       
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
        
        number = (EditText)findViewById(R.id.call_numer_edittext);
        
       zero = (ImageView)findViewById(R.id.call_zero_btn);
       one = (ImageView)findViewById(R.id.call_one_btn);
       two = (ImageView)findViewById(R.id.call_two_btn);
       three = (ImageView)findViewById(R.id.call_three_btn);
       four = (ImageView)findViewById(R.id.call_four_btn);
       five = (ImageView)findViewById(R.id.call_five_btn);
       six = (ImageView)findViewById(R.id.call_six_btn);
       seven = (ImageView)findViewById(R.id.call_seven_btn);
       eight = (ImageView)findViewById(R.id.call_eight_btn);
       nine = (ImageView)findViewById(R.id.call_nine_btn);
       star = (ImageView)findViewById(R.id.call_star_btn);
       hash = (ImageView)findViewById(R.id.call_hash_btn);
       
       // Number entry, every dialpad key and the speaker, mute, keypad and pause controls all go
       // through the single onClick of this activity.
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
     * Asks the power manager to acquire the screen wake lock.
     */
    public void acquireScreenLock() {
             // The lock is taken only when the screen is off, so it serves to wake the device and
             // is not taken when the screen is already on.
             boolean isScreenOn = pm.isScreenOn();
             if (!isScreenOn) {
                   wl.acquire();  
            }

     }       

     public void releaseLock() {
             // Guarded by isHeld so it has no effect when acquireScreenLock found the screen
             // already on.
             if (wl.isHeld()) wl.release();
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
     * Example: extras with NUMBER "0115551234" show that text, and the lookup number becomes "+"
     * plus "5551234", so the contact photo is searched in international form while the displayed
     * text keeps the 011 prefix.
     */
    private void setView(Bundle callData) {
    	name.setText(callData.getString("NUMBER"));
    	
    	String number  = name.getText().toString();
    	//remove 011 - international code
		if (number.startsWith("011")) {
			number = "+"+number.substring(3);
		}
    	Bitmap bitmap = new QuickContactImage(CopyOfIncomingCallActivity.this,number).addThumbnail();
    	if (bitmap!=null) {
    		Drawable d = new BitmapDrawable(getResources(), bitmap);		
    		// setBackground exists only from API 16; earlier releases need setBackgroundDrawable.
    		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
        		image.setBackground(d);
            }
            else
            {
            	image.setBackgroundDrawable(d);
            }
    	} else {
    	    image.setBackgroundResource(R.drawable.ic_contact_picture_holo_light);
    	}
    	// OUTGOING_TYPE is checked first, so it wins when both keys are present; with neither key,
    	// callId stays at its previous value and no notification is posted.
    	if(callData.containsKey("OUTGOING_TYPE"))
    	{	
    		callId = callData.getInt("OUTGOING_TYPE");
    		in_call_layout.setVisibility(View.GONE);
    		out_call_layout.setVisibility(View.VISIBLE);
    		// The type key is passed on so that the notification's intent carries the same key and
    		// reopening rebuilds the same branch.
    		showCallInProgressNotification(name.getText().toString(), callId, "OUTGOING_TYPE");
    	} else if(callData.containsKey("INCOMING_TYPE"))
    	{
    		
    		
    		callId = callData.getInt("INCOMING_TYPE");
    		
    		in_call_layout.setVisibility(View.VISIBLE);
    		out_call_layout.setVisibility(View.GONE);
    		showCallInProgressNotification(name.getText().toString(), callId, "INCOMING_TYPE");
    	}
    }
    
    @Override
	protected void onDestroy() {
		// Cleanup runs in order: receiver, wake lock, notification, then the proximity set, whose
		// stop call restores this window's content and may unregister the sensor.
		super.onDestroy();
		try {
			unregisterReceiver(callStutusBroadCastReceiver);
		} catch (IllegalArgumentException e) {
			// receiver was never registered
		}
		Log.i(TAG, "Un  Register BroadcastReceiver");
		releaseLock();
		mNotificationManager.cancel(NOTIFICATION_ID);
		stopProximitySensorForActivity(this);
	}
    

	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Returning true for the volume keys consumes them, so they only log the voice-call stream
	    // level; every other key falls through to the default handling.
	    switch (keyCode) {
	
	      case KeyEvent.KEYCODE_VOLUME_UP:
	    	  Log.i(TAG, "aduio level up: "  + audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	    	  return true;
	      case KeyEvent.KEYCODE_VOLUME_DOWN:
	    	  Log.i(TAG, "aduio level down: "  + audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	    	  return true;
	      default:
	        return super.onKeyDown(keyCode, event);
	    }    
	  }

    public void insertDigit(String digit) {
    	
    	
    }
    /**
     * Left empty so that back does not close the call screen.
     */
    @Override
    public void onBackPressed() {}
    
    private   void showCallInProgressNotification(String phNum, int callId, String callType) {
    	// The notification content is the passed number; tapping it fires the pending intent built
    	// below.
    	NotificationCompat.Builder mBuilder =
    	        new NotificationCompat.Builder(this)
    	        .setSmallIcon(R.drawable.call_in_progress)
    	        .setContentTitle("Call In Progress")
    	        .setContentText("Number : "+phNum);
    	
    	// Creates an explicit intent for an Activity in your app
    	Intent intent = new Intent(this, CopyOfIncomingCallActivity.class);
    	intent.putExtra("NUMBER", phNum);
    	intent.putExtra(callType, callId);
    	// FLAG_CANCEL_CURRENT discards any earlier pending intent with request code 0, so the
    	// extras always match the latest call.
    	PendingIntent pi = PendingIntent.getActivity(this, 0,
    			intent,
    			PendingIntent.FLAG_CANCEL_CURRENT);
    	
    	mBuilder.setContentIntent(pi);
    	
    	// Builds the notification and issues it.
    	Log.i(TAG, " Show Notification Id :"+NOTIFICATION_ID);
    	mNotificationManager.notify(NOTIFICATION_ID, mBuilder.getNotification());
    	}
    
    private BroadcastReceiver callStutusBroadCastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "BroadcastReceiver onReceive");
			Bundle data = intent.getExtras();
		}
	};
	
	/**
	 * One static listener is shared by every registered activity, so a single sensor registration
	 * serves all of them.
	 */
	private static SensorEventListener sProximitySensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // If the timestamp on the values[0] property is 0 then abort; this is an
            // invalid event (and if you call isNearby(event) it will always return true)
            if (event.timestamp == 0) {
                return;
            }
            // The stored value lets activities that register later start in the current state
            // before the next sensor event.
            sLastProximitySensorValueNearby = isProximitySensorNearby(event);
            proximityNearbyChanged();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // pass
        }
    };
	
    /**
     * A reading below min(max range, 4.001 cm) counts as near. A 5 cm range sensor reading 3 is
     * near and reading 4.5 is far; a binary sensor with a 1.0 range reading 0 is near and reading
     * 1 is far.
     */
    public static Boolean isProximitySensorNearby(final SensorEvent event) {
        final float threshold = 4.001f; // <= 4 cm is near
        
        final float distanceInCm = event.values[0];
        final float maxDistance = event.sensor.getMaximumRange();
        float realMaxDistance = threshold;
        if (maxDistance <= threshold) {
            // If the sensor reports a maximum range that is within the default
            // threshold then we'll just use that instead
            realMaxDistance = maxDistance;
        }

        if (distanceInCm < realMaxDistance) {
            return Boolean.valueOf(true); // near
        } else {
            return Boolean.valueOf(false); // not near
        }
    }
    
    /**
     * Static, so it holds activity references until stopProximitySensorForActivity removes them.
     */
    private static Set<Activity> sProximityDependentActivities = new HashSet<Activity>();
    
    /**
     * Near makes the window fullscreen and hides the first child of the content frame, and an
     * invisible view gets no touches; far reverses both.
     */
    private static void simulateProximitySensorNearby(final Activity activity, boolean nearby) {
     	final Window window = activity.getWindow();

        // The attributes are changed on this object and applied only by the setAttributes call at
        // the end.
        final WindowManager.LayoutParams lAttrs = activity.getWindow().getAttributes();
        final View contentView =
                ((ViewGroup) window.getDecorView().findViewById(android.R.id.content))
                .getChildAt(0);
        if (nearby) {
            lAttrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            contentView.setVisibility(View.INVISIBLE);
        } else {
            lAttrs.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            contentView.setVisibility(View.VISIBLE);
        }
        window.setAttributes(lAttrs);
    }
    
    private static void proximityNearbyChanged() {
        final boolean nearby = sLastProximitySensorValueNearby;
        for (final Activity activity : sProximityDependentActivities) {
            simulateProximitySensorNearby(activity, nearby);
        }
    }
    
    /**
     * Synchronized on the class, which guards the shared set. A repeat call for the same activity
     * is ignored; the first activity registers the sensor, and later ones copy a current near
     * state instead.
     */
    public static synchronized void startProximitySensorForActivity(final Activity activity) {
        if (sProximityDependentActivities.contains(activity)) {
            Log.i("", "proximity sensor already active for " + activity.getLocalClassName());
        } else {
            if (sProximityDependentActivities.isEmpty()) {
                final SensorManager sm = (SensorManager) activity.getSystemService(SENSOR_SERVICE);
                final Sensor s = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                // A device without a proximity sensor gets no listener, so the near state stays
                // false and content is never hidden.
                if (s != null) {
                    sm.registerListener(sProximitySensorListener, s,
                            SensorManager.SENSOR_DELAY_UI);
                    Log.i("", "Proximity sensor detected, registering");
                }
            } else if (sLastProximitySensorValueNearby) {
                simulateProximitySensorNearby(activity, true);
            }
            sProximityDependentActivities.add(activity);
        }
    }
    
    public static synchronized void stopProximitySensorForActivity(final Activity activity) {
       sProximityDependentActivities.remove(activity);
       // The content is made visible even when it was not hidden, so a stopped activity is never
       // left blank.
       simulateProximitySensorNearby(activity, false);
       if (sProximityDependentActivities.isEmpty()) {
           final SensorManager sm = (SensorManager) activity.getSystemService(SENSOR_SERVICE);
            sm.unregisterListener(sProximitySensorListener);
            // Resetting to far means the next first registration starts with visible content until
            // a sensor event says otherwise.
            sLastProximitySensorValueNearby = false;
        }
    }
    
}
