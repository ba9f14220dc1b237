package com.dalnonex.android.ant;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.resources.FileResource;
import org.aspectj.tools.ant.taskdefs.AjcTask;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Weaves every project jar and then bin/classes with AspectJ aspects. Woven jars go to
 * bin/<library name>, and the "project.all.jars.path" reference is replaced with the woven list.
 */
public abstract class AbstractPostCompileTask extends AbstractMobileAntTask
{
	
	/* Sub class should define the value for the string identifying 
	 * the instrumentation directory.
	 */
	public abstract String   getInstrumentationDirectory();
	
	
	/**
	 * Support classes are represented by a different class in the dependency
	 * tree than classes.jar
	 */
	private static class FreestyleLib extends FileResource
	{
		public FreestyleLib(File f, String string)
		{
			super(f, string);
		}
	}
	
	private Class<AbstractPostCompileTask> clazz = AbstractPostCompileTask.class;

	private boolean m_debug = false;
	
	private boolean m_eclipse = false;
	
	private boolean m_postCompileError = false;
	
	private boolean m_errorReportingDisabled = false;

	private String m_errorMsg;

	/**
	 * Holds the paths already handled by this task instance; the set is kept across execute calls
	 * on the same instance.
	 */
	private HashSet<String> m_processedJars = new HashSet<String>();

	private String m_weavingJarDir;

	/**
	 * the path prefix of the google apis add-on directory in the sdk
	 */
	private static final String ANDROID_PATH_ADDONS = "add-ons" + File.separator + "addon-google_apis-google-";
	private static final String ANDROID_PATH_ADDONS_LIBRARY = "libs";
	
	/**
	 * nested addtionalJars element (deprecated)
	 * @return an empty list of file sets
	 */
	public FileSetList createAdditionalJars()
	{
		Log("Nested additionalJars element is deprecated", Project.MSG_WARN);
		return new FileSetList();
	}
	
	public AbstractPostCompileTask()
	{
		// This runs inside the base constructor, before subclass fields are initialised, so
		// getInstrumentationDirectory must not rely on subclass instance state. For example,
		// "TouchTestDriver" gives TouchTestDriver/jarsForWeaving.
		m_weavingJarDir = getInstrumentationDirectory() + File.separator + "jarsForWeaving";
	}

	public void execute() throws BuildException
	{
		// Error reporting can be disabled by a project property
		m_errorReportingDisabled = Boolean.parseBoolean(getProject().getProperty(getLibraryName() + ".errorreporting.disable"));
		
		// When disabled nothing is woven, and execution still reaches finalizeLog below.
		if (checkIfCondition() == false) {
    		Log("TouchTest disabled. PostCompile Step will not be run.", Project.MSG_INFO);
        }
		else {
			//debug is only set when the condition is matched
			m_debug = true;
			
			//find out if we are running in eclipse
			m_eclipse = Boolean.parseBoolean(getProject().getProperty("eclipse.running"));
			if (m_eclipse) 
				Log("Running in eclipse",Project.MSG_INFO);
			else
				Log("Running in ant",Project.MSG_INFO);
			
			//dump properties if debug mode	
			if (m_debug) {
				//log project properties
	            Hashtable<?, ?> projectProperties = getProject().getProperties(); 
	            // m_debug is always true at this point, so every project property, then every
	            // system property, is logged at debug level.
	            for (Object key : projectProperties.keySet() ) {
	                String property = (String)key;
	                String value = getProject().getProperty(property);
	                Log("project." + property + " = " + value, Project.MSG_DEBUG);
	            }
	    
	            // log system properties 
	            projectProperties = System.getProperties();
	            for (Object key : projectProperties.keySet() ) {
	                String property = (String)key;
	                String value = System.getProperty(property);
	                Log("system." + property + " = " + value, Project.MSG_DEBUG);
	            }				
			}
	
			// Recreate the output directory empty
			File targetDir = new File(getProject().getBaseDir() + File.separator + "bin" + File.separator + getLibraryName());
			// Output jars from an earlier run are deleted here, so an output jar found after
			// weaving was written by this run.
			createEmptyDirectory(targetDir);
			
			//get classpath for project reference previously set
			Path allJars  = getProject().getReference("project.all.jars.path");
			
			//if we are running in eclipse, we need to also add all the jars from support libraries
			if (m_eclipse) {
				File classPathEclipseFile = new File(getProject().getBaseDir(), ".classpath");
				try {
					DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
					// A .classpath containing a DOCTYPE declaration is rejected with a
					// SAXException, and no support libraries are added.
					docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
					Document doc = docBuilder.parse(classPathEclipseFile);
					Element cp = doc.getDocumentElement();
					NodeList nl = cp.getChildNodes();
					for (int i = 0; i < nl.getLength(); i++) {
						Node node = nl.item(i);
						// Only direct children of the root with kind="lib" and a path attribute
						// are taken; nested elements and other kinds are ignored.
						if (node != null && node.getAttributes() != null && node.getAttributes().getNamedItem("kind") != null && "lib".equals(node.getAttributes().getNamedItem("kind").getTextContent()) && node.getAttributes().getNamedItem("path") != null) {
							String path = node.getAttributes().getNamedItem("path").getTextContent();
							Log("Adding lib : " + path,Project.MSG_INFO);
							// The FreestyleLib type keeps these entries out of the classes.jar
							// substitution below, even when their path ends in bin/classes.jar.
							FreestyleLib freestyleLib = new FreestyleLib(getProject().getBaseDir(), path);
							allJars.add(freestyleLib);
						}
					}
				} 
				catch (ParserConfigurationException e1) {
					Log("Unable to parse file : " + getProject().getBaseDir() + File.separator + ".classpath (" + e1 + ")",Project.MSG_INFO);
				}
				catch (SAXException e) {
					Log("Unable to parse file : " + getProject().getBaseDir() + File.separator + ".classpath (" + e + ")",Project.MSG_INFO);
				}
				catch (IOException e) {
					Log("Unable to read file : " + getProject().getBaseDir() + File.separator + ".classpath (" + e + ")",Project.MSG_INFO);
				}	
				catch (Exception e) {
					// Any failure here is only logged; the build continues with the jars from the
					// project reference alone.
					Log("Unable to read file : " + getProject().getBaseDir() + File.separator + ".classpath (" + e + ")",Project.MSG_INFO);
				}
			}
			Path modifiedAllJars = new Path(getProject());
			//create and populate a new classpath
			Path classpath = new Path(getProject());
			//add all jar files referenced by the project build system
			for (Iterator<?> iterator = allJars.iterator(); iterator.hasNext();) {
				FileResource toaddinclasspath = (FileResource) iterator.next();
				//In eclipse running, we need to replace classes.jar with the most recent jar file found in its directory
				if ((m_eclipse) && !(toaddinclasspath instanceof FreestyleLib) && (toaddinclasspath.getFile().getAbsolutePath().endsWith("bin" + File.separator + "classes.jar"))) {
					//we pick up the most recently modified one
					final ThreadLocal<File> mostRecent = new ThreadLocal<File>();
					FilenameFilter nameFilter = new FilenameFilter() {
						public boolean accept(File dir, String name) {
							if (name.endsWith(".jar")) {
								if (mostRecent.get() == null) 
									mostRecent.set(new File(dir,name));
								else
									if (mostRecent.get().lastModified() < new File(dir,name).lastModified())
										mostRecent.set(new File(dir,name));
							}
							// Rejecting every name makes list() a plain scan whose side effect
							// keeps the newest jar; on equal timestamps the first one listed wins.
							return false;
						}
					};
					toaddinclasspath.getFile().getParentFile().list(nameFilter);
					toaddinclasspath = new FileResource(mostRecent.get());
				}
				classpath.add(toaddinclasspath);
			}
			//weave all added jar files
			for (Iterator<?> iterator = classpath.iterator(); iterator.hasNext();) {
				// For a woven jar the path recorded below is its output jar, not the input, so
				// only inputs that earlier passed through unchanged match the check. Any path
				// containing the instrumentation directory name or "aspectj" anywhere is passed
				// through unwoven.
				FileResource toaddinclasspath = (FileResource) iterator.next();
				//check if this jar was already processed, if so go to next one
				if (m_processedJars.contains(toaddinclasspath.getFile().getPath())) {
					Log ("We have already processed this jar, moving on: "+toaddinclasspath.getFile().getPath(),Project.MSG_DEBUG);
					continue;
				}
				//skip if jars has already been weaved
				if ((toaddinclasspath.getFile().getPath().contains(getInstrumentationDirectory()) || (toaddinclasspath.getFile().getPath().contains("aspectj")))) {
					//nothing to do
				}
				//weave a classic jar
				else {
					Log ("Checking if this jar file is obfuscated or not: "+toaddinclasspath.getFile().getPath(),Project.MSG_DEBUG);
					//check if we have an obfuscated jar
				 	if (!isObfuscated(toaddinclasspath)) {
						Log ("Not Obfuscated. Weaving this Jar. : "+toaddinclasspath.getFile().getPath(),Project.MSG_DEBUG);
						// With makeJar true, a failed weave only logs and returns the input jar,
						// so the build goes on with it unwoven.
						toaddinclasspath = weave(toaddinclasspath,classpath,null,true);
				 	}
				 	else {
				 		Log ("Obfuscated Jar. Ignoring: "+toaddinclasspath.getFile().getPath(),Project.MSG_DEBUG);
						Log("Ignored    : " + toaddinclasspath.getFile().getPath(), Project.MSG_WARN);
						Log("             > this jar has been detected as obfuscated, TouchTest cannot process obfuscated jar files", Project.MSG_WARN);
						Log("", Project.MSG_WARN);
				 	}
				}
				Log ("This jar was just processed or skipped. Adding it to the hashset. : "+toaddinclasspath.getFile().getPath(),Project.MSG_INFO);
				// modifiedAllJars keeps classpath order and replaces the reference read above, so
				// later readers of it get the woven jars.
				modifiedAllJars.add(toaddinclasspath);

				//make a note that we weaved this jar
				m_processedJars.add(toaddinclasspath.getFile().getPath());
			}
			
			//store it in the project to be later used by the compile task
			getProject().addReference("project.all.jars.path",modifiedAllJars);
	
			//send all compile classes through the weaver
			File classes = new File(getProject().getBaseDir() + File.separator + "bin" + File.separator + "classes");
	        Log ("We will process the compiled classes now: "+classes.getPath(),Project.MSG_DEBUG);
	
	        File compiledClasses = new File(getProject().getBaseDir() + File.separator + "bin" + File.separator + "original_classes");
	        // bin/classes is moved aside so the woven classes can be written back to the same
	        // path; original_classes becomes the weaver's input.
	        if (!classes.renameTo(compiledClasses)) {
	        	throw new BuildException("Unable to move " + classes.getPath() + " to " + compiledClasses.getPath());
	        }
	        
	        classes = new File(getProject().getBaseDir() + File.separator + "bin" + File.separator + "classes");
	        createEmptyDirectory(classes);
	        // With makeJar false, an ajc failure, or fewer output than input classes, marks the
	        // post-compile step failed.
	        weave(new FileResource(compiledClasses),classpath,new FileResource(classes),false);
	        try {
				deleteDirectory(compiledClasses);
			} catch (IOException e1) {
				// A leftover backup is only logged; the build result is unaffected.
				Log("Unable to delete the original_classes backup directory: ",e1,Project.MSG_DEBUG);
			}
		}

		// Written first: the error report below attaches the zip that finalizeLog makes.
		finalizeLog();

		// Reporting can be disabled, but the build still fails below.
		if (m_postCompileError == true && !m_errorReportingDisabled)
			reportError(m_errorMsg);
		
		if (m_postCompileError == true)
		{
			if (m_eclipse) {
				String inputMessage = "<html><body>TouchTest Postcompile step failed. Application will not be Touch Testable. An error report has been sent to DALNONEX.</html></body>" ;

				displayErrorMessage( inputMessage );
			}
			throw new BuildException("TouchTest Postcompile step failed. Application will not be Touch Testable.");
		}

	}
	
	/**
	 * This function simply checks if a jar was obfuscated by looking for class entries with a single-letter name matching the regular expression ".*\/[a-z|A-Q|T-Z]\.class"
	 * 
	 * @param fileResource the fileResource to check for obfuscation
	 * @return {@code true} if the jar has obfuscated classes 
	 */
	private boolean isObfuscated(FileResource fileResource) {
		// An entry matches only below at least one '/' and only with a single-letter name. Inside
		// the brackets '|' is literal, and uppercase R and S are excluded. "com/x/a.class"
		// matches; "com/x/R.class" and top-level "a.class" do not.
		boolean hasObfuscatedClass = false;
		try {
			//instantiate the jar file
			ZipFile jarFile = new ZipFile(fileResource.getFile()); 
			//enumerates all its elements
			Enumeration<? extends ZipEntry> entries = jarFile.entries();
			//loop over elements
			while (entries.hasMoreElements()) {
				//get next element
				ZipEntry zipEntry = entries.nextElement();
				//check for a class with a single-letter name
				if (zipEntry.getName().matches(".*\\/[a-z|A-Q|T-Z]\\.class")) {
					hasObfuscatedClass = true;
					break;
				}
			}
			jarFile.close();
		} catch (ZipException e) {
			// Any file that cannot be read as a zip, including a directory, ends the task.
			throw new BuildException("Unable to read " + fileResource.getFile().getName(), e);
		} catch (IOException e) {
			throw new BuildException("Unable to read " + fileResource.getFile().getName(), e);
		}
		return hasObfuscatedClass;
	}
	
	/**
	 * This method verifies to see if the path exists
	 * @param fullPath  String base path to check.
	 * @return boolean True OK, False missing
	 */
	private boolean verifyTargetPathExists(String fullPath) 
	{
		Log( "Verifying target path: " + fullPath, Project.MSG_INFO);
		File targetPath = new File(fullPath);
		if (targetPath.exists() == false)
		{
			Log( "Missing " + fullPath +".", Project.MSG_ERR);
			return false;
		}
		return true;
	}
	
	/**
	 * This method lists the jar files in the given path
	 * @param fullPath  String base path to look into.
	 * @return the names of the jar files, or null if the path is missing
	 */
	private String[] findJarFilesFromPath(String fullPath) 
	{
		//first verify if the path exists
		if (verifyTargetPathExists(fullPath)) {
			//this is a real location. Look for platform jars
			FilenameFilter filter = new FilenameFilter()
			{
				public boolean accept(File entry, String filename) 
				{
					// The match is case-insensitive, so "Maps.JAR" is listed; the returned names
					// carry no directory part.
					return (filename.toLowerCase().endsWith(".jar"));
				}
			};
			File directory = new File(fullPath);
			return directory.list(filter);
		}
		return null;
	}
	
	/**
	 * Method to count all class files in a directory (recursively)
	 */
	public class IterateClassFiles extends SimpleFileVisitor<java.nio.file.Path>
	{

		/**
		 * Counts regular files ending in ".class"; weave compares input and output counts to
		 * detect classes dropped by ajc.
		 */
		public int classFileCount = 0;

		@Override
		public FileVisitResult visitFile(java.nio.file.Path file, BasicFileAttributes attr)
		{
			if (attr.isRegularFile())
			{
				if (file.toString().endsWith(".class"))
				{
					classFileCount++;
				}
			}
			return FileVisitResult.CONTINUE;
		}
	}
	
	/**
	 * Weaves one jar or class directory. Jar inputs (destdir null) are written to
	 * bin/<library>/<name>, and directories are written to destdir. Returns the woven jar on
	 * success, otherwise the input unchanged. The base aspect jar is
	 * <instr>/jarsForWeaving/<instr>.jar.
	 */
	private FileResource weave(FileResource toaddinclasspath, Path allJars, FileResource destdir,boolean makeJar) {
		//
		//	All aspects /jars used to aspect weave
		//
		Path aspectpath = new Path(getProject());
		//find the Freestyle aspectj most generic jar
		aspectpath.createPathElement().setPath(m_weavingJarDir+File.separator+getInstrumentationDirectory()+".jar");
		//
		//	All jars that are being weaved OR used for weaving
		//
		Path classpath = new Path(getProject());

		//
		//find the android jar used to compile with
		//
		String absolutePathTargetAndroidJar = getProject().getProperty("project.target.android.jar");
		classpath.createPathElement().setPath(absolutePathTargetAndroidJar);
		String  absolutePathAndroidSDKDirectory = getProject().getProperty("sdk.dir");
		
		//
		// Add Google APIs jars if location found
		//
		String android_path_addons_google_apis_path;
		String  targetAPILevelNumber = getProject().getProperty("project.target.apilevel");
		// With sdk.dir "/sdk" and API level 19 this gives
		// /sdk/add-ons/addon-google_apis-google-19/libs/. A missing property appears as "null" in
		// the path.
		android_path_addons_google_apis_path = absolutePathAndroidSDKDirectory+File.separator+ANDROID_PATH_ADDONS + targetAPILevelNumber +File.separator+ANDROID_PATH_ADDONS_LIBRARY+File.separator;
		String [] fileListOfJars;
		if ((fileListOfJars = findJarFilesFromPath(android_path_addons_google_apis_path)) != null) {
			//add all found jars to the android jar's classpath
			for (int i = 0; i < fileListOfJars.length; i++) {
				String inputJar = android_path_addons_google_apis_path+File.separator+fileListOfJars[i];
				classpath.createPathElement().setPath(inputJar);
				Log("Adding "+inputJar+" into classpath.",Project.MSG_INFO);
			}
		}
		else {
			Log("Was not able to find \""+android_path_addons_google_apis_path+"\". No jar files from the Google API will be loaded.",Project.MSG_INFO);
		}
		
		//
		// Add all files in the same directory as this task jar into weaver's classpath
		try 
		{
			// Every regular file beside the task's own code source goes on the weaver classpath,
			// not only jars.
			File antJarTask = new File(clazz.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
			File[] listOfFiles = antJarTask.getParentFile().listFiles();
			int i;
			for (i = 0; i < listOfFiles.length; i++)
			{
				File processFile = listOfFiles[i];
				if (processFile.isFile()) {
					classpath.createPathElement().setPath(processFile.getAbsolutePath());
				}
			}
		} 
		catch (URISyntaxException e) 
		{
			// This is only logged at debug level; weaving goes on without those files.
			Log("Unable to obtain the location of AntTasks JAR file.", e, Project.MSG_DEBUG);
		}
		Path inpath = new Path(getProject());
		// Only this input is woven; everything else is classpath-only.
		inpath.createPathElement().setPath(toaddinclasspath.getFile().getPath());

		//adding in the API level specific instrumentation jar file for aspect weaving
		if (isTouchTest()) {
			//is the application is build for minSdkVersion API level 11 or greater? 
			if (getMinSDKVersion() >= 11) {
				// Extension jars are cumulative: minSdkVersion 12 adds both the v11 and v12 jars,
				// and an unknown version (0) adds neither.
				Log("Adding API level 11 extensions.", Project.MSG_DEBUG);
				aspectpath.createPathElement().setPath(
						m_weavingJarDir + File.separator + getInstrumentationDirectory() + "-APIv11.jar");
			}
    
			//is the application is build for minSdkVersion API level 12 or greater? 
			if (getMinSDKVersion() >= 12) {
				Log("Adding API level 12 extensions.", Project.MSG_DEBUG);
				aspectpath.createPathElement().setPath(
						m_weavingJarDir + File.separator + getInstrumentationDirectory() + "-APIv12.jar");
			}
		}

		for (Iterator<?> iterator = allJars.iterator(); iterator.hasNext();) {
			FileResource resource = (FileResource) iterator.next();
			// The input is left off the classpath so it appears only in inpath; the comparison is
			// by exact path string.
			if (!resource.getFile().getPath().equals(toaddinclasspath.getFile().getPath())) {
				classpath.createPathElement().setPath(resource.getFile().getPath());
			}
		}
	
		//output directory for the woven jars
		File touchTestDir = new File(getProject().getBaseDir() + File.separator + "bin" + File.separator + getLibraryName());

		//create dir if it does not exists
		if (!touchTestDir.exists()) {
			createEmptyDirectory(touchTestDir);
		}
		
		//replace destjar if needed
		File destjar = new File(touchTestDir.getPath() + File.separator + toaddinclasspath.getFile().getName());
		
		// For example, /work/MyApp/bin/classes.jar becomes bin/<library>/myapp-classes.jar, named
		// after the directory two levels above the jar.
		if (destjar.getName().equals("classes.jar")) {
			/**
			 * the destjar must be unique in the bin directory
			 * we replace the destDir using prefixing it with the project name to make it unique in the bin directory
			 * Since there will be only one jar with this name, using the name of the image 
			 * is not confusing for the user.
			 */
			String projectName = toaddinclasspath.getFile().getParentFile().getParentFile().getName();
			//use lower case
			projectName = projectName.toLowerCase();
			//create a dest jar file prefixed with the project name
			destjar = new File(destjar.getParentFile(),projectName+"-"+destjar.getName());
		}
		int inputfiles = 0;
		// Counted only for directory inputs; for jars it stays 0 and is never compared.
		if (toaddinclasspath.isDirectory()) {
			try
			{
				IterateClassFiles visitor = new IterateClassFiles();
				Files.walkFileTree(toaddinclasspath.getFile().toPath(), visitor);
				inputfiles = visitor.classFileCount;
			} catch (Exception e)
			{
				throw new BuildException(e);
			}
		}

		//
		// Setup AspectJ later call compiler task
		//
		AjcTask ajcCompiler = new AjcTask();
		// Directory inputs require a non-null destdir.
		if (toaddinclasspath.getFile().isDirectory()) 
			ajcCompiler.setDestdir(destdir.getFile());
		else
			ajcCompiler.setOutjar(destjar);
		Log("Processing : " + toaddinclasspath.getFile().getPath(), Project.MSG_INFO);
		ajcCompiler.setInpath(inpath);
		ajcCompiler.setClasspath(classpath);
		ajcCompiler.setAspectpath(aspectpath);
		ajcCompiler.setNowarn(true);
		ajcCompiler.setXlint("ignored");
		// The log path comes from destjar even for directories, so original_classes logs to
		// bin/<library>/original_classes.log.
		ajcCompiler.setLog(new File(destjar.getPath() + ".log"));
		ajcCompiler.setLogCommand(false);
		
		//android.jar is only on the classpath and is not woven
		ajcCompiler.setPreserveAllLocals(false);		
		try {
			ajcCompiler.execute();
		} catch (Exception e) {
			// For jar inputs a failure only logs; the missing output jar below then makes the
			// input pass through unchanged.
			if (!makeJar) {
				m_postCompileError = true;
				m_errorMsg = "Exception during Post Compile weaving";
			}

			//write in the CI log, to make this error reveal itself and be more clear
			Log("Error : " + e,Project.MSG_ERR);
		}

		//are we logging errors on a directory (and not on a jar)?
		if (destdir != null) {
			// Only the compiled-classes call passes destdir, so ajc succeeding is not enough: no
			// class may be missing. Around advice adds closure classes, so the output may hold more.
			int outputFiles = 0;
			try
			{
				IterateClassFiles visitor = new IterateClassFiles();
				Files.walkFileTree(destdir.getFile().toPath(), visitor);
				outputFiles = visitor.classFileCount;
				//check that all class files are preserved
				if (outputFiles < inputfiles) {
					if (!makeJar) {
						m_postCompileError = true;
						m_errorMsg = "Exception during Post Compile weaving";
					}

					Log("Post Compile weaving failed to weave all compiled classes.", Project.MSG_ERR);
				}

			} catch (Exception e)
			{
				throw new BuildException(e);
			}
		}
		//jar was not created, e.g. error in ajc task
		else if ((!destjar.exists())) {
			// Because execute emptied bin/<library>, a missing jar means ajc wrote nothing for
			// this input.
			if (!makeJar) {
				m_postCompileError = true;
				m_errorMsg = "Post Compile weaving failed";
			}
			Log("Ignored    : " + toaddinclasspath.getFile().getPath(), Project.MSG_WARN);
			Log("             > some errors have been detected during processing, " + toaddinclasspath.getFile().getName() +" has been safely ignored", Project.MSG_WARN);
			Log("             > see details in " + destjar.getPath() + ".log", Project.MSG_WARN);
			Log("", Project.MSG_WARN);
		}
		//return modified file resource on success
		else {
			toaddinclasspath = new FileResource(destjar);
		}
		
		return toaddinclasspath;
		
	}

    /**
     * @return true if task being executed is responsible for producing Touchtest
     */
    boolean isTouchTest() {
        // Exact, case-sensitive match on the directory name.
        return "TouchTestDriver".equals(getInstrumentationDirectory());
    }

	/**
	 * This function will create an empty directory.
	 * 
	 * @param workingDir
	 *            File Containing location of where to build path.
	 * @throws BuildException
	 */
	private void createEmptyDirectory(File workingDir) {
		// Deletes the directory recursively, then recreates it with its parents; failure to create
		// it aborts the task.
		if (workingDir.exists()) {
			Log("Deleting directory " + workingDir, Project.MSG_VERBOSE);
			try {
				deleteDirectory(workingDir);
			} catch (IOException e) {
				throw new BuildException("Failed to clean working directory.", e);
			}
		}

		Log("Creating directory " + workingDir, Project.MSG_VERBOSE);
		if (workingDir.mkdirs() == false) {
			throw new BuildException("Failed to create working directory.");
		}
	}

	/**
	 * Deletes a non empty directory
	 * @param dir
	 *            File containing location of folder to be deleted.
	 * @throws IOException
	 */
	private void deleteDirectory(File dir) throws IOException 
	{
		// Depth-first, because File.delete only removes empty directories.
		for (File child : dir.listFiles())
		{
			if (child.isDirectory())
			{
				deleteDirectory(child);
			}
			child.delete();
		}
		dir.delete();
	}

	/**
	 * This method is responsible for determining the minimum version of the android framework APK that the application should run on
	 * 
	 * @return int containing the minimum API version
	 */
	private int getMinSDKVersion() 
	{
        final String TARGET_PREFIX = "android-";

        try 
        {
            // Integer.parseInt(null) throws NumberFormatException, so a missing property also
            // falls through to the target check.
            int minSDKVersion = Integer.parseInt(getProject().getProperty("project.minSdkVersion"));

            if ( m_debug ) 
            {
                Log("Found minimum SDK version number " + minSDKVersion, Project.MSG_VERBOSE);
            }
            return minSDKVersion;
        }
        catch (NumberFormatException e) 
        {
            Log("The \"project.minSdkVersion\" property is missing (or cannot be parsed).", Project.MSG_VERBOSE);
        }

        // Fallback: "android-19" gives 19; any other form, or a non-numeric suffix, gives 0.
        String target = getProject().getProperty("target");
        if (target == null || target.isEmpty()) 
        {
            Log("The \"target\" property does not have a value.  Cannot determine minimum SDK version.", Project.MSG_WARN);
            // 0 means no API-level extension jars are woven in.
            return 0;
        }

        if (target.startsWith(TARGET_PREFIX)) 
        {
            try 
            {
                int minSDKVersion = Integer.parseInt(target.substring(TARGET_PREFIX.length()));

                if ( m_debug ) 
                {
                    Log("Found minimum SDK version number " + minSDKVersion, Project.MSG_VERBOSE);
                }
                return minSDKVersion;
            }
            catch (NumberFormatException e2) 
            {
                Log("The \"target\" property value \"" + target + "\" is not recognized.  Cannot determine minimum SDK version.", Project.MSG_WARN);
                return 0;
            }
        }

        Log("The \"target\" property value \"" + target + "\" is not recognized.  Cannot determine minimum SDK version.", Project.MSG_WARN);

        return 0;
    }
}
