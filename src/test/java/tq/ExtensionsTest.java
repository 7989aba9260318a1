/*
 * Calls every /class-bin extension on one server shared by the whole class, started before the
 * first test and removed after the last. The tests share one database, so rows added to TQLicences
 * are deleted in finally blocks. client() opens a fresh connection, administrator() also logs on,
 * and sql() runs one statement and returns the answer's text. Calls made without a logon that are
 * expected to be refused get E4008, the code HTTP names Invalid Extension Request.
 */
package tq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each /class-bin extension, called through HttpForm on a server started
 * from the shipped install.
 */
public class ExtensionsTest
{
	/**
	 * The one server behind every test in this class.
	 */
	private static ServerInstall sm_Install;

	@BeforeClass
	public static void startServer() throws Exception
	{
		sm_Install = new ServerInstall().start();
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		sm_Install.remove();
	}

	private static ExtensionClient client() throws Exception
	{
		return new ExtensionClient(sm_Install.m_nPort);
	}

	private static ExtensionClient administrator() throws Exception
	{
		ExtensionClient client = client();
		// The shipped administrator password is "admin"; this fails the test at once if logon does
		// not succeed.
		assertEquals("LogonSuccessful", client.logon("ADMINISTRATOR", "admin"));
		return client;
	}

	private static String sql(String fp_stStatement) throws Exception
	{
		// Each statement runs on a fresh connection that is closed before the text is returned.
		try (ExtensionClient client = client())
		{
			client.call("SQLStatement", fp_stStatement);
			return client.text();
		}
	}

	@Test
	public void logonChecksThePassword() throws Exception
	{
		try (ExtensionClient client = client())
		{
			// A wrong password and an unknown user both give LogonFailed, and the good logon in
			// between does not change that.
			assertEquals("LogonFailed", client.logon("ADMINISTRATOR", "wrong"));
			assertEquals("LogonSuccessful", client.logon("ADMINISTRATOR", "admin"));
			assertEquals("LogonFailed", client.logon("nobody", "admin"));
		}
	}

	@Test
	public void autoLogonCreatesAUserWhoCanThenLogOn() throws Exception
	{
		try (ExtensionClient client = client())
		{
			// The user and password are Base64 encoded, while the display name is sent as plain
			// text. The third call reuses "jane" with another password and must fail.
			assertEquals("AutoLogonSuccessful", client.call("AutoLogon", ExtensionClient.encode("jane"), ExtensionClient.encode("secret"), "Jane Doe"));
		}
		try (ExtensionClient client = client())
		{
			assertEquals("LogonSuccessful", client.logon("jane", "secret"));
		}
		try (ExtensionClient client = client())
		{
			assertEquals("AutoLogonFailed", client.call("AutoLogon", ExtensionClient.encode("jane"), ExtensionClient.encode("other"), "Jane Doe"));
		}
	}

	@Test
	public void getProductsAndCoursesListsTheShippedCourses() throws Exception
	{
		try (ExtensionClient client = administrator())
		{
			// The login ID argument is sent Base64 encoded, the same way as for Logon.
			assertEquals("RowSet", client.call("GetProductsAndCourses", ExtensionClient.encode("ADMINISTRATOR")));
			assertTrue(client.text(), client.text().contains("Typing Tutor Keyboard Basics"));
			assertTrue(client.text(), client.text().contains("Typing Tutor Speed Building"));
		}
		try (ExtensionClient client = client())
		{
			assertEquals("E4008", client.call("GetProductsAndCourses", ExtensionClient.encode("ADMINISTRATOR")));
		}
	}

	@Test
	public void requestUseOfProductGivesDemoModeOrUnknown() throws Exception
	{
		try (ExtensionClient client = administrator())
		{
			// The known course B1 answers 2, and the unknown course NOPE answers -5.
			assertEquals("RequestUseOfProduct", client.call("RequestUseOfProduct", "TT", "B1"));
			assertEquals("2", client.text());
			client.call("RequestUseOfProduct", "TT", "NOPE");
			assertEquals("-5", client.text());
		}
	}

	@Test
	public void activeUsersListsTheLoggedOnUser() throws Exception
	{
		try (ExtensionClient client = administrator())
		{
			assertEquals("ActiveUsers", client.call("ActiveUsers"));
			assertTrue(client.text(), client.text().contains("ADMINISTRATOR"));
		}
		try (ExtensionClient client = client())
		{
			assertEquals("E4008", client.call("ActiveUsers"));
		}
	}

	@Test
	public void getTQServerPropertiesReturnsTheMatchingRows() throws Exception
	{
		try (ExtensionClient client = client())
		{
			// "Require%" selects RequirePassword but not AllowCreate.
			client.call("GetTQServerProperties", "Require%");
			assertTrue(client.text(), client.text().contains("RequirePassword"));
			assertFalse(client.text(), client.text().contains("AllowCreate"));
		}
	}

	@Test
	public void otherHttpClientsAreAnswered() throws Exception
	{
		String stPath = "/class-bin/tq.TQServer.Extensions.GetTQServerProperties";
		// a form posted as text, its body with no line end, on a connection kept open
		String stAnswer = ExtensionClient.raw(sm_Install.m_nPort, "POST " + stPath + " HTTP/1.1\r\nContent-Type: text/plain\r\n"
			+ "Connection: keep-alive\r\nContent-Length: 13\r\n\r\narg0=Require%");
		assertTrue(stAnswer, stAnswer.contains("RequirePassword"));
		// arguments with no count
		String stBody = "<TQServerExtensionArguments><Argument><![CDATA[arg0=x]]></Argument></TQServerExtensionArguments>";
		// The XML arguments come without a count and must give exception code 4001, XML Argument
		// Error.
		stAnswer = ExtensionClient.raw(sm_Install.m_nPort, "POST " + stPath + " HTTP/1.1\r\nUser-Agent: tqserverconnection\r\nContent-Type: text/xml\r\n"
			+ "Content-Length: " + stBody.length() + "\r\n\r\n" + stBody);
		assertTrue(stAnswer, stAnswer.contains("exception-code: 4001"));

		// a client that closes its side after its request gets one answer, then the end
		try (Socket socket = new Socket("127.0.0.1", sm_Install.m_nPort))
		{
			socket.setSoTimeout(10000);
			socket.getOutputStream().write("GET /class-bin/tq.TQServer.Extensions.Echo HTTP/1.1\r\n\r\n".getBytes());
			// Half-closes the socket, so the server sees the end of input right after the one
			// request.
			socket.shutdownOutput();
			stAnswer = new String(socket.getInputStream().readNBytes(65536));
			// Splitting on "HTTP/1.1 " gives one more piece than there are status lines, so 1 here
			// means exactly one answer.
			assertEquals(stAnswer, 1, stAnswer.split("HTTP/1.1 ").length - 1);
		}

		// The JDK's own HttpClient, sending a POST with an empty body.
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + sm_Install.m_nPort
			+ "/class-bin/tq.TQServer.Extensions.Echo")).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(response.body(), response.body().contains("TQServerReady"));
		try (ExtensionClient client = client())
		{
			client.call("Echo");
			// The answer's date must be within 60 s of the local clock.
			assertTrue(Math.abs(System.currentTimeMillis() - client.m_Form.getResponseDate()) < 60000);
		}
	}

	@Test
	public void sqlStatementSelectsUpdatesAndReportsErrors() throws Exception
	{
		assertTrue(sql("Select LoginID from TQAccounts").contains("ADMINISTRATOR"));
		// The column alias comes back as text with its &, < and > intact, and the ë survives the
		// round trip.
		assertTrue(sql("Select LoginID as \"Who & <why>\" from TQAccounts").contains("Who & <why>"));
		assertTrue(sql("Select 'Zo\u00eb' from TQAccounts").contains("Zo\u00eb"));
		// The update answers with its row count, which is expected to contain "1".
		assertTrue(sql("Update TQServerProperties set PropertyValue='0' where PropertyName='NumberOfLevels'").contains("1"));
		try (ExtensionClient client = client())
		{
			// A statement against a table that does not exist gives E4002, SQL Error.
			assertEquals("E4002", client.call("SQLStatement", "Select nothing from Nowhere"));
		}
	}

	@Test
	public void multiSQLStatementRunsAllInOneTransaction() throws Exception
	{
		try (ExtensionClient client = client())
		{
			assertEquals("MultiSQLQuery", client.call("MultiSQLStatement",
				"Update TQServerProperties set PropertyValue='0' where PropertyName='NumberOfLevels'",
				"Select PropertyName from TQServerProperties where PropertyName='AllowCreate'"));
			assertTrue(client.text(), client.text().contains("AllowCreate"));
			// One failing statement makes the whole call E4002, even though the first statement is
			// valid.
			assertEquals("E4002", client.call("MultiSQLStatement", "Select LoginID from TQAccounts", "Select nothing from Nowhere"));
		}
	}

	@Test
	public void rebuildProductContentAddsANewCourse() throws Exception
	{
		Path product = new File(sm_Install.m_Dir, "resources/Typing").toPath();
		FileUtils.copyDirectory(product.resolve("Speed").toFile(), product.resolve("Accuracy").toFile());
		String stCourses = new String(Files.readAllBytes(product.resolve("courses.xml")));
		// The &amp; in the new course name must come back as "&" in the product list below.
		Files.write(product.resolve("courses.xml"), stCourses.replace("</tqcourses>",
			"  <course location=\"Accuracy\" shortname=\"A1\" order=\"3\">Accuracy &amp; Drills</course>\n</tqcourses>").getBytes());
		// a product of more courses than the first arrays hold
		StringBuilder stDrills = new StringBuilder("<tqcourses product=\"Drills\" shortname=\"DR\">\n");
		// Makes 101 courses, from D1 to D101, all sharing one copied Drill folder.
		for (int i = 1; i <= 101; i++)
			stDrills.append("<course location=\"Drill\" shortname=\"D").append(i).append("\">Drill ").append(i).append("</course>\n");
		Path drills = new File(sm_Install.m_Dir, "resources/Drills").toPath();
		FileUtils.copyDirectory(product.resolve("Speed").toFile(), drills.resolve("Drill").toFile());
		Files.write(drills.resolve("courses.xml"), stDrills.append("</tqcourses>\n").toString().getBytes());
		try (ExtensionClient client = administrator())
		{
			assertEquals("RebuildSuccessful", client.call("RebuildProductContent"));
			assertEquals("RowSet", client.call("GetProductsAndCourses", ExtensionClient.encode("ADMINISTRATOR")));
			assertTrue(client.text(), client.text().contains("Typing Tutor Accuracy & Drills"));
			assertTrue(client.text(), client.text().contains("Drills Drill 101"));

			// a file that can't be read is a failed rebuild
			Path broken = Files.createDirectories(new File(sm_Install.m_Dir, "resources/Broken/Lesson/tables").toPath());
			// Unclosed XML in courses.xml must make the rebuild fail.
			Files.write(broken.resolve("../../courses.xml"), "<tqcourses product=\"Broken\" shortname=\"BR\"><course location=\"Lesson\" shortname=\"L1\">".getBytes());
			assertEquals("RebuildFailed", client.call("RebuildProductContent"));
			Files.write(broken.resolve("../../courses.xml"), "<tqcourses product=\"Broken\" shortname=\"BR\"><course location=\"Lesson\" shortname=\"L1\">Lesson</course></tqcourses>".getBytes());
			// With valid course XML, a table file of column type clob must still make the rebuild
			// fail.
			Files.write(broken.resolve("Notes.xml"), "<Notes table_name=\"%%ProductCourse%%Notes\"><column name=\"Text\" type=\"clob\"/></Notes>".getBytes());
			assertEquals("RebuildFailed", client.call("RebuildProductContent"));
			// The broken product is deleted, so later rebuilds can succeed again.
			FileUtils.deleteDirectory(new File(sm_Install.m_Dir, "resources/Broken"));

			// a table of a column type that the course files don't use
			sql("Create table Notes (Note longvarchar)");
			assertEquals("RebuildSuccessful", client.call("RebuildProductContent"));
		}
	}

	@Test
	public void systemRefreshKeepsUsersInDemoModeWhatever()throws Exception
	{
		// The licence row is added directly, behind the server, before the refresh.
		sql("Insert into TQLicences (Licence) values ('ABCD-EFGH-1234')");
		try (ExtensionClient client = administrator())
		{
			assertEquals("SystemRefreshSucceeded", client.call("SystemRefresh"));
			client.call("RequestUseOfProduct", "TT", "S1");
			// Even with a licence present, course S1 still answers 2.
			assertEquals("2", client.text());
		}
		finally
		{
			sql("Delete from TQLicences");
		}
	}

	@Test
	public void checksumTellsWhenTheLicencesChangedBehindTheServer() throws Exception
	{
		try (ExtensionClient client = administrator())
		{
			// more checks than the pool has connections: each gives its connection back
			for (int i = 0; i < 25; i++)
				assertEquals("CheckSumsMatch", client.call("Checksum"));
			// A licence inserted behind the server must make the checksum differ.
			sql("Insert into TQLicences (Licence) values ('WXYZ-0000')");
			assertEquals("CheckSumsDiffer", client.call("Checksum"));
		}
		finally
		{
			sql("Delete from TQLicences");
		}
	}

	@Test
	public void copyProtectionIsSecureOnTheInstallWhereItWasCreated() throws Exception
	{
		try (ExtensionClient client = administrator())
		{
			assertEquals("CopyProtectionSecure", client.call("CopyProtection"));
		}
		try (ExtensionClient client = client())
		{
			// Without a logon, the call is refused with E4008.
			assertEquals("E4008", client.call("CopyProtection"));
		}
	}

	@Test
	public void shutdownEndsTheServer() throws Exception
	{
		// Uses its own install rather than the shared one, because this test ends the server.
		ServerInstall install = new ServerInstall().start();
		try (ExtensionClient client = new ExtensionClient(install.m_nPort))
		{
			assertEquals("ShutdownStarted", client.call("Shutdown"));
		}
		finally
		{
			// The server must exit with code 0 within 30 s, and the install is removed whether or
			// not the call succeeded.
			assertEquals(Integer.valueOf(0), install.waitForExit(30));
			install.remove();
		}
	}
}
