package com.dalnonex.android.touchtest.automation;

import android.widget.NumberPicker;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Automation support for API level 11 and above.
 * @hide
 */
public class TTAutomation11
{
	// a Map of OnValueChangeListeners per NumberPicker (weak keys, so pickers can still be collected)
    private static Map<NumberPicker, NumberPicker.OnValueChangeListener> numberPickerListeners = new WeakHashMap<NumberPicker, NumberPicker.OnValueChangeListener>();

    /**
     * Register a listener to be called when a NumberPicker view is adjusted.
     */
    public static void addNumberPickerListener(NumberPicker np, NumberPicker.OnValueChangeListener npListener)
    {
        // Every access locks the map itself, because WeakHashMap is not synchronized and both the
        // aspect and the recorder register listeners.
        synchronized(numberPickerListeners) {
            // A later registration for the same picker replaces the earlier listener.
            numberPickerListeners.put(np, npListener);
        }
    }

    ///
    /// Determines whether a listener has been registered for a NumberPicker view.
    ///
    public static boolean hasNumberPickerListener(NumberPicker np)
    {
        synchronized(numberPickerListeners) {
            // This checks the key only, so a picker registered with a null listener still counts.
            return numberPickerListeners.containsKey(np);
        }
    }
    
    ///
    /// Returns the listener registered for a NumberPicker view.
    ///
    public static NumberPicker.OnValueChangeListener getNumberPickerListener(NumberPicker np)
    {
        synchronized(numberPickerListeners) {
            // Returns null for a picker that was never registered.
            return numberPickerListeners.get(np);
        }
    }
    
}
