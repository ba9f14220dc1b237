/*
 * Stand-in for the maker's error-reporting library (com.dalnonex.common.errorreporting). In place
 * of sending the report to the maker's report service, submit() writes it to a new folder under
 * the directory named by the system property "errorreporting.dir" (the JVM's temporary directory
 * when unset): report.txt holds the details and the text, and each attachment is a file of its own
 * name.
 */
package com.dalnonex.common.errorreporting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ErrorReport
{
	public static final String REPORT_DIR_PROPERTY = "errorreporting.dir";

	private final ErrorReportBean m_bean;
	private final String m_text;
	private final List<Attachment> m_attachments = new ArrayList<Attachment>();

	public ErrorReport(ErrorReportBean bean, String text)
	{
		m_bean = bean;
		m_text = text;
	}

	public void addAttachment(Attachment attachment)
	{
		m_attachments.add(attachment);
	}

	public void submit() throws IOException
	{
		Path reportsDir = new File(System.getProperty(REPORT_DIR_PROPERTY, System.getProperty("java.io.tmpdir"))).toPath();
		Files.createDirectories(reportsDir);
		Path reportDir = Files.createTempDirectory(reportsDir, "error-report-");
		Files.write(reportDir.resolve("report.txt"), (m_bean + m_text).getBytes(StandardCharsets.UTF_8));
		for (Attachment attachment : m_attachments)
		{
			Files.write(reportDir.resolve(new File(attachment.getName()).getName()), attachment.getContent());
		}
	}
}
