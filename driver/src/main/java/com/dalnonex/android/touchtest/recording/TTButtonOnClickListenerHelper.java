/*
 * Replaces a button's click listener with the wrapper the factory returns for the given listener;
 * the cast fails unless that result is a TTOnClickListener.
 */
package com.dalnonex.android.touchtest.recording;

import android.view.View;
import android.widget.Button;

import com.dalnonex.android.touchtest.recording.listener.view.TTOnClickListener;

public class TTButtonOnClickListenerHelper {
  public static void wrapOnClickListener(Button button, View.OnClickListener wrappedListener) {
    button.setOnClickListener((TTOnClickListener) TTOnClickListener.getNewTTOnClickListenerIfNecessary(wrappedListener));
  }
}
