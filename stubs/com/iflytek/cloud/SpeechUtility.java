/* Stand-in for iFlytek's SDK, which can't be had: see SpeechSynthesizer. */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
	/**
	 * Ignores both arguments, unlike the SDK.
	 */
	public static SpeechUtility createUtility(Context context, String params) {
		return new SpeechUtility();
	}
}
