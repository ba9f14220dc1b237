/*
 * Replaces an AdapterView's item-click listener so each item tap is recorded before the app's
 * original listener, if any, is called with the same arguments.
 */
package com.dalnonex.android.touchtest.recording.listener.widget.AdapterView;

import android.view.View;
import android.widget.AdapterView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.listener.TTAbstractListener;

public class TTOnItemClickListener extends TTAbstractListener implements AdapterView.OnItemClickListener {

	AdapterView.OnItemClickListener m_original = null;

	public TTOnItemClickListener(AdapterView<?> adapterView, AdapterView.OnItemClickListener original) {
		super(adapterView);
		m_original = original;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TTLog.log("onItemClick [parent=" + parent.getClass().getName() + ", view=" + view.getClass().getName() + ", position="
				+ position + ", id=" + id + "]");
		// The tapped item view, not the parent list, is recorded, with no extra options.
		TTRecorder.recordTapWithOptions(view, null);
		if (m_original != null) {
			// Recording is paused for the view only while the original listener runs; resume
			// happens only if that listener returns normally.
			TouchTestDriver.getInstance().suspendRecording(view);
			m_original.onItemClick(parent, view, position, id);
			TouchTestDriver.getInstance().resumeRecording(view);
		}
	}
}
