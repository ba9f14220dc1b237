/*
 * Builds a workspace whose ADT preference file holds only a version line, then runs the check's
 * target on a separate thread, because the modal dialog blocks the build until it is closed. The
 * test thread polls the open windows until the dialog appears, reads its message and presses its
 * button on the Swing event thread, then waits for the build thread to end and reads the log. A
 * throwable from the build thread is kept in a shared reference, so the poll can report it if the
 * build ends without a dialog.
 */
package com.dalnonex.android.ant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ADT preferences check, run in a build started from the IDE (eclipse.running and a workspace),
 * reports a workspace whose ADT preferences name no SDK location, in the log and in its dialog.
 * The dialog needs a display (under CI: Xvfb).
 */
public class ADTValidationTaskTest
{
	private static final String BUILD_XML =
			"<project name=\"tiny\" default=\"-pre-build\">\n"
			+ "  <taskdef name=\"touchtest-adt-validation\" classname=\"com.dalnonex.android.ant.ADTValidationTask\"/>\n"
			+ "  <target name=\"-pre-build\"><touchtest-adt-validation/></target>\n"
			+ "</project>\n";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void reportsAMissingSdkLocationWithItsDialog() throws Exception
	{
		File workspace = temp.newFolder("workspace");
		// The preference file sits under the workspace's metadata and sets only a version, with no
		// SDK location, which is the case the check reports.
		File prefs = new File(workspace,
				".metadata/.plugins/org.eclipse.core.runtime/.settings/com.android.ide.eclipse.adt.prefs");
		prefs.getParentFile().mkdirs();
		Files.write(prefs.toPath(), "eclipse.preferences.version=1\n".getBytes(StandardCharsets.UTF_8));
		// Set as user properties, as -D would set them, so the task sees a build started from the
		// IDE with this workspace.
		AntBuild build = new AntBuild(AntBuild.write(temp.newFolder("app"), BUILD_XML),
				"eclipse.running", "true", "eclipse.workspace", workspace.getPath());

		// The dialog is modal: the build waits in it until the user presses OK.
		AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		Thread antThread = new Thread(() -> {
			try
			{
				build.run("-pre-build");
			}
			catch (Throwable t)
			{
				failure.set(t);
			}
		});
		antThread.start();

		// The title is matched exactly, leading space included.
		JDialog dialog = awaitDialog(" Error", antThread, failure);
		assertTrue(find(dialog, JEditorPane.class).getText().contains("Android SDK location is not set in your ADT preferences"));
		// The click runs on the event thread through invokeAndWait, where Swing components are
		// meant to be handled; closing the modal dialog lets the build thread go on.
		SwingUtilities.invokeAndWait(() -> find(dialog, JButton.class).doClick());
		// Bounded wait: if the build thread hangs, join returns after ten seconds and the next
		// assertion fails instead of the test hanging.
		antThread.join(10000);

		assertFalse(antThread.isAlive());
		assertTrue(build.log(), build.log().contains("Please choose an Android SDK location in yours ADT preferences."));
	}

	private static JDialog awaitDialog(String title, Thread antThread, AtomicReference<Throwable> failure) throws Exception
	{
		// At most 200 polls with 50 ms sleeps, about ten seconds in all; the first showing JDialog
		// with the exact title is returned.
		for (int i = 0; i < 200; i++)
		{
			for (Window window : Window.getWindows())
			{
				if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle()))
				{
					return (JDialog) window;
				}
			}
			// Checked after the window scan, so a dialog shown just before the thread ends is
			// still found; a dead thread fails at once, with the build's throwable as cause, or
			// null if it ended normally.
			if (!antThread.isAlive())
			{
				throw new AssertionError("The build ended without showing its dialog", failure.get());
			}
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog titled \"" + title + "\"");
	}

	/**
	 * Depth-first search in component order that returns the first match, or null if there is
	 * none.
	 */
	private static <T extends Component> T find(Container container, Class<T> type)
	{
		for (Component child : container.getComponents())
		{
			if (type.isInstance(child))
			{
				return type.cast(child);
			}
			if (child instanceof Container)
			{
				T found = find((Container) child, type);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}
