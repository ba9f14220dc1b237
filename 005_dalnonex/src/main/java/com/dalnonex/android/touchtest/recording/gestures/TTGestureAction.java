/*
 * Holds one recorded touch gesture: a down event, the events that follow it, an up event, and the
 * gesture's action name, option name, target view, screen offset and extra data. add sorts each
 * MotionEvent by its action code. It refuses anything that arrives before a down, and it refuses a
 * second down. The gesture is complete once both down and up are set. toJSON writes down, moves
 * and up in order as a JSON array, each shifted by the view's current screen location, and
 * getPrecision puts that array in a one-entry map.
 */
package com.dalnonex.android.touchtest.recording.gestures;

import android.view.MotionEvent;
import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.android.view.TTMotionEvent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TTGestureAction
{
  /**
   * Stays "unknown" until a detector names the gesture; TTGestureDetector treats "unknown" as not
   * yet classified.
   */
  private String m_action = "unknown";
  private String m_optionName;
  private View m_view = null;
  /**
   * Screen position of the view found under the down event; TTGestureDetector subtracts these from
   * each stored event copy.
   */
  private int m_xOffset, m_yOffset;
  private Object m_extraInfo;

  private MotionEvent m_down = null;
  /**
   * Holds ACTION_MOVE and every other non-down, non-up action code, in arrival order.
   */
  private List<MotionEvent> m_moves = new LinkedList<MotionEvent>();
  private MotionEvent m_up = null;

  /**
   * Starts true; once cleared, TTGestureDetector drops the gesture from its queue and its send
   * ignores it.
   */
  private boolean m_valid = true;
  /**
   * Set by each of the down, move and up setters, so it is the last event added; the pan timing
   * checks compare its event time with the current uptime.
   */
  protected MotionEvent m_mostRecentEvent;

  public TTGestureAction()
  {
    m_xOffset = 0;
    m_yOffset = 0;
  }

  public void setExtraInfo(Object o)
  {
    m_extraInfo = o;
  }

  public Object getExtraInfo()
  {
    return m_extraInfo;
  }

  public void setAction(String action)
  {
    m_action = action;
  }

  public String getAction()
  {
    return m_action;
  }

  public void setOptionName(String description)
  {
    m_optionName = description;
  }

  public String getOptionName()
  {
    return m_optionName;
  }

  public View getView()
  {
    return m_view;
  }

  public void setView(View view)
  {
    m_view = view;
  }

  public int getXOffset()
  {
    return m_xOffset;
  }

  public void setXOffset(int xOff)
  {
    m_xOffset = xOff;
  }

  public int getYOffset()
  {
    return m_yOffset;
  }

  public void setYOffset(int yOff)
  {
    m_yOffset = yOff;
  }

  public void setValid(boolean valid)
  {
    m_valid = valid;
  }

  public boolean isValid()
  {
    return m_valid;
  }

  /**
   * Moves are not needed: a down followed directly by an up is complete.
   */
  public boolean isComplete()
  {
    if (((m_down != null) & (m_up != null)))
    {
      return true;
    }
    return false;
  }

  public void setDownEvent(MotionEvent e)
  {
    m_down = e;
    m_mostRecentEvent = e;
  }

  public MotionEvent getDownEvent()
  {
    return m_down;
  }

  public void addMoveEvent(MotionEvent e)
  {
    m_moves.add(e);
    m_mostRecentEvent = e;
  }

  public void setUpEvent(MotionEvent e)
  {
    m_up = e;
    m_mostRecentEvent = e;
  }

  public MotionEvent getUpEvent()
  {
    return m_up;
  }

  public List<MotionEvent> getMoveEvents()
  {
    return m_moves;
  }

  public MotionEvent getMostRecentEvent()
  {
    return m_mostRecentEvent;
  }

  /**
   * A second ACTION_DOWN is logged and dropped, so the first down is kept. Any event before a down
   * is dropped, and a later up replaces an earlier one. The switch uses getAction, which keeps the
   * pointer index, so a second finger's pointer-down (action 5 with index 1, giving 0x105) falls
   * to default and is stored as a move.
   */
  public void add(MotionEvent e)
  {
    switch (e.getAction())
    {
      case MotionEvent.ACTION_DOWN:
        if (getDownEvent() != null)
        {
          TTLog.log("ACTION_DOWN already assigned.");
          return;
        }
        setDownEvent(e);
        break;

      case MotionEvent.ACTION_UP:
        if (getDownEvent() == null)
        {
          TTLog.log("No ACTION_DOWN while adding ACTION_UP");
          return;
        }
        setUpEvent(e);
        break;

      case MotionEvent.ACTION_MOVE:
        if (getDownEvent() == null)
        {
          TTLog.log("No ACTION_DOWN while adding ACTION_MOVE");
          return;
        }
        addMoveEvent(e);
        break;

      default:
        if (getDownEvent() == null)
        {
          TTLog.log("No ACTION_DOWN while adding MotionEvent: " + e.getAction());
          return;
        }
        addMoveEvent(e);
    }

  }

  /**
   * Shifts the stored events in place, so anyone holding these same MotionEvent objects sees the
   * new coordinates.
   */
  public void offsetLocation(float deltaX, float deltaYd)
  {
    if (m_down != null)
    {
      m_down.offsetLocation(deltaX, deltaYd);
    }
    for (MotionEvent me : m_moves)
    {
      me.offsetLocation(deltaX, deltaYd);
    }
    if (m_up != null)
    {
      m_up.offsetLocation(deltaX, deltaYd);
    }
  }

  /**
   * Returns "" when down or up is missing. Example: down, two moves and up give "[d,m1,m2,u]",
   * with one comma before every event after the first.
   */
  public String toJSON()
  {
    StringBuilder precisionBuilder = new StringBuilder();
    if (m_down == null || m_up == null)
      return "";

    precisionBuilder.append("[");
    precisionBuilder.append(serializeMotionEvent(m_down));
    for (MotionEvent motionEvent : m_moves)
    {
      precisionBuilder.append(",");
      precisionBuilder.append(serializeMotionEvent(motionEvent));
    }
    precisionBuilder.append(",");
    precisionBuilder.append(serializeMotionEvent(m_up));
    precisionBuilder.append("]");
    return precisionBuilder.toString();
  }

  /**
   * The view's location is read when serializing, not when recording, so a view that has moved
   * since gives a different offset; with no view both offsets are zero.
   */
  protected String serializeMotionEvent(MotionEvent event)
  {
    int xOffset = 0;
    int yOffset = 0;
    if (m_view != null)
    {
      int[] locationOnScreen = new int[2];
      m_view.getLocationOnScreen(locationOnScreen);
      xOffset = locationOnScreen[0];
      yOffset = locationOnScreen[1];
    }
    return TTMotionEvent.serializeEvent(event, xOffset, yOffset);
  }

  /**
   * A new map on each call; for an incomplete gesture the value is "".
   */
  public Map<String, String> getPrecision(String optionName)
  {
    Map<String, String> optionsMap = new HashMap<String, String>();
    String precision = toJSON();
    optionsMap.put(optionName, precision);
    return optionsMap;
  }
}
