/* Stand-in for iFlytek's SDK, which can't be had: see SpeechSynthesizer. */
package com.iflytek.cloud;

public interface InitListener {
}
