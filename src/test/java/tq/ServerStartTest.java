/*
 * Each test builds a fresh ServerInstall, a temporary copy of server/ on a free port, and stores
 * it in m_Install so the inherited @After ends any live server and deletes the folder. Tests that
 * expect a working server call start(), which returns only once Echo answers TQServerReady and the
 * Ready line is logged. Tests that expect a failure call launch() alone and then poll the console
 * with awaitOutput or waitForExit. The tools run as separate JVMs through runTool, and their exit
 * codes come back as unsigned bytes.
 */
package tq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The server's start on the shipped install, and the two tools beside it.
 */
public class ServerStartTest extends ServerInstallUser
{

	@Test
	public void startsBuildsTheDatabaseAndAnswersEcho() throws Exception
	{
		// Because start() waits for the Ready log line, the log assertion below cannot race the
		// server's startup.
		m_Install = new ServerInstall().start();
		assertTrue(new File(m_Install.m_Dir, "data/tqdb.properties").isFile());
		assertTrue(m_Install.log().contains("TQServer Ready and available on 127.0.0.1:" + m_Install.m_nPort));
	}

	@Test
	public void talkToTQServerShutsItDown() throws Exception
	{
		m_Install = new ServerInstall().start();
		StringBuilder output = new StringBuilder();
		// The arguments are the install folder, "3" and "1000", the same call that stop() makes.
		assertEquals(0, ServerInstall.runTool(output, "tq.TalkToTQServer.TalkToTQServer", m_Install.m_Dir.getPath(), "3", "1000"));
		assertTrue(output.toString(), output.toString().contains("TQServer indicates ShutdownStarted"));
		// waitForExit yields null when the server still runs after 30 seconds, which fails this
		// equality.
		assertEquals(Integer.valueOf(0), m_Install.waitForExit(30));
		// HSQLDB shut down cleanly: everything is in the script, no log is left
		assertFalse(new File(m_Install.m_Dir, "data/tqdb.log").exists());

		// with no server running
		assertEquals(-3 & 0xff, ServerInstall.runTool(new StringBuilder(), "tq.TalkToTQServer.TalkToTQServer", m_Install.m_Dir.getPath(), "2", "100"));
	}

	@Test
	public void checkSocketTellsWhetherThePortIsFree() throws Exception
	{
		// The install exists but no server runs yet, so the port is still free and CheckSocket is
		// expected to exit 0.
		m_Install = new ServerInstall();
		assertEquals(0, ServerInstall.runTool(new StringBuilder(), "tq.CheckSocketAvailability.CheckSocket", m_Install.m_Dir.getPath()));
		m_Install.start();
		assertNotEquals(0, ServerInstall.runTool(new StringBuilder(), "tq.CheckSocketAvailability.CheckSocket", m_Install.m_Dir.getPath()));
	}

	@Test
	public void restartsOnTheSameInstall() throws Exception
	{
		m_Install = new ServerInstall();
		// Three start and stop rounds share one data folder, so the log checks below cover every
		// restart.
		for (int i = 0; i < 3; i++)
		{
			m_Install.start();
			assertEquals(0, m_Install.stop());
		}
		assertFalse(m_Install.log().contains("The installation has been moved"));
		assertFalse(m_Install.log().contains("checksum failed"));
	}

	@Test
	public void startsFromFileURIs() throws Exception
	{
		m_Install = new ServerInstall();
		// Resources and the code base are given as file: URIs instead of the relative "./" used by
		// default.
		m_Install.setProperties("Resources=" + new File(m_Install.m_Dir, "resources").toURI());
		m_Install.m_stAppCodeBase = m_Install.m_Dir.toURI().toString();
		m_Install.start();
		try (ExtensionClient client = new ExtensionClient(m_Install.m_nPort))
		{
			assertEquals("LogonSuccessful", client.logon("ADMINISTRATOR", "admin"));
			client.call("GetProductsAndCourses", ExtensionClient.encode("ADMINISTRATOR"));
			assertTrue(client.text(), client.text().contains("Typing Tutor Speed Building"));
		}
	}

	@Test
	public void refusesToStartOnATableItCannotCreate() throws Exception
	{
		m_Install = new ServerInstall();
		// This table definition is one the server fails to create, so launch() is used instead of
		// start(), which would throw after waiting 60 seconds.
		Files.write(new File(m_Install.m_Dir, "tables/TQNotes.xml").toPath(),
			"<TQNotes table_name=\"TQNotes\"><column name=\"Note\" type=\"varchar\" size=\"none\"/><row Note=\"x\"/></TQNotes>".getBytes());
		m_Install.launch();
		assertTrue(m_Install.output(), m_Install.awaitOutput("Failed to create TQDB tables on startup", 60));
	}

	@Test
	public void refusesAMovedInstall() throws Exception
	{
		m_Install = new ServerInstall().start();
		try (ExtensionClient client = new ExtensionClient(m_Install.m_nPort))
		{
			client.call("SQLStatement", "Insert into TQLicences (Licence) values ('ABCD-1234')");
		}
		assertEquals(0, m_Install.stop());

		// A second install, in its own folder on its own port, receives the first install's data
		// folder, so that data now sits at a different location.
		ServerInstall moved = new ServerInstall();
		try
		{
			FileUtils.copyDirectory(new File(m_Install.m_Dir, "data"), new File(moved.m_Dir, "data"));
			moved.launch();
			assertTrue(moved.output(), moved.awaitOutput("The installation has been moved", 60));
			try (ExtensionClient client = new ExtensionClient(moved.m_nPort))
			{
				// While the server refuses the moved install, Echo answers TQServerBusy instead of
				// TQServerReady.
				assertEquals("TQServerBusy", client.call("Echo"));
			}
		}
		finally
		{
			// The second install is not held in m_Install, so it must be removed here even when an
			// assertion fails.
			moved.remove();
		}
	}

	@Test
	public void endsWithThePropertiesErrorWhenTqPropertiesIsMissing() throws Exception
	{
		m_Install = new ServerInstall();
		Files.delete(new File(m_Install.m_Dir, "tq.properties").toPath());
		m_Install.launch();
		assertTrue(m_Install.waitForExit(30) != 0);
		String stOutput = m_Install.output();
		assertTrue(stOutput, stOutput.contains("Unable to read the TQServer properties file"));
		// The missing stack-trace frame shows the error is reported as a message alone.
		assertFalse(stOutput, stOutput.contains("at tq.TQServer.Services"));
	}
}
