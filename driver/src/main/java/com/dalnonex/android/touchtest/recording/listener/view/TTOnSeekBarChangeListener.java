/*
 * Wraps a SeekBar listener so that a drag is recorded as one "setSlider" action and automated
 * moves look user-made. Progress callbacks only adjust fromUser. The action is recorded when
 * tracking stops, using the bar's progress at that moment, after the app's listener has handled
 * the stop.
 */
package com.dalnonex.android.touchtest.recording.listener.view;

import android.widget.SeekBar;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.recording.TTRecorder;

public final class TTOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
	private SeekBar.OnSeekBarChangeListener m_inner;

	public TTOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
		m_inner = listener;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// This check runs whether or not recording is on, unlike the rating bar wrapper.
		if (TTAutomation.isAutomatedView(seekBar)) {
			TTLog.log("onProgressChanged() called by an internal \"setSlider\" action; setting the \"fromUser\" parameter to true.");
			fromUser = true;
		} else {
			TTLog.log("onProgressChanged() called by some other action (possibly programmatic).");
		}

		m_inner.onProgressChanged(seekBar, progress, fromUser);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		m_inner.onStartTrackingTouch(seekBar);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		m_inner.onStopTrackingTouch(seekBar);

		if (TTRecorder.isRecording()) {
			TTLog.log("Recording \"setSlider\" action.");
			TTRecorder.recordSetSlider(seekBar, seekBar.getProgress());
		}
	}
}
