package com.dalnonex.android.ant;

/**
 * The post-compile task an app's build.xml names in its taskdef: weaves the app with the TouchTest
 * driver found under TouchTestDriver/jarsForWeaving.
 */
public class PostCompileTask extends AbstractPostCompileTask
{
	@Override
	public String getInstrumentationDirectory()
	{
		return "TouchTestDriver";
	}

	@Override
	public String getLibraryName()
	{
		return "touchtest";
	}
}
