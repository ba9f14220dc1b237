/*
 * Drives a NumberPicker from automation. setStepper finds the listener that TTAutomation11 holds
 * for the picker and calls it on the UI thread with the old and requested values. If the listener
 * leaves the picker elsewhere, it then sets the requested value itself.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.view.View;
import android.widget.NumberPicker;

import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.automation.TTAutomation11;

/**
 * @hide
 */
public class TTNativePickerElement extends TTNativeElement
{
	public TTNativePickerElement(View view, Boolean isMainWindow)
    {
		super(view, isMainWindow);
    }
	
	public void setStepper(final String value) throws Exception
	{
		final NumberPicker numberPicker = (NumberPicker)this.getView();
		// Pickers with no registered listener are skipped without error, so nothing changes for
		// them.
		if(!TTAutomation11.hasNumberPickerListener(numberPicker)){
			return;
		}
		
		// The picker stays marked as automated only while the UI-thread work runs; the finally
		// block unmarks it even if that work throws.
		TTAutomation.addAutomatedView(numberPicker);
		try {
            runOnUiThreadAndWait(new Runnable() {
                   @Override
                   public void run()
                   {
                	   NumberPicker.OnValueChangeListener numberPickerListener = TTAutomation11.getNumberPickerListener(numberPicker);
                	   
                	   // The value is parsed as a float and truncated toward zero, so "3.7" gives
                	   // 3 and "-2.5" gives -2.
                	   int newValue = (int)Float.parseFloat(value);
                	   int oldValue = numberPicker.getValue();
                	   
                	   numberPickerListener.onValueChange(numberPicker, oldValue, newValue);
                	   int setValue = numberPicker.getValue();
                	   // setValue runs only when the listener call did not already leave the
                	   // picker showing newValue.
                	   if(setValue != newValue){
                		   numberPicker.setValue(newValue);
                	   }
                   }
            });
		}
		finally
		{
			TTAutomation.removeAutomatedView(numberPicker);
		}
	}
}
