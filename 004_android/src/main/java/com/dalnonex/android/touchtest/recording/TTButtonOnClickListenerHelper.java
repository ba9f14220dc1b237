package com.dalnonex.android.touchtest.recording;

import android.view.View;
import android.widget.Button;

import com.dalnonex.android.touchtest.recording.listener.view.TTOnClickListener;

public class TTButtonOnClickListenerHelper {
  public static void wrapOnClickListener(Button noClick, View.OnClickListener wrappedListener) {
    // The cast requires the factory to return a TTOnClickListener; anything else throws
    // ClassCastException.
    noClick.setOnClickListener((TTOnClickListener) TTOnClickListener.getNewTTOnClickListenerIfNecessary(wrappedListener));
  }
}
