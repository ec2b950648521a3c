/*
 * Shows one SIP call screen for an incoming or outgoing call, chosen by the launch extras "NUMBER"
 * and "INCOMING_TYPE" or "OUTGOING_TYPE", whose int value is the call id. onCreate binds the SIP
 * service, fills the views through setView and wires the buttons so that answer, hangup, hold,
 * speaker, mute and DTMF go to the service with that call id. Once the receiver registered in
 * onResume is active, a confirmed-state broadcast for the call shows the in-call layout and starts
 * the timer once, and a disconnected-state broadcast finishes the activity. A static proximity
 * listener, shared by every activity added through startProximitySensorForActivity, hides their
 * content while the sensor reads near. onDestroy undoes the binding, wake lock, notification and
 * proximity registration.
 */
package com.calrador.talkjockey.ui.dialpad;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetix.api.ISipService;
import com.normetix.api.SipManager;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.utils.MTAUtils;
import com.calrador.talkjockey.utils.TalkJockeyUtils;
import com.calrador.talkjockey.utils.contacts.QuickContactImage;

import java.util.HashSet;
import java.util.Set;

/**
 * Screen for a single call; the call id set in setView ties its buttons, notification and
 * broadcast filter to that one call.
 */
public class IncomingCallActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "IncomingCallActivity";
    View in_call_layout;
    View out_call_layout;
    ImageView keypad;
    ImageView ans_layout;
    ImageView end_call;
    ImageView declainLayout;
    Chronometer time;
    private TextView conctName;
    private TextView name;
    private TextView inOutCallText;
    private EditText number;
    private Button hidKeyPad;
    private View dialpadLayout;
    private LinearLayout pauseKeypadImgs;
    private LinearLayout pauseKeypadImgsTvs;
    private ImageView zero;
    private ImageView one;
    private ImageView two;
    private ImageView three;
    private ImageView four;
    private ImageView five;
    private ImageView six;
    private ImageView seven;
    private ImageView eight;
    private ImageView nine;
    private ImageView star;
    private ImageView hash;
    private ImageView clear;
    private ImageView speaker;
    private ImageView mute;
    private ImageView pause;
    private ImageView call;
    private ImageView image;
    private ImageView incomingPhoto;
    /**
     * the notification manager.
     */
    private NotificationManager mNotificationManager;
    private TextView nameOutGoing;
    /**
     * notification Id
     */
    public final static int NOTIFICATION_ID = 100;
    /**
     * Taken from the INCOMING_TYPE or OUTGOING_TYPE extra in setView; keeps its default of 0 when
     * the SliderActivity.CALL_STATUS branches run or neither key is present; used both for service
     * calls and to filter call broadcasts.
     */
    private int callId;
    /**
     * wake lock on screen ;
     */
    PowerManager pm;
    PowerManager.WakeLock wl;
    /**
     * The launch extras, passed to setView.
     */
    public Bundle data;
    AudioManager audio;
    /**
     * Last hold flag reported by a confirmed-state broadcast; the pause button asks the service
     * for its negation.
     */
    private boolean onHold;
    /**
     * Makes the chronometer base get set only on the first confirmed broadcast, so later confirmed
     * broadcasts, such as hold changes, do not restart the timer.
     */
    private boolean timerStarted;
    /**
     * SIP service the call actions go to
     */
    private ISipService service;
    /**
     * Sets service when the bind completes and clears it on disconnect; the click handlers call
     * through it.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            service = ISipService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };
    /**
     * the proximity sensor used for switching off the screen
     * when close to the user's cheek
     */
    private static SensorEventListener sProximitySensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Samples with a zero timestamp are dropped before they can change the shared near
            // state.
            if (event.timestamp == 0) {

                return;
            }
            // Stores the result first because proximityNearbyChanged and later
            // startProximitySensorForActivity calls read the static value.
            sLastProximitySensorValueNearby = isProximitySensorNearby(event);

            proximityNearbyChanged();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // ignore
        }
    };

    /**
     * whether the proximity sensor's last sample indicated that the
     * user is NEAR
     */
    private static boolean sLastProximitySensorValueNearby = false;

    /**
     * the activities that depend on the proximity sensor
     */
    private static Set<Activity> sProximityDependentActivities =
            new HashSet<Activity>();

    /**
     * Step order matters: the views are looked up before setView writes to them, and setView sets
     * callId before any button can send it to the service.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.call_layout);
        Intent serviceIntent = new Intent(SipManager.INTENT_SIP_SERVICE);
        serviceIntent.setPackage(getPackageName());
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

        // Commits a flag value of true to the application's shared editor; commit writes
        // synchronously.
        TalkJockeyApplication.mEditor.putBoolean( getString(R.string.balance_request_flag) , true ).commit();

        data=getIntent().getExtras();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        pm= (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Bright screen lock that turns the screen on when acquired and keeps it on briefly after
        // release.
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyPowerLock");
        // Not reference counted, so a single release frees it however many times acquire ran.
        wl.setReferenceCounted(false);

        // Added before the views are found; if another dependent activity already reads near, this
        // window starts hidden.
        startProximitySensorForActivity(this);


        speaker = (ImageView) findViewById(R.id.spk_btn);
        mute = (ImageView) findViewById(R.id.mute_btn);
        keypad = (ImageView) findViewById(R.id.keypad_img);
        pause = (ImageView) findViewById(R.id.pau_res);
        name = (TextView) findViewById(R.id.call_number);
        inOutCallText = (TextView) findViewById(R.id.talkjockey_out_call_id);
        conctName = (TextView) findViewById(R.id.person_name_id);
        nameOutGoing = (TextView) findViewById(R.id.call_number_out_going);
        ans_layout = (ImageView) findViewById(R.id.incoming_answer_layout);
        end_call = (ImageView) findViewById(R.id.end_call_layout);
        declainLayout = (ImageView) findViewById(R.id.declain_call_layout);
        time = (Chronometer) findViewById(R.id.time);
        pauseKeypadImgs = (LinearLayout) findViewById(R.id.pause_keypad_imgs);
        pauseKeypadImgsTvs = (LinearLayout) findViewById(R.id.pause_keypad_imgs_text);
        dialpadLayout = findViewById(R.id.call_dialpad);
        image = (ImageView) findViewById(R.id.cont_photo);
        incomingPhoto = (ImageView) findViewById(R.id.incoming_img_id);
        in_call_layout = findViewById(R.id.incoming_call_layout);
        out_call_layout = findViewById(R.id.outgoing_call_layout);
        // One watcher instance formats both number views as their text is set.
        PhoneNumberFormattingTextWatcher digitFormater = new PhoneNumberFormattingTextWatcher();
        name.addTextChangedListener(digitFormater);
        nameOutGoing.addTextChangedListener(digitFormater);


        setView(data);
        // Lets the call screen show over the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);


        // Wakes the device only when the screen is off.
        this.acquireScreenLock();
        Log.i(TAG, "data: "+data);
        audio=(AudioManager)getSystemService(Context.AUDIO_SERVICE);


        // Answer sends the call id chosen by setView to the bound service.
        ans_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    service.answer(callId);
                } catch (RemoteException e) {
                    Log.e(TAG, "Service can't answer the call");
                }
            }
        });
        end_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    service.hangup(callId);
                } catch (RemoteException e) {
                    Log.e(TAG, "Service can't end the call");
                }
            }
        });
        // Declining and ending both map to hangup on the same call id.
        declainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    service.hangup(callId);
                } catch (RemoteException e) {
                    Log.e(TAG, "Service can't decline the call");
                }
            }
        });
        number = (EditText) this.findViewById(R.id.call_numer_edittext);
        // Keeps the soft keyboard down for the number field, which only receives keypad digits.
        hideKeyboard();

        zero = (ImageView) this.findViewById(R.id.call_zero_btn);
        one = (ImageView) this.findViewById(R.id.call_one_btn);
        two = (ImageView) this.findViewById(R.id.call_two_btn);
        three = (ImageView) this.findViewById(R.id.call_three_btn);
        four = (ImageView) this.findViewById(R.id.call_four_btn);
        five = (ImageView) this.findViewById(R.id.call_five_btn);
        six = (ImageView) this.findViewById(R.id.call_six_btn);
        seven = (ImageView) this.findViewById(R.id.call_seven_btn);
        eight = (ImageView) this.findViewById(R.id.call_eight_btn);
        nine = (ImageView) this.findViewById(R.id.call_nine_btn);
        star = (ImageView) this.findViewById(R.id.call_star_btn);
        hash = (ImageView) this.findViewById(R.id.call_hash_btn);

        hidKeyPad = (Button) this.findViewById(R.id.hide_keypad);

        // These views all go to onClick below, which picks the action by view id.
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
        hidKeyPad.setOnClickListener(this);
        speaker.setOnClickListener(this);
        mute.setOnClickListener(this);
        keypad.setOnClickListener(this);
        pause.setOnClickListener(this);

    }

    /**
     * Acquires only while the screen is off; because the lock is not reference counted, one
     * releaseLock call undoes it.
     */
    public void acquireScreenLock(){
        boolean isScreenOn = pm.isScreenOn(); // check if screen is on
        if (! isScreenOn)
        {
            wl.acquire();
        }
    }

    /**
     * Checks isHeld first, so calling it when acquireScreenLock skipped the acquire is harmless.
     */
    public void releaseLock(){
        if(wl.isHeld())
        {
            wl.release();
        }
    }
    /**
     * Speaker and mute request the opposite of the current AudioManager state, then read
     * AudioManager back for the button's selected state. Hold sends the negation of onHold, but
     * the pause button only changes when the confirmed broadcast reports the new hold flag. One
     * catch covers every RemoteException from the branches.
     */
    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.spk_btn:
                    service.setSpeaker(!audio.isSpeakerphoneOn());
                    speaker.setSelected(audio.isSpeakerphoneOn());
                    break;
                case R.id.mute_btn:
                    service.setMute(!audio.isMicrophoneMute());
                    mute.setSelected(audio.isMicrophoneMute());
                    break;
                case R.id.pau_res:
                    service.hold(callId, !onHold);
                    break;
                case R.id.keypad_img:
                    // The keypad and the pause/keypad rows swap visibility; hide_keypad reverses
                    // it.
                    dialpadLayout.setVisibility(View.VISIBLE);
                    pauseKeypadImgs.setVisibility(View.GONE);
                    pauseKeypadImgsTvs.setVisibility(View.GONE);
                    break;
                case R.id.hide_keypad:
                    dialpadLayout.setVisibility(View.GONE);
                    pauseKeypadImgs.setVisibility(View.VISIBLE);
                    pauseKeypadImgsTvs.setVisibility(View.VISIBLE);
                    break;
                case R.id.call_zero_btn: dtmf("0"); break;
                case R.id.call_one_btn: dtmf("1"); break;
                case R.id.call_two_btn: dtmf("2"); break;
                case R.id.call_three_btn: dtmf("3"); break;
                case R.id.call_four_btn: dtmf("4"); break;
                case R.id.call_five_btn: dtmf("5"); break;
                case R.id.call_six_btn: dtmf("6"); break;
                case R.id.call_seven_btn: dtmf("7"); break;
                case R.id.call_eight_btn: dtmf("8"); break;
                case R.id.call_nine_btn: dtmf("9"); break;
                case R.id.call_star_btn: dtmf("*"); break;
                case R.id.call_hash_btn: dtmf("#"); break;
                default:
                    break;
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Service can't be called for the call action");
        }
    }

    /**
     * Shows the keypad digit and sends it as DTMF on this call
     */
    private void dtmf(String digit) throws RemoteException {
        // The digit is shown before sending, so it stays in the field even if sendDtmf throws.
        insertDigit(digit);
        service.sendDtmf(callId, digit);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i(TAG, "Register BroadcastReceiver");
        // Listens for call changes from the SIP service; the receiver filters on callId.
        registerReceiver(callStutusBroadCastReceiver, new IntentFilter(SipManager.ACTION_CALL_CHANGED));
    }


    //When Incoming call handle number and picture

    private void setView(Bundle extras){
        // Both views get the raw extra; the formatting watcher rewrites the displayed text.
        name.setText(extras.getString("NUMBER"));
        nameOutGoing.setText(extras.getString("NUMBER"));
        String phNum = name.getText().toString();
        String phNumnameOutGoing = nameOutGoing.getText().toString();
        // Contact name looked up with the raw number, not the 011-rewritten one.
        String nameDetailsByNumber = DialerFragment.getNameDetailsByNumber( IncomingCallActivity.this, extras.getString("NUMBER") );
        if( nameDetailsByNumber != "" )
        {
            conctName.setText( nameDetailsByNumber );
        }
        else
        {
            conctName.setText( "" );
        }

        //replace the 011 international prefix with +
        if( phNum.startsWith ( "011" ) )
        {

            // Swaps the leading 011 for +, e.g. "011441234" becomes "+441234"; numbers without
            // that prefix stay as shown.
            phNum            = "+"+ phNum.substring(3,phNum.length());
        }

        if( phNumnameOutGoing.startsWith ( "011" ) )
        {
            phNumnameOutGoing = "+"+phNumnameOutGoing.substring( 3, phNumnameOutGoing.length() );

        }


        // The thumbnail lookup uses the rewritten number; without a thumbnail only the contact
        // image falls back to the default avatar.
        QuickContactImage quickContactImage = new QuickContactImage( this, phNum );
        Bitmap addThumbnail = quickContactImage.addThumbnail();
        if( addThumbnail != null )
        {

            // Converts the pixel dimension back to density-independent units, e.g. 24 px at
            // density 2.0 gives a corner radius of 12.
            int round = (int)( ( this.getResources().getDimension( R.dimen.round_pixels_for_image ) ) / this.getResources().getDisplayMetrics().density );
            addThumbnail = TalkJockeyUtils.getRoundedCornerBitmap( addThumbnail, round );
            image.setImageBitmap( addThumbnail );
            incomingPhoto.setImageBitmap( addThumbnail );
        }
        else
        {
            // incomingPhoto keeps its layout image when there is no thumbnail.
            image.setImageResource( R.drawable.avatar_fc );
        }
            // Branch order sets priority: when SliderActivity.CALL_STATUS is 2, the in-call layout
            // is shown without setting callId or posting a notification; otherwise OUTGOING_TYPE
            // is checked before INCOMING_TYPE, so it wins if both keys are present.
            if(SliderActivity.CALL_STATUS==2 && extras.containsKey("INCOMING_TYPE")){
            in_call_layout.setVisibility(View.GONE);
            out_call_layout.setVisibility(View.VISIBLE);
            inOutCallText.setText(getResources().getText(R.string.in_call));
        }else if(SliderActivity.CALL_STATUS==2 && extras.containsKey("OUTGOING_TYPE")){
            in_call_layout.setVisibility(View.GONE);
            out_call_layout.setVisibility(View.VISIBLE);
            inOutCallText.setText(getResources().getText(R.string.out_call));
        }else if(extras.containsKey("OUTGOING_TYPE")){
            // The extra's value is the SIP call id.
            callId=extras.getInt("OUTGOING_TYPE");
            in_call_layout.setVisibility(View.GONE);
            out_call_layout.setVisibility(View.VISIBLE);
            inOutCallText.setText(getResources().getText(R.string.out_call));
            // Posts the ongoing notification using the text shown in the number view.
            showCallInProgressNotification(name.getText().toString(), callId,"OUTGOING_TYPE");
        }else if(extras.containsKey("INCOMING_TYPE")){
            callId=extras.getInt("INCOMING_TYPE");
            // Incoming calls show the answer/decline layout until a confirmed broadcast swaps it.
            in_call_layout.setVisibility(View.VISIBLE);
            out_call_layout.setVisibility(View.GONE);
            inOutCallText.setText(getResources().getText(R.string.in_call));
            showCallInProgressNotification(name.getText().toString(), callId,"INCOMING_TYPE");
        }
    }

    /**
     * Undoes onCreate and onResume: unregisters the receiver, unbinds the service, releases the
     * lock, removes the notification and drops this activity from proximity handling.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try {
            // Guarded because unregisterReceiver throws IllegalArgumentException for a receiver
            // that is not registered.
            unregisterReceiver(callStutusBroadCastReceiver);
        } catch (IllegalArgumentException e) {
            // the receiver was never registered
        }
        Log.i(TAG, "Un  Register BroadcastReceiver");
        unbindService(connection);
        releaseLock();
        // Only one notification id is used, so this removes the call notification.
        mNotificationManager.cancel(IncomingCallActivity.NOTIFICATION_ID);
        stopProximitySensorForActivity(this);
    }

    /**
     * Volume keys are only logged and return true, so the default handling in super is skipped;
     * all other keys go to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                Log.i(TAG, "aduio level up: " + audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) );

                break;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {

                Log.i(TAG, "aduio level down: " + audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) );

              break;
            }
            default: {
                handled = super.onKeyDown(keyCode, event);
                break;
            }
        }
        return handled;
    }

    /**
     * Inserts the given text at the cursor position of the number field
     *
     * @param digit String containing digit or string
     */
    public void insertDigit(String digit)

    {
        // text box
        Editable mEditable = number.getText();
        // Inserts at the cursor rather than appending, so a moved cursor places the digit
        // mid-text.
        mEditable.insert(number.getSelectionStart(), digit);

    }

    /**
     * Back presses are ignored; the screen is left through finish when the call disconnects.
     */
    @Override
    public void onBackPressed() {}

    /**
     * Put the notification into the status bar
     */
    private void showCallInProgressNotification(String phNum, int callId,
                                                String callType) {
        // Ongoing, so the notification cannot be swiped away while the call lasts.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.call_in_progress)
                .setContentTitle("Call In Progress")
                .setContentText("Number : " + phNum).setOngoing(true);
        // Carries NUMBER and the same type key with the call id, so relaunching through setView
        // takes the same branch.
        Intent intent = new Intent(this, IncomingCallActivity.class);
        intent.putExtra("NUMBER", phNum);
        intent.putExtra(callType, callId);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
        // relaunch uses these extras.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(pi);

        Log.i(TAG, " Show Notification Id :" + NOTIFICATION_ID);
        // mId allows you to update the notification later on.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.getNotification());

    }
    /**
     * Reacts only to the call in callId: a confirmed state records the hold flag, shows the
     * in-call layout and starts the timer once; a disconnected state stops the timer and finishes,
     * which runs the onDestroy cleanup.
     */
    private BroadcastReceiver callStutusBroadCastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            Log.i(TAG, "BroadcastReceiver onReceive");
            Bundle extras = intent.getExtras();
            // Broadcasts for other calls are ignored; getInt returns 0 when the id is absent.
            if (extras.getInt(SipManager.EXTRA_CALL_ID) != callId) {
                return;
            }
            int state = extras.getInt(SipManager.EXTRA_CALL_STATE);
            if (state == SipManager.CALL_STATE_CONFIRMED) {
                onHold = extras.getBoolean(SipManager.EXTRA_CALL_HOLD);
                pause.setSelected(onHold);
                in_call_layout.setVisibility(View.GONE);
                out_call_layout.setVisibility(View.VISIBLE);
                if (!timerStarted) {
                    timerStarted = true;
                    time.setBase(SystemClock.elapsedRealtime());
                    time.start();
                }
            } else if (state == SipManager.CALL_STATE_DISCONNECTED) {
                time.stop();
                finish();
            }
        }
    };

    /**
     * Near means the reading is below the threshold, which is the sensor's maximum range when that
     * is at most 4.001. E.g. a range of 5 reading 3 gives near; a range of 1 reading 1 gives not
     * near, and reading 0 gives near.
     */
    public static Boolean isProximitySensorNearby(final SensorEvent event) {
        float threshold = 4.001f;

        final float distanceInCm = event.values[0];
        final float maxDistance = event.sensor.getMaximumRange();
        if (maxDistance <= threshold) {
            // binary 0/1 and short range sensors
            threshold = maxDistance;
        }
        return distanceInCm < threshold;
    }
    /**
     * Simulates a proximity sensor: when nearby the window goes fullscreen
     * and the content is hidden
     *
     * @param isNearby is true it is simulating a phone close to the ear
     */
    private static void simulateProximitySensorNearby(Activity activity, boolean isNearby) {
        // Hides only the root view set by setContentView, the first child of the content frame,
        // and toggles fullscreen; setAttributes applies the changed flags.
        final Window window = activity.getWindow();
        final WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        final View decorView = ((ViewGroup)window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        if (isNearby) {
            params.flags |=  WindowManager.LayoutParams.FLAG_FULLSCREEN;
            decorView.setVisibility(View.INVISIBLE);
        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            decorView.setVisibility(View.VISIBLE);
        }
        window.setAttributes(params);
    }

    private static void proximityNearbyChanged() {
        // Reads the stored value once and applies it to every dependent activity.
        final boolean isNearby = sLastProximitySensorValueNearby;

        for (Activity a : sProximityDependentActivities) {
            simulateProximitySensorNearby(a, isNearby);
        }
    }

    /**
     * adds a proximity dependant activity, registering the sensor listener
     * for the first one
     * @param activity
     */

    public static synchronized void startProximitySensorForActivity(
            Activity activity) {
        // A duplicate add is logged and ignored, so the set holds each activity once.
        if (sProximityDependentActivities.contains(activity)) {
            Log.i("", "proximity sensor already active for "
                    + activity.getLocalClassName());
            return;
        }

        // Only the first activity registers the listener; without a proximity sensor nothing is
        // registered, but the activity is still added.
        if (sProximityDependentActivities.isEmpty()) {
            final SensorManager sensorManager =
                    (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
            final Sensor sensor = sensorManager.getDefaultSensor(
                    Sensor.TYPE_PROXIMITY);

            if (sensor != null) {
                sensorManager.registerListener(sProximitySensorListener,
                        sensor,
                        SensorManager.SENSOR_DELAY_UI );

                Log.i("", "Proximity sensor detected, registering");
            }
        } else if (sLastProximitySensorValueNearby) {
            // Later activities take on the current near state right away instead of waiting for
            // the next sample.
            simulateProximitySensorNearby(activity, true);
        }

        sProximityDependentActivities.add(activity);
    }

    /**
     * removes a proximity dependant activity, unregistering the sensor
     * listener when none is left
     * @param activity
     */

    public static synchronized void stopProximitySensorForActivity(
            Activity activity) {
        // Shows this activity's content again whether or not it was hidden.
        sProximityDependentActivities.remove(activity);
        simulateProximitySensorNearby(activity, false);

        // After the last activity leaves, the listener is unregistered and the near state is
        // reset, so the next start begins as not near.
        if (sProximityDependentActivities.isEmpty()) {
            final SensorManager sensorManager =
                    (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(sProximitySensorListener);
            sLastProximitySensorValueNearby = false;
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the number field's window token to hide any soft keyboard shown for this window.
        imm.hideSoftInputFromWindow(number.getWindowToken(), 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
}
