package tq;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * A copy of the shipped install (server/) in a folder of its own, on a free
 * port, and the server or a tool started on it as a user starts them.
 */
public class ServerInstall
{
	public final File m_Dir;
	public final int m_nPort;
	private Process m_Server;
	/** The server's first argument */
	public String m_stAppCodeBase = "./";

	public ServerInstall(String... fp_stProperties) throws IOException
	{
		m_Dir = Files.createTempDirectory("tqserver").toFile();
		// The data folder and log files are left out, so each copy starts with no database and an
		// empty log. The server builds the database on its first start.
		FileUtils.copyDirectory(new File("server"), m_Dir, file -> !file.getName().equals("data") && !file.getName().contains(".log"));
		// The OS picks a free port. The socket is closed right away so the server can bind the
		// port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			m_nPort = socket.getLocalPort();
		}
		// Set before the caller's properties, so a caller can override UnicastPortNumber.
		setProperties("UnicastPortNumber=" + m_nPort);
		setProperties(fp_stProperties);
	}

	/** Replaces (or adds) Key=Value lines in tq.properties */
	public void setProperties(String... fp_stProperties) throws IOException
	{
		File file = new File(m_Dir, "tq.properties");
		List<String> lines = new ArrayList<>(Files.readAllLines(file.toPath()));
		for (String stProperty : fp_stProperties)
		{
			// The key keeps its '=' so "Port=" does not match "PortNumber=". A property with no
			// '=' gives an empty key, which removes every line.
			String stKey = stProperty.substring(0, stProperty.indexOf('=') + 1);
			// Every earlier line for the key goes, so the new value is the only one and comes
			// last.
			lines.removeIf(line -> line.startsWith(stKey));
			lines.add(stProperty);
		}
		Files.write(file.toPath(), lines);
	}

	public static List<String> javaCommand(String fp_stMainClass, String... fp_stArgs)
	{
		// The child runs on the same JVM and class path as the test.
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp", System.getProperty("java.class.path"), fp_stMainClass));
		command.addAll(Arrays.asList(fp_stArgs));
		return command;
	}

	/** Starts the server in this install (java tq.TQServer.Httpd ./ ./) */
	public Process launch() throws IOException
	{
		m_Server = new ProcessBuilder(javaCommand("tq.TQServer.Httpd", m_stAppCodeBase, "./")).directory(m_Dir)
			.redirectErrorStream(true).redirectOutput(new File(m_Dir, "server.out")).start();
		return m_Server;
	}

	/** Starts the server and waits until Echo answers TQServerReady */
	public ServerInstall start() throws Exception
	{
		launch();
		long nEnd = System.currentTimeMillis() + 60000;
		// Gives up early when the server process has died.
		while (System.currentTimeMillis() < nEnd && m_Server.isAlive())
		{
			// Connecting fails while the server is still starting; the IOException is caught and
			// the connection retried every 250 ms.
			try (ExtensionClient client = new ExtensionClient(m_nPort))
			{
				if ("TQServerReady".equals(client.call("Echo")))
				{
					// the Ready line follows the ready flag
					while (!log().contains("TQServer Ready") && System.currentTimeMillis() < nEnd)
						Thread.sleep(100);
					return this;
				}
			}
			catch (IOException e)
			{
				Thread.sleep(250);
			}
		}
		throw new AssertionError("The server did not come up:\n" + output());
	}

	/** What the server wrote to its console */
	public String output() throws IOException
	{
		return new String(Files.readAllBytes(new File(m_Dir, "server.out").toPath()));
	}

	/** Waits until the server's console output holds fp_stText */
	public boolean awaitOutput(String fp_stText, int fp_nSeconds) throws Exception
	{
		long nEnd = System.currentTimeMillis() + fp_nSeconds * 1000L;
		while (!output().contains(fp_stText) && System.currentTimeMillis() < nEnd)
			Thread.sleep(200);
		return output().contains(fp_stText);
	}

	public String log() throws IOException
	{
		return new String(Files.readAllBytes(new File(m_Dir, "TQServer.log").toPath()));
	}

	/** Waits for the server to end; its exit code, or null while it still runs */
	public Integer waitForExit(int fp_nSeconds) throws InterruptedException
	{
		return m_Server.waitFor(fp_nSeconds, TimeUnit.SECONDS) ? m_Server.exitValue() : null;
	}

	/** Runs a tool from the project root as a user does; its exit code (a byte: -3 is 253) */
	public static int runTool(StringBuilder fp_Output, String fp_stMainClass, String... fp_stArgs) throws Exception
	{
		Process tool = new ProcessBuilder(javaCommand(fp_stMainClass, fp_stArgs)).redirectErrorStream(true).start();
		// All output is read before waitFor, so a full pipe cannot block the tool.
		fp_Output.append(new String(tool.getInputStream().readAllBytes()));
		return tool.waitFor();
	}

	/** Shuts the server down with TalkToTQServer and waits for it to end */
	public int stop() throws Exception
	{
		int nResult = runTool(new StringBuilder(), "tq.TalkToTQServer.TalkToTQServer", m_Dir.getPath(), "3", "1000");
		if (waitForExit(30) == null)
			m_Server.destroyForcibly().waitFor();
		return nResult;
	}

	/** Ends the server if it still runs and removes the install */
	public void remove() throws Exception
	{
		// m_Server is null when launch never ran.
		if (m_Server != null && m_Server.isAlive())
			m_Server.destroyForcibly().waitFor();
		FileUtils.deleteDirectory(m_Dir);
	}
}
