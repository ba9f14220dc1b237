package com.dalnonex.android.touchtest.recording.listener.webkit;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.taskhandler.IOUtils;

import java.io.InputStream;

/**
 * <p>
 * Loads the Android CloudTest driver scripts from the internal jar.
 * </p>
 */
public class TTAUTResourceLoader extends AbstractAUTResourceLoader
{
	/**
	 * @return true if the scripts are concatenated into binary, or false for individual fragments.
	 */
	public static boolean isConcatenated()
	{
		String[] scripts = TTScriptDataLoader.getScriptData();
		// A single-entry array is treated as not concatenated. So is the shared EMPTY_SCRIPTS
		// array, which is compared by identity.
		return (scripts != null && scripts != TTScriptDataLoader.EMPTY_SCRIPTS && scripts.length > 1);
	}

	/**
	 * Load a script.
	 * 
	 * @param filename
	 *            the index number if concatenation is enabled, or the filename of the script file.
	 * @return the content of the script, or null if it could not be loaded.
	 */
	protected static String loadScript(String filename)
	{
		if (isConcatenated())
		{
			// In concatenated mode the name must parse as an int within the array bounds, or
			// parseInt or the index lookup throws.
			return TTScriptDataLoader.getScriptData()[Integer.parseInt(filename)]; // The index number
		}
		else
		{
			// Resource should have been baked in, but as back up read the file as a resource.
			if (TTLog.s_debug)
			{
				// The fallback resource read runs only in debug mode. A failure is logged and null
				// is returned.
				try
				{
					String result;
					if (TTLog.s_debug)
					{
						TTLog.debug("reading from src path : " + filename + "...");
					}
					InputStream contentInputStream = TTAUTResourceLoader.class.getResourceAsStream("ttwscripts/" + filename);
					result = IOUtils.toString(contentInputStream, "UTF-8");
					contentInputStream.close();

					return result;
				}
				catch (Exception e)
				{
					TTLog.log("script " + filename + " not found as resource", e);
				}
			}
			else
			{
				// Outside debug mode this path logs the script count and returns null.
				TTLog.log("Fatal, Combined scripts not present in TouchTestDriver, unable to record/playback webviews : " + TTScriptDataLoader.getScriptData().length);
			}
			return null;
		}
	}

	@Override
	public String proxyLoadResource(String name)
	{
		return loadScript(name);
	}

}
