/*
 * Wraps a CompoundButton so tests can set its checked state from "on" or "off" text, matched
 * without regard to case, with any other text meaning unchecked. The state is read back as "true"
 * or "false". setChecked is posted to the UI thread only when the state would change.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.widget.CompoundButton;

public class TTNativeCompoundButtonElement extends TTNativeElement {
	protected TTNativeCompoundButtonElement(CompoundButton view,
			boolean isMainWindowChild) {
		super(view, isMainWindowChild);
	}

	@Override
	public void setSwitch(final String onoff) throws Exception {
		final boolean checked = onoff.equalsIgnoreCase("on");
		final CompoundButton button = (CompoundButton) getView();
		if (button.isChecked() != checked) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					button.setChecked(checked);
				}
			});
		}

	}

	@Override
	public String getValue() {
		CompoundButton button = (CompoundButton) getView();

		return Boolean.toString(button.isChecked());
	}
}
