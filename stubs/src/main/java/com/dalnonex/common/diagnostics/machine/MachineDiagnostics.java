/*
 * Stand-in for the maker's machine-diagnostics library (com.dalnonex.common.diagnostics.machine):
 * the demographics of a machine, read here from the running JVM, one "name: value" line each.
 */
package com.dalnonex.common.diagnostics.machine;

import java.util.Locale;
import java.util.TimeZone;

public class MachineDiagnostics
{
	private final StringBuilder m_text = new StringBuilder();

	MachineDiagnostics()
	{
		Runtime runtime = Runtime.getRuntime();
		add("Operating System", System.getProperty("os.name") + " " + System.getProperty("os.version"));
		add("Architecture", System.getProperty("os.arch"));
		add("Processors", String.valueOf(runtime.availableProcessors()));
		add("Max Memory (MB)", String.valueOf(runtime.maxMemory() / (1024 * 1024)));
		add("Total Memory (MB)", String.valueOf(runtime.totalMemory() / (1024 * 1024)));
		add("Free Memory (MB)", String.valueOf(runtime.freeMemory() / (1024 * 1024)));
		add("Java Version", System.getProperty("java.version"));
		add("Java Vendor", System.getProperty("java.vendor"));
		add("Java Home", System.getProperty("java.home"));
		add("Locale", Locale.getDefault().toString());
		add("Time Zone", TimeZone.getDefault().getID());
		add("File Encoding", System.getProperty("file.encoding"));
	}

	private void add(String name, String value)
	{
		m_text.append(name).append(": ").append(value).append("\r\n");
	}

	@Override
	public String toString()
	{
		return m_text.toString();
	}
}
