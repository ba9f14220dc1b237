package com.dalnonex.android.touchtest.recording.listener.text;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dalnonex.android.touchtest.recording.TTRecorder;

public final class TTOnEditorActionListener implements TextView.OnEditorActionListener {
	private TextView.OnEditorActionListener m_inner;

	public TTOnEditorActionListener(TextView.OnEditorActionListener listener) {
		m_inner = listener;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			TTRecorder.recordKeyboardReturn(v);
		}

		return m_inner.onEditorAction(v, actionId, event);
	}
}
