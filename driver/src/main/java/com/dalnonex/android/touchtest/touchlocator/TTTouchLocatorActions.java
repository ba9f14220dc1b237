package com.dalnonex.android.touchtest.touchlocator;

import android.app.Activity;
import android.view.View;

import com.dalnonex.android.touchtest.locator.Locator;

/**
 * Host callbacks the locator needs: the current activity for creating the overlay, the root view
 * for hit-testing, and the locators of a view.
 */
public interface TTTouchLocatorActions {

    public void onUse(View tag, Locator locators);
	public Activity getCurrentActivity();
    public Locator getLocators(View tag);
	public View getRootView();

}
