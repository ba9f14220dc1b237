/*
 * Wraps a RatingBar listener so that rating changes are recorded as "setSlider" actions and
 * automated changes look user-made to the app. While recording, only user changes are recorded,
 * and the call is then forwarded unchanged. Otherwise, changes on views TTAutomation marks as
 * automated reach the app's listener with fromUser set to true.
 */
package com.dalnonex.android.touchtest.recording.listener.view;

import android.widget.RatingBar;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.recording.TTRecorder;

public final class TTOnRatingBarChangeListener implements RatingBar.OnRatingBarChangeListener {
	private RatingBar.OnRatingBarChangeListener m_inner;

	public TTOnRatingBarChangeListener(RatingBar.OnRatingBarChangeListener listener) {
		m_inner = listener;
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		if (TTRecorder.isRecording()) {
			if (fromUser) {
				TTLog.log("Recording \"setSlider\" action.");
				// The bar's rating is cast to int, so 3.5 stars is recorded as 3.
				TTRecorder.recordSetSlider(ratingBar, (int) ratingBar.getRating());
			}
			m_inner.onRatingChanged(ratingBar, rating, fromUser);
		} else {
			if (TTAutomation.isAutomatedView(ratingBar)) {
				TTLog.log("onRatingChanged() called by an internal \"setSlider\" action; setting the \"fromUser\" parameter to true.");
				fromUser = true;
			} else {
				TTLog.log("onRatingChanged() called by some other action (possibly programmatic).");
			}

			m_inner.onRatingChanged(ratingBar, rating, fromUser);
		}
	}
}
