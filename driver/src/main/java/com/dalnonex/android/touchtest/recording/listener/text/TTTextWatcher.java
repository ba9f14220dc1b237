/*
 * Records a "type" action each time the watched EditText's text differs from the last recorded
 * text while recording is on. Changes flagged by the recorder as coming from setText or an
 * Editable call are skipped. The locator is built once, on a one-thread executor, and the UI
 * callback blocks until that task ends.
 */
package com.dalnonex.android.touchtest.recording.listener.text;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.listener.TTAbstractListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TTTextWatcher extends TTAbstractListener implements TextWatcher {
	
	private String lastText = "";
	private volatile Locator locator = null;
	private static volatile boolean taskDone = false;
	private static Locator placeholderLocator = new Locator();
	private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(300)) {
								@Override
								protected void afterExecute(Runnable r, Throwable t) {
									super.afterExecute(r, t);
									// afterExecute runs whether the task returned or threw, so the
									// wait loop in afterTextChanged always ends.
									taskDone = true;
								}
	};

	public TTTextWatcher(EditText editTextField) {
		super(editTextField);
		
		// The text present at construction becomes the baseline, so it is never recorded as typed.
		this.saveText(editTextField);
	}
	
	@Override
	public EditText getView() {
		return (EditText)super.getView();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		//not implemented
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		//not implemented
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (TTRecorder.isRecording()) {
			// a setText() call or a call to an Editable aspect - anything not from *direct user input* -
			// would generate a "type" action duplicating the already recorded tap(s)
			if (!TTRecorder.hasEditTextElement(this.getView())
				&& !TTRecorder.hasEditableElement(s)) {
				if (this.hasTextChanged()) {
					// The locator is looked up only for the first recorded change; later changes
					// reuse it.
					if (this.locator == null) {
						this.taskDone = false;
						// Setting the placeholder first makes the field non-null, so another
						// callback during the wait does not submit a second lookup.
						this.locator = placeholderLocator;
						executor.execute(new Runnable() {
							@Override
							public void run() {
								locator = TTRecorder.getAllLocator(null, getView(), false, "type", true);
							}
						});
						
						// wait for the locator to be available for recording
						do {
							try {
								Thread.sleep(2); // sleeps 2 milliseconds
							}
							catch (InterruptedException ignore)	{}
						} while (!this.taskDone);
					}
					// Still the placeholder means the task threw before assigning, so no action is
					// recorded, now or later.
					if (this.locator != placeholderLocator) {
						TTLog.log("Recording a \"type\" action for "+this.getView());
						TTRecorder.recordTypeWithOptions(this.locator, this.getView(), null);
					}
					// The baseline moves forward, so "ab" then "abc" records once; a repeat
					// callback with "abc" records nothing.
					this.saveText(this.getView());				
				}
			}
			else {
				TTLog.log("Detected in-progress setText() or a call to an Editable aspect; not recording " +
					"a \"type\" action as it will duplicate already recorded \"tap\" action(s).");
			}
		}
	}

	private void saveText(EditText editText) {
		this.lastText = editText.getText().toString();
	}

	private boolean hasTextChanged() {
		return !this.lastText.equals(this.getView().getText().toString());
	}
}
