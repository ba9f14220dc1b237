/*
 * Ant task that checks whether the Android SDK location is recorded in the ADT preferences of the
 * current Eclipse workspace, and only when the build runs inside Eclipse. If the task's "if"
 * condition holds, it builds the path to the preferences file from the workspace property and
 * scans that file for the SDK key. A missing workspace property, a missing file, a missing key or
 * a read exception each log an error and set the shared error flag. At the end of execute that
 * flag raises an HTML error dialog linking to a help article.
 */
package com.dalnonex.android.ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.tools.ant.Project;

/**
 * Task to check if the Android SDK Directory preference is set in ADT.
 */
public abstract class AbstractADTValidationTask extends AbstractMobileAntTask
{
	/**
	 * Set by any failed check and read at the end of execute; it is never reset, so once set it
	 * stays set for later runs of the same instance.
	 */
	private boolean m_postCompileError = false;
	private static String CLOUDLINK_ARTICLE = "http://kb.example/t5/Knowledge-Base/Troubleshooting-Android-Preferences-in-Eclipse/ba-p/16895";

	public void execute()
	{
		// parseBoolean gives false when the property is unset, so outside Eclipse the task returns
		// with no logging or dialog.
		boolean runningInEclipse = Boolean.parseBoolean(getProject().getProperty("eclipse.running"));

		//Do not proceed if not running within Eclipse IDE
		if (!runningInEclipse)
		{
			return;
		}

		if (checkIfCondition())
		{
			Log("Running in eclipse, will perform ADT Preferences validation.", Project.MSG_INFO);

			String eclipseWorkspaceDir = getProject().getProperty("eclipse.workspace");

			if (eclipseWorkspaceDir != null)
			{
				String adtPrefsFilePath = ".metadata" +
						File.separator + ".plugins" +
						File.separator + "org.eclipse.core.runtime" +
						File.separator + ".settings" +
						File.separator + "com.android.ide.eclipse.adt.prefs";

				File adtPreferencesFile = new File(eclipseWorkspaceDir + File.separator + adtPrefsFilePath);

				if (adtPreferencesFile.exists())
				{
					try
					{
						BufferedReader bufferedReader = new BufferedReader(new FileReader(adtPreferencesFile));
						String line = null;
						boolean isSDKPropertyPresent = false;

						// Plain substring test on each line, so any line holding the key counts as
						// set, even if its value is empty.
						while ((line = bufferedReader.readLine()) != null)
						{
							if (line.contains("com.android.ide.eclipse.adt.sdk"))
							{
								isSDKPropertyPresent = true;
								break;
							}
						}

						bufferedReader.close();

						if (!isSDKPropertyPresent)
						{
							m_postCompileError = true;
							Log("Please choose an Android SDK location in yours ADT preferences.", Project.MSG_ERR);
						}
					}
					catch (Exception ex)
					{
						// Allow execution to continue in case of an exception
						m_postCompileError = true;
						Log("Exception while validating ADT Preferences.", ex, Project.MSG_ERR);
					}
				}
				else
				{
					m_postCompileError = true;
					Log("Please choose an Android SDK location in yours ADT preferences.", Project.MSG_ERR);
				}
			}
			else
			{
				m_postCompileError = true;
				Log("Unable to find Eclipse Working Directory. Cannot proceed.", Project.MSG_ERR);
			}
		}
		else
		{
			Log("TouchTest disabled. ADT Preferences validation step will not be run.", Project.MSG_INFO);
		}

		// The dialog always blames the SDK location, even when the cause was a read exception or a
		// missing workspace property.
		if(m_postCompileError)
		{
			String cloudLinkArticle = "<a href=" + CLOUDLINK_ARTICLE + ">article</a>";
			String inputMessage = "<html><body>" + "Android SDK location is not set in your ADT preferences. Please refer to this " +
					cloudLinkArticle + " for more information." + "</html></body>";
			displayErrorMessage(inputMessage);
		}
	}

	/**
	 * An empty name gives log lines the prefix "[-post-compile]", and finalizeLog would write
	 * "bin/_postcompile.log" and "bin/.zip".
	 */
	@Override
	public String getLibraryName()
	{
		return "";
	}
}
