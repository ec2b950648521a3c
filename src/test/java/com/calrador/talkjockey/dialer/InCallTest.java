package com.calrador.talkjockey.dialer;

import static com.calrador.talkjockey.Home.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.calrador.talkjockey.AppTestRunner;
import com.calrador.talkjockey.Home;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.ui.dialpad.IncomingCallActivity;
import com.calrador.talkjockey.ui.dialpad.IncomingCallActivity_TJ;
import com.normetix.api.SipManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppTestRunner.class)
public class InCallTest {

	private static IncomingCallActivity dial(String number) throws Exception {
		SliderActivity home = Home.signInWithBob();
		((EditText) home.findViewById(R.id.dial_numer_edittext)).setText(number);
		home.findViewById(R.id.dialer_call_btn).performClick();
		Home.idle();
		return Home.callScreen();
	}

	private static IncomingCallActivity ring(String from) throws Exception {
		Home.signInWithBob();
		// Delivered as the SIP layer's broadcast, with the caller's number as the remote.
		Home.network(SipManager.ACTION_INCOMING_CALL, SipManager.EXTRA_REMOTE, from);
		return Home.callScreen();
	}

	@Test
	public void connectedCallRunsTheTimerAndItsControlsReachTheCallUntilEnded() throws Exception {
		IncomingCallActivity screen = dial("15550001111");
		View root = screen.getWindow().getDecorView();
		root.dispatchWindowVisibilityChanged(View.VISIBLE); // the platform's "window shown", which Robolectric skips
		// Moves the main looper clock forward. The timer must stay at 00:00 while the call still
		// rings out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("00:00", text(root, R.id.time)); // still ringing out
		Home.remoteAnswer(Home.callId(screen));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Three seconds after the answer the timer shows 00:03, so it counts from the answer, not
		// from the dial.
		assertEquals("00:03", text(root, R.id.time));

		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		screen.findViewById(R.id.mute_btn).performClick();
		// Mute and speaker must change the platform's audio state, not just the buttons.
		assertTrue(audio.isMicrophoneMute());
		screen.findViewById(R.id.spk_btn).performClick();
		assertTrue(audio.isSpeakerphoneOn());
		screen.findViewById(R.id.pau_res).performClick();
		Home.idle();
		assertTrue(screen.findViewById(R.id.pau_res).isSelected());

		screen.findViewById(R.id.keypad_img).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.call_dialpad).getVisibility());
		screen.findViewById(R.id.call_five_btn).performClick();
		assertEquals("5", text(root, R.id.call_numer_edittext));
		// The digit has to reach the call as DTMF, which SipService logs.
		assertTrue(ShadowLog.getLogsForTag("SipService").stream().anyMatch(l -> l.msg.endsWith("DTMF 5")));

		screen.findViewById(R.id.end_call_layout).performClick();
		Home.idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void incomingCallRingsWithNumberAndNameAndAnswers() throws Exception {
		IncomingCallActivity screen = ring(Home.BOB_DIGITS);
		assertEquals("Bob", text(screen.getWindow().getDecorView(), R.id.person_name_id));
		// The number is shown formatted, so only its digits are compared.
		assertEquals(Home.BOB_DIGITS, text(screen.getWindow().getDecorView(), R.id.call_number).replaceAll("[^0-9]", ""));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.incoming_call_layout).getVisibility());
		screen.findViewById(R.id.incoming_answer_layout).performClick();
		Home.idle();
		assertEquals(View.GONE, screen.findViewById(R.id.incoming_call_layout).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.outgoing_call_layout).getVisibility());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void declinedCallClosesTheScreen() throws Exception {
		IncomingCallActivity screen = ring(Home.BOB_DIGITS);
		screen.findViewById(R.id.declain_call_layout).performClick();
		Home.idle();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void otherCallScreenOpensAndClosesWithItsNotification() throws Exception {
		Intent call = new Intent(Home.app(), IncomingCallActivity_TJ.class).putExtra("NUMBER", Home.BOB_DIGITS)
				.putExtra("INCOMING_TYPE", 1);
		ActivityController<IncomingCallActivity_TJ> screen = Robolectric.buildActivity(IncomingCallActivity_TJ.class,
				call).setup();
		NotificationManager nm = (NotificationManager) Home.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The screen keeps exactly one notification while it is open, and destroying it must
		// remove that notification.
		assertEquals(1, shadowOf(nm).size());
		screen.get().findViewById(R.id.keypad_img).performClick();
		screen.pause().stop().destroy();
		assertEquals(0, shadowOf(nm).size());
	}
}
