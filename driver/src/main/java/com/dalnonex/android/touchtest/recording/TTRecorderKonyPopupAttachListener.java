/*
 * Takes over click handling on TextViews. It reads the listener already installed on the view
 * through reflection on Android's private View fields, wraps it in a TTOnClickListener flagged to
 * generate default tap actions, and installs the wrapper in its place. Views of other types are
 * left alone. The over-traversing flag is only recorded on API level 11 and up, and otherwise
 * keeps its previous value.
 */
package com.dalnonex.android.touchtest.recording;

import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.listener.view.TTOnClickListener;

import java.lang.reflect.Field;
import java.util.Map;

public class TTRecorderKonyPopupAttachListener implements TTAttachListener {
  private boolean overTraversingView = false;

  @Override
  public void attachAppropriateListener(View view, Map<Integer, String> methodsByXML) {
    if (view instanceof TextView) {
      TextView textView = (TextView) view;
      View.OnClickListener listener = null;
      // From API 15 the click listener sits in View's ListenerInfo holder, so two private fields
      // are read in turn.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        try {
          Field listenerInfoField = View.class.getDeclaredField("mListenerInfo");
          listenerInfoField.setAccessible(true);
          Object listenerInfo = listenerInfoField.get(textView);
          Field mListenerField = Class.forName("android.view.View$ListenerInfo").getDeclaredField("mOnClickListener");
          mListenerField.setAccessible(true);
          listener = (View.OnClickListener) mListenerField.get(listenerInfo);
        } catch (Exception e) {
          TTLog.log("Unable to retrieve original onClick listener for Android API 15 and above. Skipping. Exception: "
              + e.getMessage());

          // Any reflection failure returns early and leaves the view's own listener in place.
          return;
        }
      } else {
        try {
          // Android API 14 and below
          Field mListenerField = View.class.getDeclaredField("mOnClickListener");
          mListenerField.setAccessible(true);
          listener = (View.OnClickListener) mListenerField.get(view);
        } catch (Exception e) {
          TTLog.log("Unable to retrieve original onClick listener for Android API 14 and below. Skipping. Exception: "
              + e.getMessage());
          return;
        }
      }

      // Wrap the original listener in a TTOnClickListener that generates
      // default tap actions
      TTOnClickListener ttListener =
          (TTOnClickListener) TTOnClickListener.getNewTTOnClickListenerIfNecessary(listener);
      // A null listener, when the view had none, is still wrapped, so the view gains a listener
      // that records taps.
      ttListener.setGenerateDefaultTapActionFromOnClickListener(true);
      view.setOnClickListener(ttListener);
    }
  }

  @Override
  public void setOverTraversingView(boolean isOverTraversingView) {
    // Below API 11 the request is ignored.
    if(TTDevice.getAPILevel() >= 11){
      this.overTraversingView = isOverTraversingView;
    }
  }

  @Override
  public boolean isOverTraversingView() {
    return overTraversingView;
  }

}
