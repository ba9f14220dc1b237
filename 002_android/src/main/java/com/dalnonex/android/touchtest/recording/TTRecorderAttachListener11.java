/*
 * Gives each NumberPicker a recording listener when listeners are attached, and hands every other
 * view to the parent class's handling.
 */
package com.dalnonex.android.touchtest.recording;

import android.view.View;
import android.widget.NumberPicker;

import com.dalnonex.android.touchtest.automation.TTAutomation11;
import com.dalnonex.android.touchtest.recording.listener.TTOnValueChangeListener;

import java.util.Map;

/**
 * A subclass of TTRecorderAttachListener for API level 11 and above.
 */
public class TTRecorderAttachListener11 extends TTRecorderAttachListener
{
    @Override
    public void attachAppropriateListener(View v, Map<Integer, String> methods)
    {
        if(v instanceof NumberPicker) {
            // The listener has no inner listener, so it only records. It is also registered with
            // TTAutomation11 so that automation can later find it and call it.
            TTOnValueChangeListener listener = new TTOnValueChangeListener(null);
            NumberPicker numberPicker = (NumberPicker)v;
            numberPicker.setOnValueChangedListener(listener);
            TTAutomation11.addNumberPickerListener(numberPicker, listener);
            setOverTraversingView(true);
        } else {
            super.attachAppropriateListener(v, methods);
        }
    }
}
