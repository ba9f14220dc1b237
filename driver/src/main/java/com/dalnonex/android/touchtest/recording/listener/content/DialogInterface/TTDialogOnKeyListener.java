/*
 * Wraps a dialog key listener so that releasing the back key records a back action, with an empty
 * locator and no view, before the wrapped listener handles the key. The wrapped listener's result
 * is returned, or false when there is none, so the dialog's default handling can still run.
 */
package com.dalnonex.android.touchtest.recording.listener.content.DialogInterface;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;

public class TTDialogOnKeyListener implements DialogInterface.OnKeyListener {

	private DialogInterface.OnKeyListener listener;
	
	public TTDialogOnKeyListener(DialogInterface.OnKeyListener listener) {
		this.listener = listener;		 
	}
	
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

		// Matching only ACTION_UP records one action per press, even though both the down and up
		// events arrive here.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			TTRecordedAction action = new TTRecordedActionBuilder()
			.setAction("back")
			.setLocator("")
			.build();

			TTLog.log("Recorded action: " + action.toString());

			TTRecorder.addRecordedAction(null, action);
		}

		if(listener != null)
			return listener.onKey(dialog, keyCode, event);
		else 
			return false;	
	}
}
