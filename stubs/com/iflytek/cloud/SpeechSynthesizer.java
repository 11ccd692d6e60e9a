/* Stand-in for iFlytek's TTS SDK and cloud, which can't be had: no audio; the text is logged and completes on
 * the main looper after a time that grows with its length, held by pauseSpeaking, continued by resumeSpeaking. */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

public class SpeechSynthesizer {
	private static final String TAG = "SpeechSynthesizer";
	private static final long MILLIS_PER_CHAR = 200;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private SynthesizerListener listener;
	private long remaining;
	private long startedAt = -1;

	private final Runnable completion = new Runnable() {
		@Override
		public void run() {
			SynthesizerListener done = listener;
			listener = null;
			startedAt = -1;
			done.onCompleted(null);
		}
	};

	public static SpeechSynthesizer createSynthesizer(Context context, InitListener initListener) {
		return new SpeechSynthesizer();
	}

	/**
	 * Ignores every key and value. The SDK applies them to voice, speed, volume and output.
	 */
	public void setParameter(String key, String value) {
	}

	/**
	 * Always returns 0 and never calls onEvent, onBufferProgress or onSpeakProgress, unlike the
	 * SDK.
	 */
	public int startSpeaking(String text, SynthesizerListener synthesizerListener) {
		Log.i(TAG, text);
		handler.removeCallbacks(completion);
		listener = synthesizerListener;
		remaining = MILLIS_PER_CHAR * text.length();
		listener.onSpeakBegin();
		play();
		return 0;
	}

	public void pauseSpeaking() {
		if (startedAt < 0) return;
		handler.removeCallbacks(completion);
		remaining -= SystemClock.uptimeMillis() - startedAt;
		startedAt = -1;
		listener.onSpeakPaused();
	}

	public void resumeSpeaking() {
		if (listener == null || startedAt >= 0) return;
		play();
		listener.onSpeakResumed();
	}

	private void play() {
		startedAt = SystemClock.uptimeMillis();
		handler.postDelayed(completion, remaining);
	}
}
