package com.dalnonex.android.touchtest.recording.listener;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.dalnonex.android.touchtest.recording.TTRecorder;

/**
 * Detects changes of the display rotation and records them.
 * 
 */
public class TTOnOrientationChangedListener extends OrientationEventListener {
	
	private final String ORIENTATION_0 = "portrait";
	private final String ORIENTATION_90 = "landscapeRight";
	private final String ORIENTATION_180 = "portraitUpsideDown";
	private final String ORIENTATION_270 = "landscapeLeft";

	private String m_orientation = null;
	private Display m_display = null;
	
	/*
	 * Single shared instance of the listener
	 */
	private static TTOnOrientationChangedListener s_orientationListener = new TTOnOrientationChangedListener();
	
	/**
	 * The instance is built when the class loads, so TTRecorder must already hold an application
	 * context.
	 */
	public static TTOnOrientationChangedListener getInstance() {
		return s_orientationListener;
	}

	/**
	 * The shared instance, for the activity that starts the session. Like getInstance it works on
	 * TTRecorder's application context, which the driver sets before the session starts.
	 */
	public static TTOnOrientationChangedListener init(Activity activity) {
		return getInstance();
	}

	private TTOnOrientationChangedListener() {	
		super(TTRecorder.getInstance().getApplicationContext());
		WindowManager windowMgr = (WindowManager) TTRecorder.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		m_display = windowMgr.getDefaultDisplay();
	}
	
	@Override
	public void onOrientationChanged(int param) {
		// Guards m_orientation between the compare and the update.
		synchronized (this) {
			
			String orientation = null;
			switch(m_display.getRotation()) {
			    case Surface.ROTATION_0:
			    	orientation = ORIENTATION_0;
			        break;
			    case Surface.ROTATION_90:
			    	orientation = ORIENTATION_90;
			        break;
			    case Surface.ROTATION_180:
			    	orientation = ORIENTATION_180;
			    	break;
			    case Surface.ROTATION_270:
			    	orientation = ORIENTATION_270;
			    	break;
			}
			
			//Check if we've been set and if it's changed.
			if (orientation != null) {
				// The first known rotation only sets the baseline; nothing is recorded until it
				// changes.
				if (m_orientation != null && !m_orientation.equals(orientation)) {
					TTRecorder.recordOrientationChange(m_orientation, orientation);
				}
				m_orientation = orientation;
			}
		}
	}
}
