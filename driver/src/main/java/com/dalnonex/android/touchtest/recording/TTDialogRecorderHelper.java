package com.dalnonex.android.touchtest.recording;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.utils.TTDialogHelper;

/**
 * Feeds dialog lifecycle events to TTDialogHelper's cache and, while recording, to the recorder.
 */
public final class TTDialogRecorderHelper
{
	/**
	 * Called before a dialog button click is handled.
	 * Check if the parameter is a AlertDialog (this class extends Dialog), so we can access the underlying view from it
	 */
	public void beforeClick(android.content.DialogInterface dialog, int button)
	{
		if (TTRecorder.isRecording())
		{
			TTLog.log("======> Recorded action: [tap on button " + button + " of a Dialog ]");

			// Only AlertDialog exposes getButton. Taps on other dialogs are logged but not
			// recorded.
			if (dialog instanceof AlertDialog)
			{
				View recordedView = ((AlertDialog)dialog).getButton(button);
				if (recordedView == null)
				{
					TTLog.log("Failed to find button " + button);
				}
				else
				{
					TTRecorder.recordTapWithOptions(recordedView, null);
				}
			}
		}
		else
		{
			// When not recording, we still need to remove it from the hash cache map
			if (dialog instanceof Dialog)
			{
				TTDialogHelper.removeAlertElement((Dialog)dialog);
			}
		}
	}

	/**
	 * After show() is called in android.app.Dialog, this method is fired
	 */
	public void afterShow(Dialog dialog)
	{
		// The parameter is already a Dialog, so this only skips null.
		if (dialog instanceof Dialog)
		{
			TTDialogHelper.addAlertElement(dialog);
		}
	}

	/**
	 * Called when a view is set on a dialog: injects the recording listeners while recording
	 * and registers the view as a dialog view element.
	 * */
	public void onSetView(View view)
	{		
		if (TTRecorder.isRecording())
		{
			TTRecorder.getInstance().injectAppropriateListeners(view);
		}

		// This runs whether or not recording is active.
		TTDialogHelper.addDialogViewElement(view);
	}
}
