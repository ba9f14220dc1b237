/*
 * Each test builds a fresh app folder with makeApp: a small class compiled into bin/classes with
 * the in-process Java compiler, an aspect whose @Around pointcut is the test's string jarred as
 * the driver jar, a manifest and the build.xml. The build then runs through AntBuild, with
 * aspectjrt.jar pointing at the AspectJ jar on the test classpath. The success test loads the
 * woven class through a class loader over bin/classes and the driver jar and calls it. The failure
 * test uses a pointcut that cannot be parsed, checks the build exception and the report folder,
 * and restores the errorreporting.dir system property afterwards.
 */
package com.dalnonex.android.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.tools.ant.BuildException;
import org.aspectj.lang.JoinPoint;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the post-compile task from an app's build.xml over a tiny app: one class in bin/classes and
 * a driver jar holding one @Aspect in TouchTestDriver/jarsForWeaving.
 */
public class PostCompileTaskTest
{
	/**
	 * project.all.jars.path is filled from the aspectjrt.jar user property that each test passes
	 * to AntBuild.
	 */
	private static final String BUILD_XML =
			"<project name=\"tiny\" default=\"-post-compile\">\n"
			+ "  <taskdef name=\"touchtest-post-compile\" classname=\"com.dalnonex.android.ant.PostCompileTask\"/>\n"
			+ "  <path id=\"project.all.jars.path\"><pathelement location=\"${aspectjrt.jar}\"/></path>\n"
			+ "  <target name=\"-post-compile\"><touchtest-post-compile/></target>\n"
			+ "</project>\n";

	private static final String HELLO =
			"package tiny; public class Hello { public String greet() { return \"hello\"; } }";

	/**
	 * %s takes the pointcut through String.format, and the source holds no other percent sign that
	 * format would read. The around advice prefixes the result with "woven ", so greet returns
	 * "woven hello" once it is applied.
	 */
	private static final String ASPECT =
			"package tiny;\n"
			+ "import org.aspectj.lang.ProceedingJoinPoint;\n"
			+ "import org.aspectj.lang.annotation.*;\n"
			+ "@Aspect public class TinyAspect {\n"
			+ "  private static final TinyAspect INSTANCE = new TinyAspect();\n"
			+ "  public static TinyAspect aspectOf() { return INSTANCE; }\n"
			+ "  public static boolean hasAspect() { return true; }\n"
			+ "  @Around(\"%s\")\n"
			+ "  public Object around(ProceedingJoinPoint jp) throws Throwable { return \"woven \" + jp.proceed(); }\n"
			+ "}\n";

	/**
	 * Computed once, when the class loads, from the location of the jar holding JoinPoint.
	 */
	private static final String ASPECTJ_JAR = aspectjJar();

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void weavesTheCompiledClassesWithTheDriverAspects() throws Exception
	{
		File app = makeApp("execution(String tiny.Hello.greet())");

		new AntBuild(new File(app, "build.xml"), "aspectjrt.jar", ASPECTJ_JAR).run("-post-compile");

		// The driver jar is on the loader's path so the woven class can resolve TinyAspect; the
		// parent loader supplies the AspectJ runtime from the test classpath.
		URL[] urls = { new File(app, "bin/classes").toURI().toURL(), driverJar(app).toURI().toURL() };
		// Closing the loader releases its open jar before the temporary folder is deleted.
		try (URLClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader()))
		{
			Object hello = loader.loadClass("tiny.Hello").getConstructor().newInstance();
			assertEquals("woven hello", hello.getClass().getMethod("greet").invoke(hello));
		}
		assertTrue(new File(app, "bin/touchtest/touchtest_postcompile.log").isFile());
	}

	@Test
	public void failedWeavingFailsTheBuildAndLeavesAnErrorReport() throws Exception
	{
		// A pointcut the weaver cannot parse.
		File app = makeApp("execution(* tiny.Hello.greet(");
		File reports = temp.newFolder("reports");
		// setProperty returns the previous value, null if there was none, which the finally block
		// puts back so later tests see the property as before.
		String previous = System.setProperty("errorreporting.dir", reports.getPath());
		try
		{
			assertBuildFails(new AntBuild(new File(app, "build.xml"), "aspectjrt.jar", ASPECTJ_JAR));
			File[] made = reports.listFiles();
			// Exactly one folder: the first failed run writes one report folder under
			// errorreporting.dir.
			assertEquals(1, made.length);
			String report = new String(Files.readAllBytes(new File(made[0], "report.txt").toPath()), StandardCharsets.UTF_8);
			assertTrue(report, report.contains("PostCompileTask: Exception during Post Compile weaving"));
			assertTrue(report, report.contains("Package Name: com.example.tiny"));
			assertTrue(report, report.contains("Application Name: Tiny"));
			assertTrue(new File(made[0], "touchtest.zip").isFile());
			assertTrue(new File(made[0], "system.properties.txt").isFile());

			// The failed run left bin/classes empty: the app is compiled again, as its build would.
			compile(HELLO, "Hello", new File(app, "bin/classes"));
			// This run also sets touchtest.errorreporting.disable; the count staying at 1 shows
			// that no second report folder was written.
			assertBuildFails(new AntBuild(new File(app, "build.xml"), "aspectjrt.jar", ASPECTJ_JAR,
					"touchtest.errorreporting.disable", "true"));
			assertEquals(1, reports.list().length);
		}
		finally
		{
			if (previous == null)
				System.clearProperty("errorreporting.dir");
			else
				System.setProperty("errorreporting.dir", previous);
		}
	}

	/**
	 * Passes only if the target throws BuildException with exactly this message; any other
	 * exception type propagates and fails the test.
	 */
	private static void assertBuildFails(AntBuild build)
	{
		try
		{
			build.run("-post-compile");
			fail("The build should fail");
		}
		catch (BuildException e)
		{
			assertEquals("TouchTest Postcompile step failed. Application will not be Touch Testable.", e.getMessage());
		}
	}

	/**
	 * @return the app's folder: build.xml, AndroidManifest.xml, bin/classes and the driver jar
	 */
	private File makeApp(String pointcut) throws Exception
	{
		// newFolder fails if the folder already exists, so makeApp can run only once per test.
		File app = temp.newFolder("TinyApp");
		compile(HELLO, "Hello", new File(app, "bin/classes"));

		File aspectClasses = temp.newFolder("aspect");
		// Compiled into its own folder so the aspect ends up only in the driver jar, not in
		// bin/classes.
		compile(String.format(ASPECT, pointcut), "TinyAspect", aspectClasses);
		File driverJar = driverJar(app);
		driverJar.getParentFile().mkdirs();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(driverJar)))
		{
			// The entry name follows the package path, so a loader finds tiny.TinyAspect in the
			// jar.
			jar.putNextEntry(new JarEntry("tiny/TinyAspect.class"));
			jar.write(Files.readAllBytes(new File(aspectClasses, "tiny/TinyAspect.class").toPath()));
		}

		// The package and the application label are the values the failure report is checked for:
		// com.example.tiny and Tiny.
		Files.write(new File(app, "AndroidManifest.xml").toPath(),
				("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example.tiny\">"
				+ "<application android:label=\"Tiny\"/></manifest>").getBytes(StandardCharsets.UTF_8));
		AntBuild.write(app, BUILD_XML);
		return app;
	}

	private static File driverJar(File app)
	{
		return new File(app, "TouchTestDriver/jarsForWeaving/TouchTestDriver.jar");
	}

	private void compile(String source, String className, File outputDir) throws IOException
	{
		// Each call gets a fresh unnamed temp folder for its source, so compiling Hello twice in
		// one test does not clash.
		File sourceFile = new File(temp.newFolder(), "tiny/" + className + ".java");
		sourceFile.getParentFile().mkdirs();
		Files.write(sourceFile.toPath(), source.getBytes(StandardCharsets.UTF_8));
		outputDir.mkdirs();
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// -g keeps debug info, --release 17 fixes the class file level, and the AspectJ jar on -cp
		// lets the aspect's imports resolve; the null streams send the compiler's output to
		// System.out and System.err.
		int rc = javac.run(null, null, null, "-g", "--release", "17", "-cp", ASPECTJ_JAR,
				"-d", outputDir.getPath(), sourceFile.getPath());
		assertEquals("javac exit code for " + className, 0, rc);
	}

	/**
	 * The jar holding the AspectJ runtime: an app's libs hold it, and the task leaves it unwoven.
	 */
	private static String aspectjJar()
	{
		try
		{
			// The code source location is the jar or folder JoinPoint was loaded from; going
			// through a URI turns escaped characters such as spaces back into a file path.
			return new File(JoinPoint.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
