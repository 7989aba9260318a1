/*
 * Tests the server's background jobs: multicast discovery, the single-machine shutdown, the
 * connection reaper and the scheduled database checkpoint. Each test builds its own ServerInstall
 * with name=value property overrides and stores it in the inherited m_Install field.
 */
package tq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

/**
 * The parts of the server that run on their own once it has started.
 */
public class BackgroundJobsTest extends ServerInstallUser
{

	@Test
	public void multicastDiscoveryAnswersTheProbe() throws Exception
	{
		// This install is not started here, because the server must run inside the network
		// namespace that the script below creates.
		m_Install = new ServerInstall("SingleMachine=false", "MulticastIPAddress=239.255.47.74", "MulticastPortNumber=4775");
		// Only the first element of the command, the Java executable, is used.
		String stJava = ServerInstall.javaCommand("x").get(0);
		String stClassPath = System.getProperty("java.class.path");
		// the server and the probe in a network namespace of their own, with multicast on its loopback
		String stScript = "ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo || exit 2\n"
			+ "cd '" + m_Install.m_Dir + "' && timeout 120 '" + stJava + "' -cp '" + stClassPath + "' tq.TQServer.Httpd ./ ./ > server.out 2>&1 &\n"
			+ "'" + stJava + "' -cp '" + stClassPath + "' tq.MulticastProbe 239.255.47.74 4775 60; rc=$?\n"
			+ "'" + stJava + "' -cp '" + stClassPath + "' tq.TalkToTQServer.TalkToTQServer '" + m_Install.m_Dir + "' 3 500 > /dev/null\n"
			+ "wait; exit $rc\n";
		// unshare -n gives the script a network namespace of its own, with only loopback. The
		// script exits 2 if multicast cannot be set up on lo. The server's output goes to
		// server.out and TalkToTQServer's to /dev/null, so stdout carries only the probe's answer.
		// The probe's exit code becomes the script's exit code after wait, and timeout 120 bounds
		// how long the background server can run.
		Process namespace = new ProcessBuilder("unshare", "-n", "sh", "-c", stScript).start();
		String stAnswer = new String(namespace.getInputStream().readAllBytes());
		// The script's stderr serves as the failure message if the exit code is not 0.
		assertEquals(new String(namespace.getErrorStream().readAllBytes()), 0, namespace.waitFor());
		// five lines; the second, the server's name and version, is not spelt out here
		String[] lines = stAnswer.split("\r\n");
		assertEquals(5, lines.length);
		assertTrue(stAnswer.endsWith("\r\n"));
		assertEquals("only those who need no ears to listen", lines[0]);
		assertEquals("TQServer ready", lines[2]);
		// The namespace has only loopback, so the advertised address is 127.0.0.1.
		assertEquals("127.0.0.1", lines[3]);
		assertEquals(String.valueOf(m_Install.m_nPort), lines[4]);
	}

	@Test
	public void singleMachineServerEndsWhenNoClientIsLeft() throws Exception
	{
		m_Install = new ServerInstall("ServerShutdownInterval=1500").start();
		try (ExtensionClient client = new ExtensionClient(m_Install.m_nPort))
		{
			// A null from waitForExit(6) is taken to mean the server is still running, which it
			// must be while a client is connected.
			assertNull("ended while a client was connected", m_Install.waitForExit(6));
		}
		// Once the client closes, the server must exit with code 0 within 30 seconds.
		assertEquals(Integer.valueOf(0), m_Install.waitForExit(30));
		assertFalse(new File(m_Install.m_Dir, "data/tqdb.log").exists());
	}

	@Test
	public void reaperClosesConnectionsThatSendNoEcho() throws Exception
	{
		m_Install = new ServerInstall("ConnectionReapInterval=1000").start();
		try (ExtensionClient silent = new ExtensionClient(m_Install.m_nPort);
		     ExtensionClient alive = new ExtensionClient(m_Install.m_nPort))
		{
			// The silent client sends nothing for about 15 × 400 = 6000 ms, six reap intervals,
			// while the other client echoes every 400 ms.
			for (int i = 0; i < 15; i++)
			{
				assertEquals("TQServerReady", alive.call("Echo"));
				Thread.sleep(400);
			}
			assertEquals("TQServerReady", alive.call("Echo"));
			try
			{
				// The silent client must get an IOException by now; any answer at all fails the
				// test.
				silent.call("Echo");
				throw new AssertionError("the silent connection is still open");
			}
			catch (IOException e)
			{
			}
		}
	}

	@Test
	public void databaseMaintenanceCheckpointsAtStartAndAtItsTime() throws Exception
	{
		// a minute boundary 15 to 75 seconds ahead, so the server is up before it
		String stNextMinute = LocalTime.now().plusSeconds(75).format(DateTimeFormatter.ofPattern("HH:mm"));
		m_Install = new ServerInstall("VendorMaintenanceStartTime=" + stNextMinute);
		m_Install.launch();
		// Before the scheduled minute, the log and the ADMINISTRATOR row in tqdb.script show that
		// one checkpoint already ran at start.
		assertTrue(m_Install.awaitOutput("TQServer Ready", 60));
		File script = new File(m_Install.m_Dir, "data/tqdb.script");
		assertTrue(m_Install.log().contains("Running Database Maintenance"));
		assertTrue(new String(Files.readAllBytes(script.toPath())).contains("'ADMINISTRATOR'"));

		try (ExtensionClient client = new ExtensionClient(m_Install.m_nPort))
		{
			client.call("SQLStatement", "Insert into TQLicences (Licence) values ('WRITTEN-BEFORE-IT')");
		}
		// The new row is only in memory until the scheduled checkpoint writes it, so the script is
		// polled for up to 120 s.
		assertFalse(new String(Files.readAllBytes(script.toPath())).contains("WRITTEN-BEFORE-IT"));
		long nEnd = System.currentTimeMillis() + 120000;
		while (!new String(Files.readAllBytes(script.toPath())).contains("WRITTEN-BEFORE-IT") && System.currentTimeMillis() < nEnd)
			Thread.sleep(500);
		assertTrue(m_Install.log(), new String(Files.readAllBytes(script.toPath())).contains("WRITTEN-BEFORE-IT"));
	}
}
