/*
 * Exposes a TextView's displayed text to automation as a plain String. The edit text element
 * builds on this class.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.widget.TextView;

//======================================================================================================================
//
//		Native Android Automation Text View Element.
//

public class TTNativeTextViewElement extends TTNativeElement {

	protected TTNativeTextViewElement(TextView view) {
		super(view);
	}
	
	@Override
	public String getText() {
		
		return ((TextView)getView()).getText().toString();
	}
}
