package com.dalnonex.android.touchtest.touchlocator;

import android.view.View;

/**
 * Filter for the views found under a touch point: only accepted views are returned.
 */
public interface TTTouchLocatorCondition {

	public boolean accept(View v);

}
