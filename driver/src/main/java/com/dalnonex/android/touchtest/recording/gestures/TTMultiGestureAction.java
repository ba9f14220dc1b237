/*
 * Several recorded gestures treated as one; TTGestureDetector uses it to send an unnamed tap and
 * the following double tap together. add appends a part. offsetLocation and toJSON work on the
 * parts instead of the inherited single-gesture events.
 */
package com.dalnonex.android.touchtest.recording.gestures;

import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.List;

public class TTMultiGestureAction extends TTGestureAction
{
  List<TTGestureAction> m_actions;

  public TTMultiGestureAction()
  {
    super();
    m_actions = new LinkedList<TTGestureAction>();
  }

  public void add(TTGestureAction a)
  {
    // The view and most recent event follow the last part added.
    m_actions.add(a);
    setView(a.getView());
    mostRecentEvent = a.getMostRecentEvent();
  }

  @Override
  public void offsetLocation(float deltaX, float deltaY)
  {
    for (TTGestureAction t : m_actions)
    {
      t.offsetLocation(deltaX, deltaY);
    }
  }

  @Override
  public String toJSON()
  {
    StringBuilder precisionBuilder = new StringBuilder();
    precisionBuilder.append("[");
    boolean firstLoop = true;
    for (TTGestureAction action : m_actions)
    {
      if (!action.isComplete())
        continue;

      if (!firstLoop)
        precisionBuilder.append(",");
      firstLoop = false;
      precisionBuilder.append(eventToJSON(action.getDownEvent()));
      for (MotionEvent motionEvent : action.getMoveEvents())
      {
        precisionBuilder.append(",");
        precisionBuilder.append(eventToJSON(motionEvent));
      }
      precisionBuilder.append(",");
      precisionBuilder.append(eventToJSON(action.getUpEvent()));
    }
    precisionBuilder.append("]");
    return precisionBuilder.toString();
  }

}
