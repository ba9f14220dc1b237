/*
 * Lazily reads the bundled TTAUTResourceLoader.bin resource, base64-decodes it and splits the text
 * on the literal marker [SEPARATOR] into one shared array of scripts. Double-checked locking on
 * the volatile field makes the load run at most once. A failed load caches EMPTY_SCRIPTS, so later
 * calls return it without retrying.
 */
package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.util.Base64;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.taskhandler.IOUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class to load the script(s) for a webkit webview from the jar resource.
 * 
 */
final class TTScriptDataLoader
{
	// Used when the scripts could not be loaded.
	static String[] EMPTY_SCRIPTS = new String[0];
	private static volatile String[] scriptData = null;
	private static final Object scriptLock = new Object();

	/**
	 * @return loaded script(s) in an array, 1 entry for each script.
	 */
	public static String[] getScriptData()
	{
		// Lets callers skip the lock once the array has been published; volatile makes that array
		// visible to them.
		if (scriptData == null)
		{
			synchronized (scriptLock)
			{
				// Checked again under the lock because another thread may have finished loading
				// while this one waited.
				if (scriptData == null)
				{

					InputStream contentInputStream;
					try
					{
						contentInputStream = TTAUTResourceLoader.class.getResourceAsStream("TTAUTResourceLoader.bin");
						if (contentInputStream == null)
						{
							throw new IOException("Script resource not found");
						}

						String instrumentFileBase64 = IOUtils.toString(contentInputStream, "UTF-8");
						contentInputStream.close();

						if (instrumentFileBase64 == null)
						{
							TTLog.debug("Decoded from base64 : (empty)");
							scriptData = EMPTY_SCRIPTS;
						}
						else
						{
							byte[] instrumentFileBytes = Base64.decode(instrumentFileBase64, Base64.DEFAULT);

							String instrumentFile = new String(instrumentFileBytes);
							// A decoded text "A[SEPARATOR]B" gives {"A","B"}, and text without the
							// marker gives one element; trailing empty pieces are dropped by
							// split.
							scriptData = instrumentFile.split("\\[SEPARATOR\\]");

							if (TTLog.s_debug)
							{
								int numGeneratedScripts = scriptData.length;
								TTLog.debug("Base64 : " + instrumentFileBase64);
								TTLog.debug("Decoded from base64 : " + numGeneratedScripts + " scripts");

								for (int p = 0; p < numGeneratedScripts; p++)
								{
									TTLog.debug("  " + scriptData[p].replace("\n", ""));
								}
							}
						}
					}
					catch (IOException e)
					{
						TTLog.log("Fatal, Combined scripts not present in TouchTestDriver, unable to record/playback webviews",
								e);
						// Cached like a real result, so a missing resource is logged only once.
						scriptData = EMPTY_SCRIPTS;
					}
				}
			}
		}
		return scriptData;
	}
}
