/*
 * Types text into an EditText by tapping it for focus, clearing it on the UI thread, then sending
 * one key press per character and checking after each press that the field holds exactly the typed
 * prefix. On the first mismatch it stops pressing keys, taps again, and writes each remaining
 * prefix whole through TTEditTextWriter on the UI thread, pausing 400 ms per step, then requests
 * focus on the field.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.widget.EditText;

import com.dalnonex.android.touchtest.automation.TTAutomation;

import java.util.HashMap;

public class TTNativeEditTextElement extends TTNativeTextViewElement {

	protected TTNativeEditTextElement(EditText view, boolean inMainWindow) {
		super(view, inMainWindow);
	}

	@Override
	public String getHint() {
		EditText view = (EditText) getView();
		if (view.getHint() == null) {
			return null;
		} else {
			return view.getHint().toString();
		}
	}
	
	@Override
	public void type(String text) throws Exception {
		// Give focus to this element
		HashMap<String, String> tapParams = new HashMap<String, String>();
		tapWithOptions(tapParams);
		// Workaround: clear text field first

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((EditText) getView()).setText("");
            }
        });

		try {
			Thread.sleep(400);
		} catch (InterruptedException e1) {
		}

		EditText e = (EditText) getView();
		String expectedText = "";
		boolean errorOccurredDuringTyping = false;

		int i;
		for (i = 0; i < text.length(); i++) {
			TTAutomation.keyPress(text.substring(i, i+1));
			expectedText = text.substring(0, i + 1);
			// The whole field is compared with the prefix, so any missing or extra character
			// triggers the fallback.
			if (!(e.getText().toString().equals(expectedText))) {
				errorOccurredDuringTyping = true;
				// Advancing i lets the fallback, which starts at i-1, rewrite the prefix ending at
				// the failed character: for "abc" failing at i=2, i becomes 3 and the fallback
				// starts at 2 writing "abc".
				i++;
				break;
			}
			try {
				Thread.sleep(400);
			} catch (InterruptedException e1) {
			}
		}

		if (errorOccurredDuringTyping) {
			// Change approach and use runnables
			// Give focus to this element
			tapParams = new HashMap<String, String>();
			tapWithOptions(tapParams);

			for (i = i-1; i < text.length(); i++) {
				expectedText = text.substring(0, i + 1);
                runOnUiThread(new TTEditTextWriter(e, expectedText));
				try {
					Thread.sleep(400);
				} catch (InterruptedException e1) {
				}
			}

		}
		finishTyping();
	}

	/**
	 * Leaves the focus on the field once the text is in, as a user's typing would.
	 */
	private void finishTyping() throws Exception {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getView().requestFocus();
			}
		});
	}

}
