/*
 * Exposes a SeekBar to automation. Its value is its integer progress, so "42" from setSlider sets
 * the progress to 42 on the UI thread.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.widget.SeekBar;

import com.dalnonex.android.touchtest.automation.TTAutomation;

public class TTNativeSeekBarElement extends TTNativeElement {

	protected TTNativeSeekBarElement(SeekBar view, boolean isMainWindowChild) {
		super(view, isMainWindowChild);
	}
	
	@Override
	public String getValue() {

		SeekBar seekBar = (SeekBar)getView();
		
		return Integer.toString(seekBar.getProgress());
	}
	
	@Override
	public void setSlider(String value) throws Exception {

		final SeekBar seekBar = (SeekBar)getView();

		// Registration brackets the UI-thread change, and the finally block removes it even on
		// failure.
		TTAutomation.addAutomatedView(seekBar);

		try {
			runOnUiThread(new Runnable() {
				
				public void run() {
	
					seekBar.setProgress(Integer.parseInt(value));
				}});
		}
		finally {
			TTAutomation.removeAutomatedView(seekBar);
		}
	}
}
