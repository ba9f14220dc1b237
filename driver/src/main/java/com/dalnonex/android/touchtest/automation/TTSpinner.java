/*
 * Gives access to the dialog or drop-down popup behind a Spinner by reading private framework
 * fields through reflection. It exposes the popup's root view and, for dialogs, the window layout
 * parameters. The lookup runs lazily on first use and its result is cached in fields.
 */
package com.dalnonex.android.touchtest.automation;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.dalnonex.android.touchtest.TTLog;

import java.lang.reflect.Field;

/**
 * Spinner wrapper that gives access to the spinner's dialog or drop-down popup
 */

public final class TTSpinner {

	private Spinner m_spinner;
	private boolean m_initializedDialog;
	private AlertDialog m_alertDialog;
	private PopupWindow m_popupWindow;

	public TTSpinner(Spinner spinner) {
		m_spinner = spinner;
	}

	public View getDialogView() {
		initializeDialog();

		// A dialog that is not showing yields null without falling back to the popup. A popup's
		// content view is returned whether or not the popup is showing.
		if (m_alertDialog != null) {
			if (m_alertDialog.isShowing()) {
				return m_alertDialog.getWindow().getDecorView();
			}
		} else if (m_popupWindow != null) {
			return m_popupWindow.getContentView();
		}

		return null;
	}

	public WindowManager.LayoutParams getDialogLayoutParams() {
		initializeDialog();

		if (m_alertDialog != null && m_alertDialog.isShowing()) {
			return m_alertDialog.getWindow().getAttributes();
		}

		return null;
	}

	/**
	 * Runs the lookup only while the spinner is shown. The done flag is then set even if the
	 * lookup failed, so a hidden spinner is retried on later calls while a shown one is probed
	 * only once.
	 */
	private void initializeDialog() {
		if (!m_initializedDialog) {
			if (m_spinner.isShown()) {
				try {
					Field m_popupField = Spinner.class
							.getDeclaredField("mPopup");
					m_popupField.setAccessible(true);
					Object result = m_popupField.get(m_spinner);
					if (result != null) {
						if (result.getClass().getName()
								.equals("android.widget.Spinner$DialogPopup")) {
							TTLog.log("Found \"dialog\" spinner.");
							Field m_popupField2 = result.getClass()
									.getDeclaredField("mPopup");
							m_popupField2.setAccessible(true);
							m_alertDialog = (AlertDialog) m_popupField2
									.get(result);
						} else if (result.getClass().getName()
								.equals("android.widget.Spinner$DropdownPopup")) {
							TTLog.log("Found \"drop-down\" spinner.");
							// For drop-down popups, the PopupWindow field is looked up on
							// ListPopupWindow and read from the popup object.
							Field m_popupField2 = Class.forName(
									"android.widget.ListPopupWindow")
									.getDeclaredField("mPopup");

							m_popupField2.setAccessible(true);
							m_popupWindow = (PopupWindow) m_popupField2
									.get(result);
						} else {
							TTLog.log("Unrecognized spinner type.  mPopup class is: "
									+ result.getClass());
						}
					}
				} catch (Exception ex) {
					TTLog.log("Failed to obtain spinner dialog.", ex);
				}
				m_initializedDialog = true;
			}
		}
	}

}
