package com.dalnonex.android.touchtest.recording.listener;

import android.view.View;

/**
 * Base of the recording listeners: each one is bound to the view it was installed on.
 */
public abstract class TTAbstractListener {

	private View m_view;

	public TTAbstractListener(View view) {
		m_view = view;
	}

	public View getView() {
		return m_view;
	}
}
