package com.dalnonex.android.touchtest;

import android.view.View;

import java.util.Map;

/**
 * What the host app offers the driver, set through TouchTestDriver.setTouchTestApi. The
 * automation asks it for app-internal values ("output-appInternalValue") and runs the app's own
 * API calls; around a screenshot it has the app stop interaction, leave the captured view alone or
 * hide its visible indicator. Every call is made on the UI thread.
 */
public interface TouchTestApi {

    /**
     * @return the getter of the app's view properties, or null when the app has none
     */
    ViewPropertyGetter getViewPropertyGetter();

    /**
     * Runs an API call the app offers by name.
     *
     * @param method the name of the call
     * @param params its parameters
     * @return the call's result, as the output value
     */
    String runAPI(String method, Map<String, Object> params);

    /**
     * Hides the app's visible indicator, or shows it again.
     *
     * @param duration how long to hide it in milliseconds; -1 until told otherwise
     * @param touch    whether a touch brings it back
     * @param visible  false to hide it, true to show it again
     */
    void hideVisibleIndicatorForDurationWithTouch(int duration, boolean touch, boolean visible);

    /**
     * Turns the app's handling of user interaction off while the driver captures a frame of the
     * screen, and on again afterwards.
     */
    void setInteractionEnabled(boolean enabled);

    /**
     * Tells the app to leave a view alone while the driver captures it.
     */
    void ignoreViewSynchronously(View view);

    /**
     * Ends ignoreViewSynchronously for the view.
     */
    void stopIgnoringViewSynchronously(View view);

    interface ViewPropertyGetter {
        ViewPropertyHandler getViewPropertyHandler();
    }

    interface ViewPropertyHandler {
        /**
         * @param propertyName the app-internal property asked for
         * @param params       its parameters, from the output's JSON argument
         * @return the property's value as text
         */
        String handleViewProperty(String propertyName, Map<String, String> params);
    }
}
