package com.dalnonex.android.touchtest.recording;

import android.widget.EditText;

/**
 * Brackets a text change made by the app (setText, setInputType) on an EditText. While the field
 * is marked, its TTTextWatcher does not take the change for typing, so no "type" action repeats
 * what the recorded taps already did.
 */
public class TTEditTextRecorderHelper {

  public void beforeSetText(EditText editText) {
    TTRecorder.addEditTextElement(editText);
  }

  public void afterSetText(EditText editText) {
    TTRecorder.removeEditTextElement(editText);
  }
}
