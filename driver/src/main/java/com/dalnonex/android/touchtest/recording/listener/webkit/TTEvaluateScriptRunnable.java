/*
 * Runs a named script in a WebView, by direct evaluation on newer platforms or through a
 * javascript: URL on older ones.
 */
package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.os.Build;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;

/**
 *  Evaluates a named script in the web view.
 */
class TTEvaluateScriptRunnable implements Runnable
{
	private final String name;
	private final WebView view;


	TTEvaluateScriptRunnable(String name, WebView view)
	{
		this.name = name;
		this.view = view;
	}
	
	@Override
	public void run() 
	{
		if (TTLog.s_debug) 
		{
			TTLog.debug("Loading and evaluating " + name);
		}			
		// Before KITKAT, evaluateJavascript is unavailable, so the page itself fetches the script
		// by name through TTResources and evals it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
		{
			view.evaluateJavascript(TTAUTResourceLoader.loadScript(name), null);
		} 
		else 
		{
			view.loadUrl("javascript:" + "eval(TTResources.loadResource('" + name + "'));");
		}
	}
	
}
