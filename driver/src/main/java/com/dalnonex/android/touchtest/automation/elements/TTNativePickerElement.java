package com.dalnonex.android.touchtest.automation.elements;

import android.view.View;
import android.widget.NumberPicker;

import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.automation.TTAutomation11;

/**
 * TTNativePickerElement models picker objects.  Currently only the NumberPicker is handled.
 */

public class TTNativePickerElement extends TTNativeElement {

    public TTNativePickerElement(View view, Boolean isMainWindow)
    {
        super(view, isMainWindow);
    }

    // The setStepper command: the task handler calls it as setPicker.
    @Override
    public void setPicker(final String value) throws Exception {
        // This cast throws ClassCastException when the view is not a NumberPicker.
        final NumberPicker numberPicker = (NumberPicker) getView();
        // only handle if the picker has a value change listener
        if (TTAutomation11.hasNumberPickerListener(numberPicker))
        {
            // turn on automation
            TTAutomation.addAutomatedView(numberPicker);
            // The finally block removes the picker from automation even if posting the task
            // throws.
            try {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NumberPicker.OnValueChangeListener listener = TTAutomation11.getNumberPickerListener(numberPicker);
                        // The value is parsed as a float and then truncated, so "3.7" becomes 3.
                        // Text that isn't numeric throws NumberFormatException.
                        int pickerValue = (int)Float.parseFloat(value);
                        int oldVal = numberPicker.getValue();
                        // The listener is told of the change first, with the picker's current
                        // value as the old value.
                        listener.onValueChange(numberPicker, oldVal, pickerValue);

                        // if the value isn't already set to the value, let's try setting it
                        oldVal = numberPicker.getValue();
                        // The value is only set if the listener has not already moved the picker
                        // there.
                        if (oldVal != pickerValue) {
                            numberPicker.setValue(pickerValue);
                        }
                    }
                });

            } finally {
                // turn off automation
                TTAutomation.removeAutomatedView(numberPicker);
            }
        }
    }

}
