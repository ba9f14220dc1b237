package com.dalnonex.android.touchtest.recording.listener.view;

import android.view.View;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTAppAction;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.util.HashMap;

/**
 * <p>
 * Implementation of {@link View.OnClickListener} to be used by touch test to record user interactions with the platform.
 * </p>
 * 
 * <p>
 * This implementation wraps the developers overridden OnClickListeners.
 * </p>
 */
public class TTOnClickListener implements View.OnClickListener
{
	private View.OnClickListener wrappedListener;
	private boolean generateDefaultTapAction = false;

	/**
	 * Private, so instances come only from getNewTTOnClickListenerIfNecessary, which never wraps a
	 * listener twice.
	 */
	private TTOnClickListener(View.OnClickListener wrapped)
	{
		wrappedListener = wrapped;
	}

	/**
	 * Get / create a listener.
	 * 
	 * @param wrapped
	 *            listener to wrap
	 * @return the requested listener.
	 */
	public static View.OnClickListener getNewTTOnClickListenerIfNecessary(View.OnClickListener wrapped)
	{
		if (wrapped instanceof TTOnClickListener)
		{
			// This object is already wrapped, so it should fire the TTOnClickListener code and we dont need to add another one.
			return wrapped;
		}
		return new TTOnClickListener(wrapped);
	}

	/**
	 * Records the tap first and then calls the wrapped listener.
	 */
	@Override
	public void onClick(View view)
	{
		boolean windowRetrievedFromSystem = TTActivityManager.getInstance().isWindowRetrievedFromSystem();

		// Filled only on the default-tap path.
		HashMap<String, String> options = new HashMap<String, String>();

		// A locator-based tap is recorded only when the window came from the system and recording
		// is on. Otherwise the optional default tap is recorded instead.
		if (windowRetrievedFromSystem && TTRecorder.isRecording())
		{
			// Get view locators
			String locator = TTRecorder.getAllLocator(TTActivityManager.getInstance().getSubWindowViewMapViewToTopView(view),
					view, true, TTAppAction.TAP.toString(), false).toJsonString();
			TTRecordedAction recordedAction = new TTRecordedActionBuilder().setAction(TTAppAction.TAP.toString())
					.setLocator(locator).build();
			TTLog.log("Recorded action: " + recordedAction.toString());
			TTRecorder.addRecordedAction(view, recordedAction);
		}
		else if (generateDefaultTapAction)
		{
			// Provide default options since we don't know them in this callback, parameters are here for reference.
			options.put("tapCount", "1");
			options.put("duration", "0.200");
			options.put("touchCount", "1");
			TTRecorder.recordTapWithOptions(view, options);
		}

		// A null wrapped listener is allowed; the click is then only recorded.
		if (wrappedListener != null)
		{
			wrappedListener.onClick(view);
		}
	}

	/**
	 * Determine whether the this OnClickListener should generate a tap with default options in the instance that we are not able
	 * to generate a locator to send to the TouchTestDriver for playback.
	 * 
	 * @return true if a default tap action should be generated
	 */
	public boolean isGenerateDefaultTapActionFromOnClickListener()
	{
		return generateDefaultTapAction;
	}

	/**
	 * Set whether this OnClickListener should generate a tap with default options in the instance that we are not able to
	 * generate a locator to send to the TouchTestDriver for playback.
	 * 
	 * @param isGenerateDefaultTapActionFromOnClickListener
	 *            true if the default tap should be generated
	 */
	public void setGenerateDefaultTapActionFromOnClickListener(boolean isGenerateDefaultTapActionFromOnClickListener)
	{
		this.generateDefaultTapAction = isGenerateDefaultTapActionFromOnClickListener;
	}

}
