/*
 * Base for Ant tasks that log each message both to Ant and to an in-memory buffer, and that can
 * later save and package that buffer. finalizeLog writes the buffer to
 * bin/<library>/<library>_postcompile.log and zips that directory to bin/<library>.zip.
 * reportError builds a text from machine demographics, manifest details and the host name,
 * attaches that zip and a sorted dump of system properties, and submits the result. It reads the
 * zip made by finalizeLog, so finalizeLog must run first: otherwise the attachment step throws and
 * no report is sent. An optional "if" property gates subclasses through checkIfCondition, and
 * displayErrorMessage shows an HTML dialog whose links open in the desktop browser.
 */
package com.dalnonex.android.ant;

import com.dalnonex.common.diagnostics.machine.Machine;
import com.dalnonex.common.diagnostics.machine.MachineDiagnostics;
import com.dalnonex.common.errorreporting.Attachment;
import com.dalnonex.common.errorreporting.ClientErrorDetails;
import com.dalnonex.common.errorreporting.ErrorReport;
import com.dalnonex.common.errorreporting.ErrorReportBean;
import com.dalnonex.common.errorreporting.ServerErrorDetails;
import com.dalnonex.common.misc.UncheckedCast;
import com.dalnonex.common.xml2.XmlDocument;
import com.dalnonex.common.xml2.XmlNode;
import com.dalnonex.common.xml2.XmlUtilities;

import java.awt.Color;
import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;

public abstract class AbstractMobileAntTask extends Task
{
	/**
	 * Holds the name of the property given in the task's if attribute, which Ant sets through
	 * setIf; null or empty means the task always runs.
	 */
	private String m_ifProperty;
	
	/**
	 * Holds every message from both Log overloads, whatever its level, so verbose lines hidden on
	 * the console still reach the log file; finalizeLog writes it but never clears it.
	 */
	private StringBuffer m_strBuffer = new StringBuffer();
	
	/**
	 * Used as the directory under bin, the prefix of the log and zip names, the attachment name,
	 * the log line prefix and the dialog title.
	 */
	public abstract String getLibraryName();
	
	public void setIf(String property)
	{
		m_ifProperty = property;
	}
	
	/**
	 * The exception text follows the message with no separator: "Failed." with error message
	 * "boom" is buffered as "[lib-post-compile]Failed.boom".
	 */
	public void Log(String message, Throwable error, int msgLevel)
	{
		getProject().log(this, message, error, msgLevel);
		m_strBuffer.append("[" + getLibraryName() + "-post-compile]" + message + error.getMessage() + "\n");
	}
	
	public void Log(String message, int msgLevel)
	{
		getProject().log(this, message, msgLevel);
		m_strBuffer.append("[" + getLibraryName() + "-post-compile]" + message + "\n");
	} 
	
	/**
	 * Example: library "foo" in base dir /p writes /p/bin/foo/foo_postcompile.log, then zips
	 * /p/bin/foo into /p/bin/foo.zip.
	 */
	public void finalizeLog()
	{
		//Write the log to the library's directory under bin
		String binDirPath = getProject().getBaseDir() + File.separator + "bin";
		File targetDir = new File(binDirPath + File.separator + getLibraryName());
		
		if(!targetDir.exists())
		{
			Log("Creating directory " + targetDir, Project.MSG_VERBOSE);
			// If the directory cannot be created, the method returns before writing either the log
			// or the zip.
			if(!targetDir.mkdirs())
			{
					Log("Failed to create working directory.", Project.MSG_ERR);
	
				return;
			}
		}
		
		try
		{
			// FileWriter without the append flag replaces the log from any earlier run.
			BufferedWriter out = new BufferedWriter(new FileWriter(targetDir  + File.separator + getLibraryName() + "_postcompile.log"));
			out.write(m_strBuffer.toString());
			out.flush();
			out.close();
		}
		catch(IOException e)
		{
			// Messages logged after the buffer was written, like this one, reach the console but
			// not the log file.
			Log("Exception occured while trying to write log data to file.", e, Project.MSG_ERR);
		}

		//Zip up the library's directory
		try
		{
			File libraryZip = new File(binDirPath + File.separator + getLibraryName() + ".zip");
				
			if(!libraryZip.exists())
			{
				libraryZip.delete();
			}
				
			// Opening the output stream truncates any existing zip at this path.
			ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(libraryZip.getPath()));
			try
			{
				// The finally closes the zip stream even if zipDir throws, and the outer catch
				// only logs the failure.
				zipDir(binDirPath + File.separator + getLibraryName(), zipOutputStream);
			}
			finally
			{
				zipOutputStream.close();
			}
				
		}
		catch(Exception e)
		{
			Log("Exception occured while trying to create a zip of all the log files.", e, Project.MSG_ERR);
		}
	}
	
	/**
	 * Ant's Project.toBoolean accepts "true", "yes" or "on" in any case; for example if="run.it"
	 * with value "yes" continues, while "false" or an unset property skips.
	 */
	protected boolean checkIfCondition()
	{
		if ((m_ifProperty != null) && !m_ifProperty.isEmpty())
		{
			//Look up the value of the "if" property
			String propertyValue = getProject().getProperty(m_ifProperty);
			if (propertyValue == null)
			{
				Log("The \"if\" property \"" + m_ifProperty + "\" has not been set; skipping this task.", Project.MSG_VERBOSE);
				return false;
			}

			if (Project.toBoolean(propertyValue))
			{
				Log("The \"if\" property \"" + m_ifProperty + "\" is set to \"" + propertyValue + "\"; continuing.", Project.MSG_VERBOSE);
				return true;
			}

			Log("The \"if\" property \"" + m_ifProperty + "\" is set to \"" + propertyValue + "\"; skipping this task.", Project.MSG_VERBOSE);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Adds files recursively, naming each entry by its full path as built from dirToZip, so
	 * /p/bin/foo/sub/a.txt is stored under that whole path. Directories get no entries of their
	 * own, so empty ones are left out, and .jar files are skipped. If dirToZip is not a directory,
	 * list() returns null and the loop throws into finalizeLog's catch.
	 */
	private void zipDir(String dirToZip, ZipOutputStream zipOutputStream) throws Exception
	{
	    //create a new File object based on the directory we have to zip
	    File zipDir = new File(dirToZip);

	    //get a listing of the directory content
	    String[] dirContentList = zipDir.list();

	    //read size in bytes, used to repetitively read data
	    byte[] readBuffer = new byte[2156];
	    int bytesIn;

	    //loop through dirList, and zip the files
	    for(int i=0; i<dirContentList.length; i++)
	    {
	        File file = new File(zipDir, dirContentList[i]);
	        if(file.isDirectory())
	        {
	            //if the File object is a directory, call this
	            //function again to add its content recursively
	            String filePath = file.getPath();
	            zipDir(filePath, zipOutputStream);
	            //loop again
	            continue;
	        }
	        
	        //Skip attaching any jars
	        if(file.getPath().endsWith(".jar"))
	        {
	        	continue;
	        }

	        //if we reached here, the File object f was not a directory
	        //create a FileInputStream on top of f
	        FileInputStream fileInputStream = new FileInputStream(file);

	        //create a new zip entry
	        ZipEntry zipEntry = new ZipEntry(file.getPath());
	        
	        //place the zip entry in the ZipOutputStream object
	        zipOutputStream.putNextEntry(zipEntry);

	        //now write the content of the file to the ZipOutputStream
	        while((bytesIn = fileInputStream.read(readBuffer)) != -1)
	        {
	            zipOutputStream.write(readBuffer, 0, bytesIn);
	        }

	        //close the Stream
	        fileInputStream.close();
	    }
	}
	
	/**
	 * Any exception is caught and only logged, including a missing zip or a manifest parse
	 * failure, so a failed report never fails the build.
	 */
	protected void reportError(String errorMsg)
	{
		Log("Logging a case in Fogbugz.", Project.MSG_ERR);

		try
		{
			StringBuilder textBuilder = new StringBuilder();
			
			textBuilder.append("\r\n\r\n");
			addMachineDemographics(textBuilder);
			addProjectDetails(textBuilder);
			
			// Kept if the lookup below throws, because that catch ignores the error.
			String hostName = "Could not lookup hostname";

			try
			{
				hostName = InetAddress.getLocalHost().getHostName();
			}
			catch (Exception e)
			{
			}
			textBuilder.append("\r\n\r\n");
			textBuilder.append("Host Name : " + hostName + "\r\n");

			ServerErrorDetails serverErrorDetails = new ServerErrorDetails();
			serverErrorDetails.setConcertoBuild("8244.293");
			serverErrorDetails.setHostname(hostName);
			// An empty string stands in when user.name is absent, so the setter never gets null.
			String username = System.getProperty("user.name") == null ? "" : System.getProperty("user.name");
			serverErrorDetails.setUsername(username);
			serverErrorDetails.setTenant("");
			ClientErrorDetails clientErrorDetails = new ClientErrorDetails();
			clientErrorDetails.setErrorType("server");

			clientErrorDetails.setServerExceptionMessage("PostCompileTask: " + errorMsg);

			ErrorReportBean bean = new ErrorReportBean(null, clientErrorDetails, serverErrorDetails);
			ErrorReport report = new ErrorReport(bean, textBuilder.toString());
			
			addLogFiles(report);
			
			addSystemProperties(report);

			report.submit();
		}
		catch (Exception e)
		{
			Log("Failed to submit error report.", e, Project.MSG_ERR);
			e.printStackTrace();
		}
	}
	
	/**
	 * Exceptions here, such as an unreadable manifest, propagate and abandon the whole report.
	 */
	private void addProjectDetails(StringBuilder textBuilder) throws Exception
	{
		textBuilder.append("\r\n\r\n");
		textBuilder.append("Project Directory: " + getProject().getBaseDir().getPath() + "\r\n");
		
		//Grab some details while we are at it
		File androidManifest = new File(getProject().getBaseDir(), "AndroidManifest.xml");
		
		if(androidManifest.exists())
		{
			Document manifestDoc;
			manifestDoc = XmlUtilities.getXMLDocumentFromFile(androidManifest);
			XmlDocument manifestXML = new XmlDocument(manifestDoc);

			XmlNode manifestNode = manifestXML.selectSingleNode("/manifest");

			String packageName = manifestNode.getAttribute("package");

			if ((packageName != null) && !packageName.isEmpty())
			{
				textBuilder.append("Package Name: " + packageName + "\r\n");
			}

			// The application's name attribute wins; the label is used only when the name is
			// missing or empty, and neither is written if both are.
			String appName = manifestXML.selectString("/manifest/application/@name");
			if ((appName == null) || appName.isEmpty())
			{
				appName = manifestXML.selectString("/manifest/application/@label");
			}
			if ((appName != null) && !appName.isEmpty())
			{
				textBuilder.append("Application Name: " + appName + "\r\n");
			}
		}
	}
	
	/**
	 * Unlike the other helpers, failures here are absorbed: a note is appended to the text and the
	 * report goes on. The finally ensures disconnect runs once connect has succeeded.
	 */
	private void addMachineDemographics(StringBuilder textBuilder)
	{
		try
		{
			Machine machine = Machine.getLocalMachine();
			machine.connect();
			try
			{
				MachineDiagnostics demographics = machine.getDemographics();
				textBuilder.append("System demographics:\r\n");
				textBuilder.append(demographics.toString());
			}
			finally
			{
				machine.disconnect();
			}
		}
		catch (Exception e)
		{
			Log("Failed to include demographics in error report.", e, Project.MSG_ERR);
			textBuilder.append("Unable to obtain system demographics (" + e.getMessage() + ").");
		}
	}	

	/**
	 * Reads the zip written by finalizeLog fully into memory; if the file is missing, the
	 * IOException ends reportError.
	 */
	private void addLogFiles(ErrorReport report) throws IOException
	{
		String binDirPath = getProject().getBaseDir() + File.separator + "bin";
		File zippedLogFile = new File(binDirPath + File.separator + getLibraryName() + ".zip");
		byte[] bytes = getFileContents(zippedLogFile);
		report.addAttachment(new Attachment(getLibraryName() + ".zip", "application/x-gzip", bytes));
	}
	
	private void addSystemProperties(ErrorReport report)
	{
		Properties systemProperties = System.getProperties();
		List<String> propertyNames = new ArrayList<String>(UncheckedCast.collection(systemProperties.keySet()));
		// Sorted keys give the attachment a stable, readable order of "key=value" lines ending in
		// CRLF.
		Collections.sort(propertyNames);
		StringBuilder propertiesBuilder = new StringBuilder();
		for(int i = 0; i < propertyNames.size(); i++)
		{
			Object key = propertyNames.get(i);
			propertiesBuilder.append(key);
			propertiesBuilder.append('=');
			propertiesBuilder.append(systemProperties.get(key));
			propertiesBuilder.append("\r\n");
		}
		report.addAttachment(new Attachment("system.properties.txt", "text/plain", propertiesBuilder.toString()));
	}
	
	/**
	 * Reads one byte at a time through a BufferedInputStream and returns the whole file as an
	 * array.
	 */
	private byte[] getFileContents(File file) throws IOException
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
		int b;
		while((b = inputStream.read()) >= 0)
		{
			outputStream.write(b);
		}
		inputStream.close();
		return outputStream.toByteArray();
	}

	/**
	 * The dialog is modal, so this call blocks the build thread until the user closes it.
	 */
	protected void displayErrorMessage(String inputMessage)
	{
		JEditorPane editorPane = new JEditorPane("text/html", inputMessage);

		editorPane.addHyperlinkListener(new HyperlinkListener()
		{
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e)
			{
				if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED))
				{
					// Without desktop support, clicking a link does nothing.
					if (Desktop.isDesktopSupported())
					{
						try
						{
							Desktop.getDesktop().browse(e.getURL().toURI());
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
		});

		editorPane.setEditable(false);
		// A colour with alpha 0 is fully transparent, so the pane shows the dialog's own
		// background.
		editorPane.setBackground(new Color(0, 0, 0, 0));

		JOptionPane.showMessageDialog(null, editorPane, getLibraryName() + " Error", JOptionPane.ERROR_MESSAGE);
	}
}
