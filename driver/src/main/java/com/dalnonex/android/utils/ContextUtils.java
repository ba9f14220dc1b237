/*
 * Builds one shared instance on the first getInstance call, keeping the application context of the
 * activity current at that moment, so a current activity must exist by then. Both lookups resolve
 * a resource ID through that context and return an empty string after logging when the ID is not
 * found.
 */
package com.dalnonex.android.utils;

import android.content.Context;
import android.content.res.Resources;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;

/**
 * Utility class to obtain values from the Context
 *
 */
public final class ContextUtils {
	private static ContextUtils instance = null;
	private Context context = null;

	private ContextUtils() {
		// Read once here, so later activity changes do not replace this context.
		context = TTActivityManager.getInstance().getCurrentActivity().getActivity().getApplicationContext(); 
	}

	public static ContextUtils getInstance() {

		if (instance == null) {
			instance = new ContextUtils();
		}

		return instance;
	}

	public String getResourceEntryName(int resourceID) {

		// Stays empty when the lookup throws NotFoundException.
		String resourceEntryName = "";

		try {
			resourceEntryName =  context.getResources().getResourceEntryName(resourceID);
		} catch(Resources.NotFoundException ex) {
			TTLog.log("Unable to find android resource entry for: " + resourceID + ". Exception thrown: " + ex.getMessage());
		}

		return resourceEntryName;
	}

	public String getString(int resourceID) {

		String string = "";

		try {
			string =  context.getResources().getString(resourceID);
		} catch(Resources.NotFoundException ex) {
			TTLog.log("Unable to find android string entry for: " + resourceID + ". Exception thrown: " + ex.getMessage());
		}

		return string;
	}


}
