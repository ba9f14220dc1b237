package com.dalnonex.android.touchtest.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTActivityManager;

public class TTCustomWebView extends WebView {
	
	/**
	 * Keeps track of the web view current zooming state
	 */
	private enum ZoomState {
		NONE,
		ZOOM_OUT,
		ZOOM_IN
	}
	private ZoomState zoomState = ZoomState.NONE;
	/**
	 * zoomSteps never goes negative. It grows while changes keep one direction, and each change
	 * the other way removes one step, falling back to NONE at 0.
	 */
	private int zoomSteps = 0;
	private boolean trackingScaleChange = false;

	public TTCustomWebView(Context context) {
		super(context);
	}

	public TTCustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TTCustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	/**
	 * Marks this view to track the zooming state
	 */
	public void startKeepingTrackOfScaleChange() {
		trackingScaleChange = true;
	}

	/**
	 * Stop tracking the zooming state
	 */
	public void stopKeepingTrackOfScaleChange() {
		trackingScaleChange = false;
	}

	/**
	 * Resets the state of tracking of the zooming state
	 */
	public void resetKeepingTrackOfScaleChange() {
		trackingScaleChange = false;
		zoomSteps = 0;
		zoomState = ZoomState.NONE;
	}

	/**
	 * Resets the web view state, setting the expected zoom level for it
	 */
	public void resetWebViewZoomLevel() {

		switch(zoomState) {

		case ZOOM_OUT:
			applyZoomOut();
			break;

		case ZOOM_IN:
			applyZoomIn();
			break;

		default:
			break;
		}

		//Marks the current zoom status as default
		resetKeepingTrackOfScaleChange();
	}

	private void applyZoomOut() {

		// One UI-thread task is posted per recorded step, and zoomSteps is read here, before the
		// reset below clears it. On the UI thread, runOnUiThread runs each step at once.
		for (int i=0; i<zoomSteps; i++) {
			TTActivityManager.getInstance().getCurrentActivity().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					zoomOut();
				}

			});
		}
	}	

	private void applyZoomIn() {

		for (int i=0; i<zoomSteps; i++) {
			TTActivityManager.getInstance().getCurrentActivity().getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					zoomIn();
				}

			});
		}
	}	

	/**
	 * When the scale changes, increase the zoom track, indicating that we have gone further
	 * in the zooming tree
	 */
	public void onScaleChanged(float oldScale, float newScale) {

		if (trackingScaleChange) {

			// Equal scales change nothing. For example, three drops then one rise leave ZOOM_IN
			// with 2 steps.
			if (oldScale > newScale) {

				switch (zoomState) {

				case NONE:
				case ZOOM_IN:
					zoomState = ZoomState.ZOOM_IN;
					zoomSteps += 1;
					break;

				case ZOOM_OUT:

					// Remove a step from the ZOOM_OUT
					zoomSteps -= 1;

					if (zoomSteps == 0) {
						// If we have removed all the steps, then the zoom state now is none
						zoomState = ZoomState.NONE;
					} else {
						// If not, the steps left are still ZOOM_OUT steps
						zoomState = ZoomState.ZOOM_OUT;
					}
					break;

				default:
					break;
				}
			} else if (oldScale < newScale) {

				switch (zoomState) {

				case NONE:
				case ZOOM_OUT:
					zoomState = ZoomState.ZOOM_OUT;
					zoomSteps += 1;
					break;

				case ZOOM_IN:

					// Remove a step from the ZOOM_IN 
					zoomSteps -= 1;

					if (zoomSteps == 0) {
						// If we have removed all the steps, then the zoom state now is none
						zoomState = ZoomState.NONE;
					} else {
						// If not, the steps left are still ZOOM_IN steps
						zoomState = ZoomState.ZOOM_IN;
					}
					break;

				default:
					break;
				}
			}
		}
	}

}
