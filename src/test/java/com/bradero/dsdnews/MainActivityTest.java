/*
 * Robolectric tests of MainActivity. News is delivered over MQTT topic "GF" as JSON with "t"
 * (time) and "x" (text), and arrival is measured by counting a fixed log line MainActivity writes
 * in its handler. The speech stub logs each text it starts, which gives the spoken order. The
 * button background resource shows the state: btn1 while playing and btn2 while paused.
 */
package com.bradero.dsdnews;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.drawable.*;
import android.telephony.*;
import android.view.*;
import android.widget.*;

import dsd.lib.mqtt.DsdMqttClient;

import java.time.Duration;
import java.util.*;
import java.util.stream.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Spoken as is, but listed without the leading comma. This matches the time-comma-content form
	 * of "t,A".
	 */
	private static final String GREETING = ",大数据财经，实时追踪全球财经要闻！";
	private MainActivity activity;
	private ListView listView;
	private ImageButton button;

	@Before
	public void launch() {
		// setup() takes the activity through create, start and resume, so the greeting row and the
		// status-bar tint already exist.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		listView = activity.findViewById(R.id.list_view);
		button = activity.findViewById(R.id.start_and_stop_button);
	}

	@Test
	public void launchListsAndSpeaksTheGreeting() {
		View row = listView.getAdapter().getView(0, null, listView);
		assertEquals(GREETING.substring(1), ((TextView) row.findViewById(R.id.content)).getText().toString());
		assertEquals(R.drawable.btn1, buttonImage());
		assertEquals(asList(GREETING), spoken());
		assertEquals(News.isReaded, item(0).getReadStatus());
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// SystemBarTintManager adds its view with addView, so it is expected as the decor view's
		// last child.
		View tint = decor.getChildAt(decor.getChildCount() - 1);
		assertEquals(View.VISIBLE, tint.getVisibility());
		assertEquals(activity.getColor(R.color.statusbar_bg), ((ColorDrawable) tint.getBackground()).getColor());
	}

	@Test
	public void newsGoesOnTopAndIsSpokenOldestFirst() throws Exception {
		// Calls the callback off the main thread with event 8, the code DsdMqttClientTest sees for
		// a received message.
		Thread mqtt = new Thread(() -> activity.mqttCallBack(8, "GF", "{\"t\":\"t\",\"x\":\"A\"}", 1));
		mqtt.start();
		mqtt.join();
		// The item is already in the adapter before the main looper runs anything.
		assertEquals(1, listView.getAdapter().getCount());
		// Runs A's pending handler step before B arrives.
		shadowOf(getMainLooper()).idle();
		receive("B");
		assertEquals("B", item(0).getContent());
		assertEquals("A", item(1).getContent());
		// Sixty seconds of looper time is plenty for the stub, since "t,A" is 3 chars × 200 ms =
		// 600 ms. Speaking is oldest first, although the list is newest first.
		speakFor(60);
		assertEquals(asList(GREETING, "t,A", "t,B"), spoken());
	}

	@Test
	public void keepsTheFiveNewestAndDropsMalformedNews() throws Exception {
		// The null entry becomes a non-JSON message. It still counts toward the expected handled
		// total, so a malformed message must reach the handler without adding a row.
		receive("1", "2", "3", "4", "5", "6", null);
		assertEquals(5, listView.getAdapter().getCount());
		assertEquals("6", item(0).getContent());
		// Of six items, "1" is the one dropped.
		assertEquals("2", item(4).getContent());
	}

	@Test
	public void tappedItemIsSpokenAtOnce() throws Exception {
		// Pauses first, to show that a tap speaks even while paused and switches the button back
		// to playing.
		button.performClick();
		receive("C");
		listView.performItemClick(null, 0, 0);
		assertEquals(asList(GREETING, "t,C"), spoken());
		assertEquals(News.isReaded, item(0).getReadStatus());
		assertEquals(R.drawable.btn1, buttonImage());
	}

	@Test
	public void stopButtonPausesAndResumes() throws Exception {
		button.performClick();
		assertEquals(R.drawable.btn2, buttonImage());
		receive("D");
		speakFor(60);
		assertEquals(asList(GREETING), spoken());
		button.performClick();
		assertEquals(R.drawable.btn1, buttonImage());
		receive("E");
		// Even after resuming, nothing new is spoken until looper time advances.
		assertEquals(asList(GREETING), spoken());
		speakFor(60);
		assertEquals(asList(GREETING, "t,D", "t,E"), spoken());
	}

	@Test
	public void phoneCallPausesAndIdleResumesOnlyWhatItPaused() {
		ShadowTelephonyManager telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
		// Ringing pauses playback, and idle resumes it.
		telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(R.drawable.btn2, buttonImage());
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(R.drawable.btn1, buttonImage());
		// This pause is the user's, so a later call ending must not resume it.
		button.performClick();
		telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(R.drawable.btn2, buttonImage());
	}

	@Test
	public void backKeyOpensTheHomeScreen() {
		// The back key must be consumed and must open the home screen instead of finishing the
		// activity.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(activity.isFinishing());
	}

	/** Publishes each text as news at time "t" (null: not JSON) on "GF"; waits until they are handled. */
	private void receive(String... texts) throws Exception {
		// handled() counts across the whole test, so the target is the current count plus one per
		// text.
		long expected = handled() + texts.length;
		for (String text : texts) {
			String message = text == null ? "not json" : "{\"t\":\"t\",\"x\":\"" + text + "\"}";
			DsdMqttClient.getInstance().dsdMqttPublish("GF", message, message.length(), 0, false);
		}
		// Polls for up to 5 s (100 × 50 ms). Each round idles the main looper so posted handler
		// steps can run.
		for (int i = 0; i < 100 && handled() < expected; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals(expected, handled());
	}

	private long handled() {
		return ShadowLog.getLogsForTag("MainActivity").stream().filter(log -> log.msg.equals("在handler里面")).count();
	}

	private News item(int position) {
		return (News) listView.getAdapter().getItem(position);
	}

	private int buttonImage() {
		// The drawable resource the button's current background was loaded from.
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	private static List<String> spoken() {
		// The stub logs each text when it starts speaking, so the log order is the speaking order.
		return ShadowLog.getLogsForTag("SpeechSynthesizer").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	private static void speakFor(int seconds) {
		// Advances the main looper's clock, which runs the stub's delayed completions.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
