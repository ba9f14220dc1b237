package com.dalnonex.android.touchtest.automation.elements;

import android.widget.ProgressBar;

/**
 * A progress bar that is neither a seek bar nor a rating bar: its value is its progress.
 */
public class TTNativeProgressBarElement extends TTNativeElement {

	protected TTNativeProgressBarElement(ProgressBar view, boolean isMainWindowChild) {
		super(view, isMainWindowChild);
	}

	@Override
	public String getValue() {

		ProgressBar progressBar = (ProgressBar)getView();

		// Progress is always a whole number.
		return Integer.toString(progressBar.getProgress());
	}
}
