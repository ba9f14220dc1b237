/*
 * Wraps a NumberPicker's current value-change listener in a recording listener, installs the
 * wrapper and registers it with the automation side, then sets the over-traversing flag; other
 * views clear that flag and use the base class handling.
 */
package com.dalnonex.android.touchtest.recording;

import android.view.View;
import android.widget.NumberPicker;

import com.dalnonex.android.touchtest.automation.TTAutomation11;
import com.dalnonex.android.touchtest.recording.listener.TTOnValueChangeListener;
import com.dalnonex.android.utils.TTUtils;

import java.util.Map;

public class TTRecorderAttachListener11 extends TTRecorderAttachListener {

    @Override
    public void attachAppropriateListener(View view, Map<Integer, String> methods) {
        if (view instanceof NumberPicker) {
            // Read before replacing, because setOnValueChangedListener overwrites it; the old
            // listener is handed to the wrapper.
            NumberPicker.OnValueChangeListener old =
                    TTUtils.getOnValueChangeListener(view);

            NumberPicker.OnValueChangeListener listener =
                    new TTOnValueChangeListener(old);
            NumberPicker numberPicker = (NumberPicker) view;
            numberPicker.setOnValueChangedListener(listener);

            TTAutomation11.addNumberPickerListener(numberPicker,
                    listener);

            // The flag is set for each view, so it never keeps a previous view's value.
            setOverTraversingView(true);
        } else {
            setOverTraversingView(false);
            // For other views go to the parent method.
            super.attachAppropriateListener(view, methods);
        }
    }

}
