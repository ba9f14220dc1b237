package com.dalnonex.android.touchtest.recording;

import android.view.View;

import java.util.Map;

/**
 * Attaches the recording listeners to a view. TTRecorder calls it for every view of a walked
 * hierarchy; the over-traversing flag tells the walk not to descend into the view just handled.
 */
public interface TTAttachListener {

  /**
   * @param view the view to instrument
   * @param methodsByXML the onClick handler names declared in XML layouts, keyed by view id
   */
  public void attachAppropriateListener(View view, Map<Integer, String> methodsByXML);

  public void setOverTraversingView(boolean overTraversingView);

  public boolean isOverTraversingView();
}
