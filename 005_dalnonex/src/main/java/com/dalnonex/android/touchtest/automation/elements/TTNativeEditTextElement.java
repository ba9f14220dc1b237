/*
 * Wraps an EditText so automation can read its hint and enter text. The hint is read directly from
 * the view, while typing hands the change to the UI thread.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.widget.EditText;

//======================================================================================================================
//
//		Native Android Automation Edit Text Element.
//

public class TTNativeEditTextElement extends TTNativeTextViewElement {

	protected TTNativeEditTextElement(EditText view) {
		super(view);
	}
	
	@Override
	public String getHint() {
		
		EditText editText = (EditText)getView();
		
		// An EditText with no hint returns null here, so null is passed back instead of calling
		// toString on it.
		if (editText.getHint() == null) {
			
			return null;
		}
		
		return editText.getHint().toString();
	}
	
	@Override
	public void type(final String value) throws Exception {
		
		// The text is set on the UI thread, where Android views must be changed.
		runOnUiThread(new Runnable() {
			
			public void run() {

				EditText editText = (EditText)getView();
				
				//	Replace the original text with the sent text.
				editText.setText(value);
			}
		});
	}
}
