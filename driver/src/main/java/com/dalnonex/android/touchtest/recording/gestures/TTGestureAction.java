/*
 * Collects the MotionEvents of one touch gesture: a single down event, any number of move events
 * and an up event. It also holds the recorded action name, an option name, the target view and x/y
 * offsets, and turns the finished gesture into a JSON array. Events usually arrive through add,
 * which files each one by its action and logs and drops any event that comes before a down event.
 * toJSON gives output only once both down and up are set. eventToJSON places each event relative
 * to the attached view's screen position, and offsetLocation changes the stored events in place.
 */
package com.dalnonex.android.touchtest.recording.gestures;

import android.view.MotionEvent;
import android.view.View;

import com.dalnonex.android.touchtest.TTAppAction;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.android.view.MotionEventBuilder;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TTGestureAction
{
	/**
	 * Holds TTAppAction.UNKNOWN's string form until setAction replaces it.
	 */
	private String action = TTAppAction.UNKNOWN.toString();
	private String optionName;
	private View view = null;
	private int xOffset;
	private int yOffset;
	private boolean valid;
	private MotionEvent downEvent = null;
	private List<MotionEvent> moveEvents = new LinkedList<MotionEvent>();
	private MotionEvent upEvent = null;
	/**
	 * Tracks whichever down, move or up setter ran last, by call order rather than event time;
	 * protected so subclasses can read it directly.
	 */
	protected MotionEvent mostRecentEvent;
	private Object extraInfo;

	public TTGestureAction()
	{
		this.xOffset = 0;
		this.yOffset = 0;
		valid = true;
	}

	public void setExtraInfo(Object info)
	{
		extraInfo = info;
	}

	public Object getExtraInfo()
	{
		return extraInfo;
	}

	public void setAction(String aValue)
	{
		action = aValue;
	}

	public String getAction()
	{
		return action;
	}

	public void setOptionName(String aValue)
	{
		optionName = aValue;
	}

	public String getOptionName()
	{
		return optionName;
	}

	public View getView()
	{
		return view;
	}

	public void setView(View m_view)
	{
		this.view = m_view;
	}

	public int getXOffset()
	{
		return xOffset;
	}

	public void setXOffset(int xOffset)
	{
		this.xOffset = xOffset;
	}

	public int getYOffset()
	{
		return yOffset;
	}

	public void setYOffset(int yOffset)
	{
		this.yOffset = yOffset;
	}

	public void setValid(boolean aValid)
	{
		valid = aValid;
	}

	public boolean isValid()
	{
		return valid;
	}

	public boolean isComplete()
	{
		// The non-short-circuit & on two booleans gives the same result as && here; move events
		// play no part in whether a gesture counts as complete.
		return ((downEvent != null) & (upEvent != null));
	}

	public void setDownEvent(MotionEvent aValue)
	{
		downEvent = aValue;
		mostRecentEvent = aValue;
	}

	public MotionEvent getDownEvent()
	{
		return downEvent;
	}

	public void addMoveEvent(MotionEvent aValue)
	{
		moveEvents.add(aValue);
		mostRecentEvent = aValue;
	}

	public void setUpEvent(MotionEvent aValue)
	{
		upEvent = aValue;
		mostRecentEvent = aValue;
	}

	public MotionEvent getUpEvent()
	{
		return upEvent;
	}

	public List<MotionEvent> getMoveEvents()
	{
		return moveEvents;
	}

	public MotionEvent getMostRecentEvent()
	{
		return mostRecentEvent;
	}

	/**
	 * Routing uses the raw getAction() value, so pointer-down and pointer-up events of a second
	 * finger carry index bits, fall into the default branch and are stored as moves.
	 */
	public void add(MotionEvent motionEvent)
	{
		switch (motionEvent.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// A second ACTION_DOWN is logged and ignored, so the first down event is kept.
			if (getDownEvent() == null)
			{
				setDownEvent(motionEvent);
			}
			else
			{
				// Should probably never get here
				TTLog.log("ACTION_DOWN already assigned.");
			}
			break;

		case MotionEvent.ACTION_UP:
			// Each ACTION_UP after a down replaces any earlier up event, so the last one wins.
			if (getDownEvent() != null)
			{
				setUpEvent(motionEvent);
			}
			else
			{
				// Should probably never get here
				TTLog.log("No ACTION_DOWN while adding ACTION_UP");
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (getDownEvent() != null)
			{
				addMoveEvent(motionEvent);
			}
			else
			{
				// Should probably never get here
				TTLog.log("No ACTION_DOWN while adding ACTION_MOVE");
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		default:
			if (getDownEvent() != null)
			{
				// ACTION_CANCEL and any other action are added as a move event.
				addMoveEvent(motionEvent);
			}
			else
			{
				// Should probably never get here
				TTLog.log("No ACTION_DOWN while adding MotionEvent: " + motionEvent.getAction());
			}
			break;
		}

	}

	/**
	 * Shifts every stored event in place by the same delta, so a down at (10,20) offset by (5,-3)
	 * becomes (15,17); a null down or up event is skipped.
	 */
	public void offsetLocation(float aXDelta, float aYDelta)
	{
		if (downEvent != null)
		{
			downEvent.offsetLocation(aXDelta, aYDelta);
		}
		for (MotionEvent motionEvent : moveEvents)
		{
			motionEvent.offsetLocation(aXDelta, aYDelta);
		}
		if (upEvent != null)
		{
			upEvent.offsetLocation(aXDelta, aYDelta);
		}
	}

	public String toJSON()
	{
		StringBuilder result = new StringBuilder();
		// A down, two moves and an up give "[d,m1,m2,u]"; a gesture that lacks either the down or
		// the up event gives the empty string instead.
		if ((downEvent != null) && (upEvent != null))
		{
			result.append("[");
			result.append(eventToJSON(downEvent));
			for (MotionEvent motionEvent : moveEvents)
			{
				result.append(",");
				result.append(eventToJSON(motionEvent));
			}
			result.append(",");
			result.append(eventToJSON(upEvent));
			result.append("]");
		}
		else
		{
			return "";
		}
		return result.toString();
	}

	protected String eventToJSON(MotionEvent e)
	{
		int locationX = 0;
		int locationY = 0;
		
		// Without a view the origin stays (0,0); otherwise the view's on-screen top-left corner is
		// passed along with every event.
		if (view != null)
		{
			int[] viewLocationOnScreen = new int[2];
			view.getLocationOnScreen(viewLocationOnScreen);
			locationX = viewLocationOnScreen[0];
			locationY = viewLocationOnScreen[1];
		}
		
		return MotionEventBuilder.eventToJson(e, locationX, locationY);
	}

	public Map<String, String> getPrecision(String optionName)
	{
		Map<String, String> response;
		response = new HashMap<String, String>();
		// Keyed by the parameter, which shadows the optionName field, so the field's value is not
		// used here.
		response.put(optionName, toJSON());
		return response;
	}
}
