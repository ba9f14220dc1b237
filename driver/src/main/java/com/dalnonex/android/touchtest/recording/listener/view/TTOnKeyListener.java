/*
 * Wraps a view key listener so that releasing Enter records a keyboardReturn action, with an empty
 * locator and no view, before the wrapped listener sees the key. The wrapped listener's result is
 * returned, or false when there is none.
 */
package com.dalnonex.android.touchtest.recording.listener.view;

import android.view.KeyEvent;
import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;

public class TTOnKeyListener implements View.OnKeyListener {

	private View.OnKeyListener listener;
	
	public TTOnKeyListener(View.OnKeyListener listener) {
		// Another TTOnKeyListener is not wrapped, which leaves listener null. Double wrapping
		// therefore records Enter once, and the chain ends by returning false.
		if(!(listener instanceof TTOnKeyListener))
			this.listener = listener;		
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            TTRecordedAction action = new TTRecordedActionBuilder()
            .setAction("keyboardReturn")
            .setLocator("")
            .build();
            
            TTLog.log("Recorded action: " + action.toString());
            
            TTRecorder.addRecordedAction(null, action);
        }
        
        if(listener != null)
			return listener.onKey(v, keyCode, event);
		else 
			return false;	
	}
}
