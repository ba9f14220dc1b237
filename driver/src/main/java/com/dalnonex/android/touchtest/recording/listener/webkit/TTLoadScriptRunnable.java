package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;

/**
 *  Loads a named script into the web view through a javascript: URL.
 */
class TTLoadScriptRunnable implements Runnable
{
	private final String name;
	private final WebView view;


	TTLoadScriptRunnable(String name, WebView view)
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
		view.loadUrl("javascript:" + TTAUTResourceLoader.loadScript(name));
	}
	
}
