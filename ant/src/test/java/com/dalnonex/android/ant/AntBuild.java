package com.dalnonex.android.ant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * A build file loaded into Ant as the ant command loads it, with what the build logs kept.
 */
final class AntBuild
{
	final Project project = new Project();
	private final ByteArrayOutputStream m_log = new ByteArrayOutputStream();

	/**
	 * @param properties name, value, name, value ... set as if given with -D
	 */
	AntBuild(File buildFile, String... properties)
	{
		PrintStream out = new PrintStream(m_log, true);
		DefaultLogger logger = new DefaultLogger();
		logger.setMessageOutputLevel(Project.MSG_INFO);
		logger.setOutputPrintStream(out);
		logger.setErrorPrintStream(out);
		project.addBuildListener(logger);
		for (int i = 0; i < properties.length; i += 2)
		{
			project.setUserProperty(properties[i], properties[i + 1]);
		}
		// As the ant command does: the build file's folder is the base directory, whatever
		// "basedir" the JVM's system properties hold.
		project.setUserProperty("basedir", buildFile.getAbsoluteFile().getParent());
		project.init();
		ProjectHelper.configureProject(project, buildFile);
	}

	static File write(File dir, String xml) throws IOException
	{
		File buildFile = new File(dir, "build.xml");
		Files.write(buildFile.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return buildFile;
	}

	void run(String target)
	{
		project.executeTarget(target);
	}

	void finish()
	{
		project.fireBuildFinished(null);
	}

	String log()
	{
		return new String(m_log.toByteArray());
	}
}
