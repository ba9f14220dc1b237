package com.dalnonex.android.touchtest.recording;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTR;

public final class TTLayoutInflaterHelper
{
	/**
	 * Unlike the other helpers, this does not check isRecording, so listeners are injected on
	 * every inflation.
	 */
	public void afterInflate(LayoutInflater that, int resource, View view, ViewGroup root)
	{
		TTLog.log("After LayoutInflater.inflate(resource=" + TTR.getString("layout", resource) + ", view=" + view + ", root=" + root + ")");

		// we need to check that the obtained view has the appropriate listeners set
		TTRecorder.getInstance().injectAppropriateListeners(view);
	}
}
