package com.dalnonex.android.touchtest.touchlocator;

import android.app.Activity;
import android.view.View;

import java.util.List;

/**
 * Host callbacks the locator needs: the current activity for creating the overlay, the root view
 * for hit-testing, and locator strings for a view.
 */
public interface TTTouchLocatorActions {

    public void onUse(View tag, List<String> locators);
	public Activity getCurrentActivity();
    public List<String> getLocators(View tag);
	public View getRootView();

}
