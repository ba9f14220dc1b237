/*
 * Collects the fields of one recorded action into the action's map, key by key, and turns them
 * into the JSON string the action carries. Each setter writes one key and returns the builder for
 * chaining. Most String setters skip null, while the numeric and boolean setters always write.
 * build marks web-mode actions with source mobile-web, serializes the map with Jackson and returns
 * the same action object the builder has been filling.
 */
package com.dalnonex.android.touchtest.recording;

import org.codehaus.jackson.map.ObjectMapper;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverCommonException;
import com.dalnonex.android.touchtest.locator.Locator;

import java.io.IOException;
import java.util.Map;

public class TTRecordedActionBuilder
{
    private TTRecordedAction recordedAction;
    
    public TTRecordedActionBuilder()
    {
        recordedAction = new TTRecordedAction();
    }

    /**
     * Sets both the action field, which the recorder reads back with getAction, and the "action"
     * key that goes into the JSON.
     */
    public TTRecordedActionBuilder setAction(String action)
    {
        recordedAction.setAction(action);
        recordedAction.addToMap("action", action);
        return this;
    }
    
    public TTRecordedActionBuilder setLocator(String locator)
    {
        if (locator != null)
        {
            recordedAction.addToMap("locator", locator);
        }
        return this;
    }
    
    /**
     * Writes under "locators", a different key from the "locator" key used by setLocator.
     */
    public TTRecordedActionBuilder setLocators(Locator locators)
    {
        if (locators != null)
        {
            recordedAction.addToMap("locators", locators.toJsonString());
        }
        return this;
    }
    
    /**
     * The option chosen in a select; it goes under "value", the key the page scripts use for it.
     */
    public TTRecordedActionBuilder setOptionLocator(String optionLocator)
    {
        if (optionLocator != null)
        {
            recordedAction.addToMap("value", optionLocator);
        }
        return this;
    }
    
    public TTRecordedActionBuilder setSource(String source)
    {
        if (source != null)
        {
            recordedAction.addToMap("source", source);
        }
        return this;
    }
    
    public TTRecordedActionBuilder setScreenshot(String screenshot)
    {
        if (screenshot != null)
        {
            recordedAction.addToMap("screenshot", screenshot);
        }
        return this;
    }
    
    public TTRecordedActionBuilder setTolerance(String tolerance)
    {
        if (tolerance != null)
        {
            recordedAction.addToMap("tolerance", tolerance);
        }
        return this;
    }

    public TTRecordedActionBuilder setUid(String uid)
    {
        if (uid != null)
        {
            recordedAction.addToMap("uid", uid);
        }
        return this;
    }

    public TTRecordedActionBuilder setSupplementName(String supplementName)
    {
        if (supplementName != null)
        {
            recordedAction.addToMap("supplementName", supplementName);
        }
        return this;
    }

    public TTRecordedActionBuilder setDirection(String direction)
    {
        if (direction != null)
        {
            recordedAction.addToMap("direction", direction);
        }
        return this;
    }
    
    public TTRecordedActionBuilder setScale(float scale)
    {
        recordedAction.addToMap("scale", scale);
        return this;
    }
    
    public TTRecordedActionBuilder setAngle(float angle)
    {
        // The key is "radians", not "angle".
        recordedAction.addToMap("radians", angle);
        return this;
    }
    
    /**
     * The pan recorder passes its encoded step array here as a string.
     */
    public TTRecordedActionBuilder setPrecision(String json)
    {
        if (json != null)
        {
            recordedAction.addToMap("precision", json);
        }
        return this;
    }
    
    /**
     * The map form writes the same "precision" key as the string form.
     */
    public TTRecordedActionBuilder setPrecision(Map<String, String> paths)
    {
        if (paths != null)
        {
            recordedAction.addToMap("precision", paths);
        }
        return this;
    }
    
    public TTRecordedActionBuilder setOffset(float offset)
    {
        recordedAction.addToMap("offset", offset);
        return this;
    }

    public TTRecordedActionBuilder setOffset(String offset)
    {
        // Unlike most setters here, this writes the key even when the value is null. The tap and
        // pan recorders pass an "x,y" pair.
        recordedAction.addToMap("offset", offset);
        return this;
    }
    
    public TTRecordedActionBuilder setTop(String top)
    {
        if (top != null)
        {
            recordedAction.addToMap("top", top);
        }
        return this;
    }
    
    public TTRecordedActionBuilder setLeft(String left)
    {
        if (left != null)
        {
            recordedAction.addToMap("left", left);
        }
        return this;
    }
        
    /**
     * Writes "value", the same key as setValue, setInput and setOptionLocator. Because they share
     * one map key, only one of them can appear in an action's JSON.
     */
    public TTRecordedActionBuilder setOptions(String json)
    {
        if (json != null)
        {
            recordedAction.addToMap("value", json);
        }
        return this;
    }

    /**
     * The map form also writes "value". The web tap recorder passes duration, tapOffset, tapCount
     * and touchCount through it.
     */
    public TTRecordedActionBuilder setOptions(Map<String, String> options)
    {
        if (options != null)
        {
            recordedAction.addToMap("value", options);
        }
        return this;
    }

    public TTRecordedActionBuilder setDelay(long delay)
    {
        recordedAction.addToMap("delay", delay);
        return this;
    }
    
    public TTRecordedActionBuilder setCenter(String center)
    {
        if (center != null)
        {
            recordedAction.addToMap("center", center);
        }
        return this;
    }
    
    public TTRecordedActionBuilder setSpan(String span)
    {
        if (span != null)
        {
            recordedAction.addToMap("span", span);
        }
        return this;
    }
    
    /**
     * Typed text, a key name or a setting; setOptions writes the same key.
     */
    public TTRecordedActionBuilder setValue(String value)
    {
        if (value != null)
        {
            recordedAction.addToMap("value", value);
        }
        return this;
    }

    /**
     * The input given to a synthesized press or value change: a key name such as
     * ConvertedKey.KEY_LEFT, or the new value. It is the action's value.
     */
    public TTRecordedActionBuilder setInput(String input)
    {
        // Same key and null handling as setValue.
        return setValue(input);
    }

    public TTRecordedActionBuilder setDateValue(String dateValue)
    {
        if (dateValue != null)
        {
            recordedAction.addToMap("dateValue", dateValue);
        }
        return this;
    }

    public TTRecordedActionBuilder setCaptureMode(String captureMode)
    {
        if (captureMode != null)
        {
            recordedAction.addToMap("captureMode", captureMode);
        }
        return this;
    }

    /**
     * False marks an action the recorder synthesized, to be played back without the delay that
     * separates the user's own actions.
     */
    public TTRecordedActionBuilder setRecordWithTimeDelay(boolean recordWithTimeDelay)
    {
        recordedAction.addToMap("recordWithTimeDelay", recordWithTimeDelay);
        return this;
    }
    
    public TTRecordedActionBuilder setKeyAction(int keyAction)
    {
        recordedAction.addToMap("keyAction", keyAction);
        return this;
    }
    
    public TTRecordedActionBuilder setOrientation(String value)
    {
        // Writes the key even when the value is null.
        recordedAction.addToMap("orientation", value);
        return this;
    }
    
    /**
     * Adds source only in web mode, then serializes every key set so far. Calling it again
     * reserializes and returns the same action object.
     */
    public TTRecordedAction build()
    {
        if (TouchTestDriver.getInstance().isTouchTestWeb())
        {
            setSource("mobile-web");
        }
        // The JSON string is stored on the action alongside the map it came from.
        recordedAction.setStringValue(toJson(recordedAction.getMap()));
        TTLog.log("Built: " + recordedAction.getStringValue());
        return recordedAction;
    }
    
    // Serializes the action map to a JSON string
    static String toJson(Map<String, Object> map)
    {
        try
        {
            return new ObjectMapper().writeValueAsString(map);
        }
        catch (IOException e)
        {
            throw new TouchTestDriverCommonException("TouchTestDriverException.JSONSerializationFailure", e,
                    new Object[] { e.getMessage() });
        }
    }
}
