package com.dalnonex.android.touchtest.automation.elements;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

//======================================================================================================================
//
//		Native Android Automation Dialog Element.
//

public class TTNativeDialogElement extends TTNativeElement {
	
	protected Dialog m_dialog;
	
	public TTNativeDialogElement(Dialog dialog, boolean isMainWindowChild) {
		// The element has no View of its own, so null goes to the base class and the dialog is
		// kept in m_dialog.
		super(null, isMainWindowChild);

		m_dialog = dialog;
	}
	
	@Override
	protected List<TTNativeElement> getChildElements() {
		
		List<TTNativeElement> result = new ArrayList<TTNativeElement>();
		
		//	There are no subelements.
		
		return result;
	}

	public Dialog getDialog() {
		return m_dialog;
	}

	/**
	 * Subclasses read m_dialog afresh on each getChildElements call, so the new dialog takes effect
	 * there.
	 */
	public void setDialog(Dialog dialog) {
		m_dialog = dialog;
	}
}
