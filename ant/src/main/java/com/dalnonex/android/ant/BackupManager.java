package com.dalnonex.android.ant;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

/**
 * Moves files aside and puts them back later; one instance is shared per JVM.
 */
public class BackupManager implements BuildListener
{
	private static final Object s_singletonLock = new Object();
	private static BackupManager s_singleton;

	/** An owning task.  Only used for logging. */
	private AbstractMobileAntTask m_task;
	private Map<File, File> m_fileNameMap = new HashMap<File, File>();

	public static BackupManager getBackupManager(Project project, AbstractMobileAntTask task)
	{
		synchronized (s_singletonLock)
		{
			if (s_singleton == null)
			{
				// The first caller's task and project are kept. Later arguments are ignored, and
				// the disable property is read only once.
				s_singleton = new BackupManager(task);
				// Unless disabled, restore the files at the end of the build process.
				if (!disableRestoreBackups(project))
				{
					// Try to restore when the build ends normally or with error.
					project.addBuildListener(s_singleton);

					// Also, try to restore when the JVM shuts down.
					Runtime.getRuntime().addShutdownHook(new Thread()
						{
							public void run()
							{
								// restoreAll can run twice, at build end and at JVM exit; files
								// restored the first time are already gone from the map.
								s_singleton.restoreAll();
							}
						});
				}
			}
		}
		return s_singleton;
	}

	private BackupManager(AbstractMobileAntTask task)
	{
		m_task = task;
	}

	public static boolean disableRestoreBackups(Project project)
	{
		// Restore the backups unless told not to.
		final String propertyValue = project.getProperty("touchtest.disable.jar.restore");
		// Project.toBoolean accepts "true", "yes" or "on"; an unset property means restore.
		return propertyValue != null ? Project.toBoolean(propertyValue) : false;
	}

	public void backupFile(File originalFile, File backupFile)
			throws BuildException
	{
		log("Backing up " + originalFile + " to " + backupFile,
				Project.MSG_VERBOSE);
		// A file is recorded only after its rename succeeds; otherwise the build fails.
		if (originalFile.renameTo(backupFile))
		{
			m_fileNameMap.put(originalFile, backupFile);
		}
		else
		{
			throw new BuildException("Failed to back up file " + originalFile);
		}
	}

	public void restoreAll() throws BuildException
	{
		Iterator<Map.Entry<File, File>> i = m_fileNameMap.entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry<File, File> entry = i.next();
			File originalFile = entry.getKey();
			File backupFile = entry.getValue();
			log("Restoring " + originalFile + " from " + backupFile,
					Project.MSG_VERBOSE);
			// The original is deleted first because renaming onto an existing file fails on some
			// platforms. A failed restore keeps the entry for a later retry.
			originalFile.delete();
			if (backupFile.renameTo(originalFile))
			{
				i.remove();
			}
			else
			{
				log("Failed to restore file " + originalFile, Project.MSG_WARN);
			}
		}
	}

	// BuildListener implementation
	public void buildStarted(BuildEvent e)
	{
		// Do nothing.
	}

	public void buildFinished(BuildEvent e)
	{
		restoreAll();
	}

	public void targetStarted(BuildEvent e)
	{
		// Do nothing.
	}

	public void targetFinished(BuildEvent e)
	{
		// Do nothing.
	}

	public void taskStarted(BuildEvent e)
	{
		// Do nothing.
	}

	public void taskFinished(BuildEvent e)
	{
		// Do nothing.
	}

	public void messageLogged(BuildEvent e)
	{
		// Do nothing.
	}

	private void log(String message, int msgLevel)
	{
		if (m_task != null)
		{
			m_task.Log(message, msgLevel);
		}
	}
}
