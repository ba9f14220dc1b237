/*
 * Presents an alert dialog's buttons as automation child elements. Each call to getChildElements
 * reads the current m_dialog and returns an empty list once the dialog is no longer showing.
 * Otherwise it wraps each button that exists, passing on this element's main-window flag.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

//======================================================================================================================
//
//		Native Android Automation Alert Dialog Element.
//

public class TTNativeAlertDialogElement extends TTNativeDialogElement {
	
	public TTNativeAlertDialogElement(Dialog view, boolean isMainWindowChild) {
		super(view, isMainWindowChild);
	}

	@Override
	protected List<TTNativeElement> getChildElements() {
		
		List<TTNativeElement> result = new ArrayList<TTNativeElement>();
		
		if (m_dialog.isShowing() == false) {
			
			//	The dialog has closed, return an empty set of sub elements.
			
			return result;
		}

		// Buttons are added in positive, neutral, negative order. A dialog with only positive and
		// negative buttons yields two elements, positive first. The cast assumes m_dialog is an
		// AlertDialog, and null buttons are skipped.
		Button positiveButton = ((AlertDialog)m_dialog).getButton(DialogInterface.BUTTON_POSITIVE);
		if (positiveButton != null) {
			result.add(elementWithView(positiveButton, isMainWindowChild()));
		}

		Button neutralButton = ((AlertDialog)m_dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
		if (neutralButton != null) {
			result.add(elementWithView(neutralButton, isMainWindowChild()));
		}

		Button negativeButton = ((AlertDialog)m_dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
		if (negativeButton != null) {
			result.add(elementWithView(negativeButton, isMainWindowChild()));
		}
		
		return result;
	}
}
