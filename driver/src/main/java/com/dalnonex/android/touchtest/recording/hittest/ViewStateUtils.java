package com.dalnonex.android.touchtest.recording.hittest;

import android.view.View;
import android.widget.AdapterView;

/**
 * View state tests used by the hit test rules.
 */
public class ViewStateUtils {

	/**
	 * Something of the view can be seen: it has a size and is not fully transparent. Whether the
	 * view and its ancestors are shown is tested separately with View.isShown().
	 */
	public static boolean isVisible(View view) {
		return view.getWidth() > 0 && view.getHeight() > 0 && view.getAlpha() > 0f;
	}

	/**
	 * The view takes touches itself: it is enabled and clickable, long-clickable or focusable, or
	 * it is an item of an AdapterView (list and grid items are tapped through their list).
	 */
	public static boolean isInteractive(View view) {
		if (!view.isEnabled()) {
			return false;
		}
		return view.isClickable() || view.isLongClickable() || view.isFocusable()
				|| view.getParent() instanceof AdapterView;
	}
}
