package com.dalnonex.android.touchtest.recording.gestures;

import android.view.MotionEvent;
import android.view.View;

import com.dalnonex.android.touchtest.TTAppAction;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.android.event.TouchEventJson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Stores collection of {@link android.view.MotionEvent} as a complete gesture for a particular action.
 * See also {@link com.dalnonex.android.touchtest.TTAppAction}
 */
public class TTGestureAction {

    /**
     * Starts as the UNKNOWN label. The detector treats UNKNOWN as "not yet identified" and waits
     * on it before deciding between a pan and the first half of a double tap.
     */
    private String action;
    private String optionName;
    private View view;
    private int xOffset;
    private int yOffset;
    private MotionEvent downEvent;
    private List<MotionEvent> moveEvents;
    private MotionEvent upEvent;
    private Object extraInfo;
    private boolean valid;
    /**
     * Every setter below updates this field. The detector reads its event time to decide whether
     * an unidentified gesture is still young enough to join a double tap.
     */
    protected MotionEvent mostRecentEvent;

    /**
     * Init a new GestureAction
     */
    public TTGestureAction() {
        this.action = TTAppAction.UNKNOWN.toString();
        this.view = null;
        this.xOffset = 0;
        this.yOffset = 0;
        this.downEvent = null;
        this.moveEvents = new LinkedList<MotionEvent>();
        this.upEvent = null;
        this.valid = true;
    }

    /**
     * Sets an extra information for this action
     * 
     * @param extra Extra information
     */
    public void setExtraInfo(Object extra) {
        this.extraInfo = extra;
    }

    /**
     * Gets the extra information attached to this action
     * 
     * @return Extra info attached, if was correctly set
     */
    public Object getExtraInfo() {
        return this.extraInfo;
    }

    /**
     * Sets a new atction for this action
     * 
     * @param action String of one of available {@link com.dalnonex.android.touchtest.TTAppAction}
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Gets the action commited
     * 
     * @return String describing one from the {@link com.dalnonex.android.touchtest.TTAppAction}
     */
    public String getAction() {
        return this.action;
    }

    /**
     * Sets option name for this action. Eg Tap with tapOffset,etc.
     * 
     * @param description Description of the action
     */
    public void setOptionName(String description) {
        this.optionName = description;
    }

    /**
     * Gets the option name describing the action
     * 
     * @return Option name
     */
    public String getOptionName() {
        return this.optionName;
    }

    /**
     * Gets the {@link android.view.View} targeted at
     * 
     * @return View targeted
     */
    public View getView() {
        return this.view;
    }

    /**
     * Sets the {@link android.view.View} targeted by this virtual touch event
     * 
     * @param m_view The view to dispatch touch event to
     */
    public void setView(View m_view) {
        this.view = m_view;
    }

    /**
     * Offset of the x axis applied to all added {@link android.view.MotionEvent}
     * 
     * @return The x axis offset
     */
    public int getXOffset() {
        return this.xOffset;
    }

    /**
     * Offset of the x axis applied to all added {@link android.view.MotionEvent}
     * 
     * @param xOffset The x axis offset
     */
    public void setXOffset(int xOffset) {
        this.xOffset = xOffset;
    }

    /**
     * Offset of the y axis applied to all added {@link android.view.MotionEvent}
     * 
     * @return The y axis offset
     */
    public int getYOffset() {
        return this.yOffset;
    }

    /**
     * Offset of the y axis applied to all added {@link android.view.MotionEvent}
     * 
     * @param yOffset The y axis offset
     */
    public void setYOffset(int yOffset) {
        this.yOffset = yOffset;
    }

    /**
     * Sets whatever is action is considered OK
     * 
     * @param valid False if the action should not be considered
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Returns true if the action can be hadled
     * 
     * @return Is the action valid
     */
    public boolean isValid() {
        return this.valid;
    }

    /**
     * Returns true once this gesture is complete, and ready to be processed.
     * 
     * @return True if complete
     */
    public boolean isComplete() {
        // Both sides are plain null checks without side effects, so evaluating both gives the same
        // result as a short-circuit test.
        if ((this.downEvent != null) & (this.upEvent != null)) {
            return true;
        }
        return false;
    }

    /**
     * Add the event at the start of this gesture
     * 
     * @param event The first {@link android.view.MotionEvent}, that was part of ACTION_DOWN action
     */
    public void setDownEvent(MotionEvent event) {
        this.downEvent = event;
        this.mostRecentEvent = event;
    }

    /**
     * The first {@link android.view.MotionEvent}, that was part of ACTION_DOWN action
     * 
     * @return The {@link android.view.MotionEvent} that was dispatched
     */
    public MotionEvent getDownEvent() {
        return this.downEvent;
    }

    /**
     * Adds the {@link android.view.MotionEvent} to this action
     * 
     * @param event The {@link android.view.MotionEvent} to add
     */
    public void addMoveEvent(MotionEvent event) {
        this.moveEvents.add(event);
        this.mostRecentEvent = event;
    }

    /**
     * Set at the end of this action
     * 
     * @param event The {@link android.view.MotionEvent} to add
     */
    public void setUpEvent(MotionEvent event) {
        this.upEvent = event;
        this.mostRecentEvent = event;
    }

    /**
     * Returns the {@link android.view.MotionEvent}, that was part of ACTION_UP action
     * 
     * @return The {@link android.view.MotionEvent}
     */
    public MotionEvent getUpEvent() {
        return this.upEvent;
    }

    /**
     * Returns all ACTION_MOVE {@link android.view.MotionEvent} that have been added, beetween ACTION_DOWN and ACTION_UP
     * 
     * @return The {@link java.util.List} of {@link android.view.MotionEvent}
     */
    public List<MotionEvent> getMoveEvents() {
        return this.moveEvents;
    }

    /**
     * Returns the {@link android.view.MotionEvent} that was added most recently to this gesture.
     * 
     * @return The last {@link android.view.MotionEvent} added
     */
    public MotionEvent getMostRecentEvent() {
        return this.mostRecentEvent;
    }

    /**
     * Adds the {@link MotionEvent} to this action. If this is {@link MotionEvent#ACTION_DOWN}, will put in into down field
     * If {@link MotionEvent#ACTION_UP}, will put in into up field
     * Otherwise will add it to the move events
     * 
     * @param event MotionEvent to add
     */
    public void add(MotionEvent event) {
        // getAction() keeps the pointer index bits. Secondary-pointer down and up events therefore
        // never match these cases and fall through to default.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the first ACTION_DOWN is kept. Later ones are logged and dropped.
                if (this.getDownEvent() != null) {
                    TTLog.log("ACTION_DOWN already assigned.");
                    return;
                }
                this.setDownEvent(event);
                break;

            case MotionEvent.ACTION_UP:
                // An ACTION_UP with no ACTION_DOWN is dropped, so the gesture cannot become
                // complete. A later ACTION_UP after a down replaces the stored one.
                if (this.getDownEvent() == null) {
                    TTLog.log("No ACTION_DOWN while adding ACTION_UP");
                    return;
                }
                this.setUpEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                if (this.getDownEvent() == null) {
                    TTLog.log("No ACTION_DOWN while adding ACTION_MOVE");
                    return;
                }
                this.addMoveEvent(event);
                break;

            // Pointer, cancel and other actions are kept with the moves. This keeps them in
            // arrival order between down and up in the JSON.
            default:
                if (this.getDownEvent() == null) {
                    TTLog.log("No ACTION_DOWN while adding MotionEvent: " + event.getAction());
                    return;
                }
                this.addMoveEvent(event);
                break;
        }
    }

    /**
     * Offsets the location of the contained events
     * 
     * @param deltaX The amount in pixels by which to offset the horizontal component
     * @param deltaY The amount in pixels by which to offset the vertical component
     */
    public void offsetLocation(float deltaX, float deltaY) {
        // This shifts the stored event objects in place, so calling it twice applies the delta
        // twice.
        if (downEvent != null)
            downEvent.offsetLocation(deltaX, deltaY);
        for (MotionEvent move : moveEvents)
            move.offsetLocation(deltaX, deltaY);
        if (upEvent != null)
            upEvent.offsetLocation(deltaX, deltaY);
    }

    /**
     * Returns all events as JSON
     * 
     * @return All events in JSON
     */
    public String toJSON() {
        StringBuilder json = new StringBuilder();
        // Until both down and up exist the result is an empty string, even if moves were
        // collected.
        if (downEvent == null || upEvent == null) {
            return "";
        }
        // For a down, two moves and an up, this gives "[down,move1,move2,up]".
        json.append("[");
        json.append(eventToJson(downEvent));
        for (MotionEvent event : moveEvents) {
            json.append(",");
            json.append(eventToJson(event));
        }
        json.append(",");
        json.append(eventToJson(upEvent));
        json.append("]");
        return json.toString();
    }

    /**
     * Returns JSON representation of a provided {@link MotionEvent}
     * 
     * @param event Event to change to JSON
     * @return JSON for this event
     */
    protected String eventToJson(MotionEvent event) {
        // The view's screen position is read at serialization time, not when the events were
        // captured. Without a view both values stay 0.
        int viewLocationX = 0;
        int viewLocationY = 0;
        if (view != null) {
            int[] viewLocation = new int[2];
            view.getLocationOnScreen(viewLocation);
            viewLocationX = viewLocation[0];
            viewLocationY = viewLocation[1];
        }
        return TouchEventJson.toJson(event, viewLocationX, viewLocationY);
    }

    /**
     * @param option Option name
     * @return Map with JSON
     */
    public Map<String, String> getPrecision(String option) {
        // Single-entry map keyed by the option name. The value is an empty string while the
        // gesture is incomplete.
        Map<String, String> m = new HashMap<String, String>();
        m.put(option, toJSON());
        return m;
    }
}
