/*
 * When its condition holds, the task moves back the files that the shared BackupManager renamed
 * aside earlier in the build.
 */
package com.dalnonex.android.ant;

import org.apache.tools.ant.BuildException;

public abstract class AbstractPostPackageTask extends AbstractMobileAntTask
{
	@Override
	public void execute() throws BuildException
	{
		if (checkIfCondition()) {
            // If no manager exists yet, this call creates it with this task as its logger.
            BackupManager.getBackupManager(getProject(), this).restoreAll();
		}
	}

	@Override
	public String getLibraryName()
	{
		return "";
	}
}
