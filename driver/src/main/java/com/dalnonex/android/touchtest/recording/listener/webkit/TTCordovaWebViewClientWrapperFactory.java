package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;

/**
 * <p>
 * Creates a TTCordovaWebViewClientWrapper, passing the current activity when it is a CordovaActivity.
 * </p>
 * 
 */
public class TTCordovaWebViewClientWrapperFactory
{
	/**
	 * Matched against the runtime class name and the names of its superclasses, ignoring case.
	 * An activity that is not a CordovaActivity leaves the activity null.
	 */
	private static String activityClassName = "org.apache.cordova.CordovaActivity";

	public static TTCordovaWebViewClientWrapper getCordovaWebViewClientWrapper(WebView webView, WebViewClient aWebViewClient)
	{
		Activity activity = null;
		try
		{
			// Any RuntimeException during this lookup is logged, and the wrapper is then built
			// with a null activity.
			Activity currentActivity = TTActivityManager.getInstance().getCurrentActivity().getActivity();
			for (Class<?> cls = currentActivity.getClass(); cls != null; cls = cls.getSuperclass())
			{
				if (activityClassName.equalsIgnoreCase(cls.getName()))
				{
					activity = currentActivity;
					break;
				}
			}
		}
		catch (RuntimeException ex)
		{
			TTLog.log("Runtime Exception when trying to obtain Current Activity.", ex);
		}

		return new TTCordovaWebViewClientWrapper(activity, webView, aWebViewClient);
	}
}
