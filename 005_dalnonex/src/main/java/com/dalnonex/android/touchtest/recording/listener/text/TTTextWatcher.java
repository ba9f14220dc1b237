/*
 * Records a "type" action for an EditText when an edit leaves its text different from a stored
 * snapshot. The constructor takes the first snapshot, afterTextChanged compares the current text
 * against it, and a new snapshot is taken only right after a recording.
 */
package com.dalnonex.android.touchtest.recording.listener.text;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.listener.TTAbstractListener;

public class TTTextWatcher extends TTAbstractListener implements TextWatcher {
	private String m_lastText = "";

	public TTTextWatcher(EditText editTextField) {
		super(editTextField);
		storeText(editTextField);
	}

	@Override
	public EditText getView() {
		return (EditText) super.getView();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		/* intentionally blank */
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		/* intentionally blank */
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (TTRecorder.isRecording()) {
			// Changes the recorder reports as coming from a setText()/Editable call in progress
			// are skipped without touching the snapshot.
			if (TTRecorder.hasEditTextElement(getView()) || TTRecorder.hasEditableElement(s)) {
				TTLog.log("Detected in-progress setText()/Editable call; not recording a \"type\" action.");
			} else if (didTextChange()) {
				TTLog.log("Recording a \"type\" action for " + getView());
				TTRecorder.recordTypeWithOptions(getView(), null);
				// Because the snapshot moves only here, edits made while recording is off are
				// compared against the older snapshot once recording resumes.
				storeText(getView());
			}
		}
	}

	private void storeText(EditText editText) {
		m_lastText = editText.getText().toString();
	}

	private boolean didTextChange() {
		return !m_lastText.equals(getView().getText().toString());
	}
}
