package com.dalnonex.android.ant;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.Task;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A file backed up through the BackupManager while an app is packaged comes back when the build
 * finishes, or when the post-package task runs, unless touchtest.disable.jar.restore is set.
 */
public class PostPackageTaskTest
{
	private static final String BUILD_XML =
			"<project name=\"tiny\" default=\"post-package\">\n"
			+ "  <taskdef name=\"touchtest-post-package\" classname=\"com.dalnonex.android.ant.PostPackageTask\"/>\n"
			+ "  <taskdef name=\"replace-jar\" classname=\"com.dalnonex.android.ant.PostPackageTaskTest$ReplaceJar\"/>\n"
			+ "  <target name=\"package\"><replace-jar file=\"bin/classes.jar\"/></target>\n"
			+ "  <target name=\"post-package\" depends=\"package\"><touchtest-post-package if=\"touchtest.enabled\"/></target>\n"
			+ "</project>\n";

	/**
	 * Backs a file up and puts a changed one in its place for the rest of the build.
	 */
	public static class ReplaceJar extends Task
	{
		private File m_file;

		public void setFile(File file)
		{
			m_file = file;
		}

		@Override
		public void execute()
		{
			BackupManager.getBackupManager(getProject(), null).backupFile(m_file, new File(m_file.getPath() + ".bak"));
			write(m_file, "changed");
		}
	}

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void restoresBackedUpFilesAfterTheBuildOrInThePostPackageTask() throws Exception
	{
		File app = temp.newFolder("app");
		File jar = new File(app, "bin/classes.jar");
		jar.getParentFile().mkdirs();
		write(jar, "original");
		File buildFile = AntBuild.write(app, BUILD_XML);

		// "if" unset: the post-package task is skipped, and the end of the build restores.
		AntBuild build = new AntBuild(buildFile);
		build.run("post-package");
		assertEquals("changed", read(jar));
		build.finish();
		assertEquals("original", read(jar));

		// "if" set: the post-package task restores.
		new AntBuild(buildFile, "touchtest.enabled", "true").run("post-package");
		assertEquals("original", read(jar));

		// Restoring disabled, in a build run by the ant command: the backup stays after it.
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		Process ant = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"org.apache.tools.ant.Main", "-f", buildFile.getPath(), "-Dtouchtest.disable.jar.restore=true", "post-package")
				.redirectErrorStream(true).redirectOutput(new File(app, "ant.log")).start();
		assertEquals(read(new File(app, "ant.log")), 0, ant.waitFor());
		assertEquals("changed", read(jar));
		assertEquals("original", read(new File(jar.getPath() + ".bak")));
	}

	private static void write(File file, String text)
	{
		try
		{
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
