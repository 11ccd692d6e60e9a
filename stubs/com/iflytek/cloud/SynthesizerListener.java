/* Stand-in for iFlytek's SDK, which can't be had: see SpeechSynthesizer. */
package com.iflytek.cloud;

import android.os.Bundle;

public interface SynthesizerListener {
	void onEvent(int eventType, int arg1, int arg2, Bundle obj);

	void onSpeakBegin();

	void onSpeakPaused();

	void onSpeakResumed();

	void onCompleted(SpeechError error);

	void onBufferProgress(int percent, int beginPos, int endPos, String info);

	void onSpeakProgress(int percent, int beginPos, int endPos);
}
