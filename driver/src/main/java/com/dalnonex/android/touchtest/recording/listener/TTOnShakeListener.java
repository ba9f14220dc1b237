package com.dalnonex.android.touchtest.recording.listener;

import com.dalnonex.android.touchtest.recording.TTRecorder;

/*
 * Receives the shakes detected by TTShakeDetector and records them.
 */
public class TTOnShakeListener {

	public void onShake() {
		TTRecorder.recordShake();
	}
}
