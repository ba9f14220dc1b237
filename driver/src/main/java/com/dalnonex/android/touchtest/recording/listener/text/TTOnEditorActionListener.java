package com.dalnonex.android.touchtest.recording.listener.text;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.util.Map;
import java.util.WeakHashMap;

public final class TTOnEditorActionListener implements TextView.OnEditorActionListener {
	private TextView.OnEditorActionListener m_inner;

	public TTOnEditorActionListener(TextView.OnEditorActionListener listener) {
		m_inner = listener;
	}

	/**
	 * The wrapper is remembered for the view it is set on, so that automation can hand that view
	 * an editor action (keyboardReturn, keyboardTab) through get.
	 */
	public TTOnEditorActionListener(TextView.OnEditorActionListener listener, View view) {
		this(listener);
		s_listeners.put(view, this);
	}

	private static final Map<View, TTOnEditorActionListener> s_listeners = new WeakHashMap<View, TTOnEditorActionListener>();

	/**
	 * @return the editor action listener set on the view, or null when none was
	 */
	public static TextView.OnEditorActionListener get(TextView view) {
		return s_listeners.get(view);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			TTRecorder.recordKeyboardReturn(v, actionId);
		}

		return m_inner.onEditorAction(v, actionId, event);
	}
}
