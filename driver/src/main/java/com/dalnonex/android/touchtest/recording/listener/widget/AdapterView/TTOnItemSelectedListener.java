/*
 * Records spinner selections as taps on the selected item view and forwards each callback to the
 * listener the spinner had before.
 */
package com.dalnonex.android.touchtest.recording.listener.widget.AdapterView;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.recording.listener.TTAbstractListener;

public class TTOnItemSelectedListener extends TTAbstractListener implements AdapterView.OnItemSelectedListener {
	private AdapterView.OnItemSelectedListener m_originalListener;

	public TTOnItemSelectedListener(AdapterView<?> adapterView) {
		super(adapterView);

		// Only a Spinner that already has a listener gets this wrapper installed; otherwise
		// m_originalListener stays null and nothing is registered. An existing
		// TTOnItemSelectedListener is kept in place, so wrappers are not stacked.
		if (adapterView instanceof Spinner) {
			Spinner spinner = (Spinner) adapterView;

			if (spinner.getOnItemSelectedListener() != null) {
				m_originalListener = spinner.getOnItemSelectedListener();

				if (!(m_originalListener instanceof TTOnItemSelectedListener)) {
					spinner.setOnItemSelectedListener(this);
				}
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is never recorded, so moving back to the first entry, for example from 2 to
		// 0, leaves no action.
		if (position > 0) {																		/* IGNORE FIRST ELEMENT IN SPINNER */
			TTRecorder.recordTapWithOptions(view, null);
		}

		if (m_originalListener != null) {
			m_originalListener.onItemSelected(parent, view, position, id);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if (m_originalListener != null) {
			m_originalListener.onNothingSelected(parent);
		}
	}
}
