/*
 * Runs the startup steps for TQServer, each of which fills static fields on Httpd for the steps
 * after it. getOptions must run first, because setupLogging and InitialiseTQProperties build paths
 * from sm_stVolatileDataDirectory. InitialiseTQProperties must run before any step that reads
 * sm_TQProperties. Every step that takes a StringBuffer, apart from CreateIdentities and
 * CreateConnections, clears it and fills it with the reason when it fails. The unicast, multicast
 * and reaper steps start background threads. Shutdown blocks its caller.
 */
package tq.TQServer.Services.Startup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.SimpleFormatter;

import tq.TQServer.HttpException;
import tq.TQServer.HttpListen;
import tq.TQServer.HttpShutdown;
import tq.TQServer.Httpd;
import tq.TQServer.ReThread;
import tq.TQServer.Extensions.Utils;
import tq.TQServer.Services.Connections.ConnectionReaper;
import tq.TQServer.Services.Connections.Connections;
import tq.TQServer.Services.Identities.Identities;
import tq.TQServer.Services.JDCConnectionManager.JDCConnectionManager;
import tq.TQServer.Services.JDCConnectionManager.JDCPreparedStatement;
import tq.TQServer.Services.LicencedProducts.LicencedProducts;
import tq.TQServer.Services.MulticastSignal.MulticastSignal;
import tq.TQServer.Services.TQProperties.TQProperties;
import tq.utils.PhysicalNetworkAddressList;
import tq.utils.TQDebug;

/**
 * The steps that start TQServer (see Httpd.main) and its tools. Each step
 * returns false, with the reason in fp_stErrorString, when it fails.
 */
public class Startup
{
	// Set by the optional third argument "webtrain"
	public static boolean WEBTRAIN = false;

	/** Reads AppCodeBase, VolatileDataDirectory and the optional "webtrain" */
	public static boolean getOptions(String[] fp_Args, StringBuffer fp_stErrorString)
	{
		fp_stErrorString.setLength(0);
		// Accepts two arguments, or three when the third is "webtrain" in any case. One argument,
		// four arguments, or a third argument such as "train" all fail.
		if (fp_Args.length < 2 || fp_Args.length > 3 || (fp_Args.length == 3 && !fp_Args[2].equalsIgnoreCase("webtrain")))
		{
			fp_stErrorString.append("Usage tq.TQServer.Httpd AppCodeBase VolatileDataDirectory [webtrain]");
			return false;
		}
		// Both folders are made to end in a separator, so that later steps can append a file name
		// directly, as in sm_stVolatileDataDirectory + "tq.properties".
		Httpd.sm_stAppCodeBase = endInSeparator(fp_Args[0]);
		Httpd.sm_stVolatileDataDirectory = endInSeparator(fp_Args[1]);
		WEBTRAIN = (fp_Args.length == 3);
		return true;
	}

	private static String endInSeparator(String fp_stFolder)
	{
		// A folder ending in either kind of slash is left as it is, so "C:\data\" and "/data/" are
		// unchanged. "/data" becomes "/data" plus File.separator.
		if (fp_stFolder.endsWith("/") || fp_stFolder.endsWith("\\"))
			return fp_stFolder;
		return fp_stFolder + File.separator;
	}

	/** Logs to <VolatileDataDirectory><fp_stAppName>.log */
	public static boolean setupLogging(String fp_stAppName, StringBuffer fp_stErrorString)
	{
		fp_stErrorString.setLength(0);
		try
		{
			// The second argument, true, opens the log in append mode, so each start adds to the
			// same log file instead of truncating it.
			FileHandler handler = new FileHandler(Httpd.sm_stVolatileDataDirectory + fp_stAppName + ".log", true);
			handler.setFormatter(new SimpleFormatter());
			TQDebug.TQLogger.addHandler(handler);
			// bLogging is set only once the handler is attached, so code that checks it never logs
			// before the file is in place.
			TQDebug.bLogging = true;
			return true;
		}
		catch (IOException e)
		{
			fp_stErrorString.append("Unable to open the log file in " + Httpd.sm_stVolatileDataDirectory + " - " + e.getMessage());
			return false;
		}
	}

	/** Reads <VolatileDataDirectory>tq.properties */
	public static boolean InitialiseTQProperties(StringBuffer fp_stErrorString)
	{
		fp_stErrorString.setLength(0);
		String stFileName = Httpd.sm_stVolatileDataDirectory + "tq.properties";
		try
		{
			Httpd.sm_TQProperties = new TQProperties(stFileName);
		}
		catch (IOException e)
		{
			fp_stErrorString.append("Unable to read the TQServer properties file " + stFileName + " - " + e.getMessage());
			return false;
		}
		// A properties file that opens but lacks Resources still fails this step.
		String stResources = Httpd.sm_TQProperties.getString("Resources");
		if (stResources == null)
		{
			fp_stErrorString.append("The property Resources is missing from " + stFileName);
			return false;
		}
		Httpd.sm_stResourcesBase = endInSeparator(stResources);
		return true;
	}

	public static boolean CreateIdentities(StringBuffer fp_stErrorString)
	{
		// Cannot fail, and leaves the error buffer untouched.
		Httpd.sm_Identities = new Identities();
		return true;
	}

	/** The connection list, and the reaper that closes the dead ones */
	public static boolean CreateConnections(StringBuffer fp_stErrorString)
	{
		Httpd.sm_Connections = new Connections();
		// The reaper thread starts here, at the moment the list exists, with its interval read
		// from ConnectionReapInterval.
		new ReThread(new ConnectionReaper(Httpd.sm_TQProperties.getLong("ConnectionReapInterval")), "ConnectionReaper").start();
		return true;
	}

	/** Listens for clients on UnicastIPAddress:UnicastPortNumber */
	public static boolean unicastListen(StringBuffer fp_stErrorString)
	{
		fp_stErrorString.setLength(0);
		try
		{
			HttpListen listen = new HttpListen(Httpd.sm_TQProperties.getString("UnicastIPAddress"),
			                                   Httpd.sm_TQProperties.getInt("UnicastPortNumber"));
			// The listener is published on Httpd and its thread started only after unicastInit
			// succeeds, so a failed bind leaves sm_UnicastListen unset.
			if (!listen.unicastInit(fp_stErrorString))
				return false;
			Httpd.sm_UnicastListen = listen;
			new Thread(listen, "UnicastListen").start();
			return true;
		}
		catch (MissingResourceException e)
		{
			// A MissingResourceException raised anywhere in the try, whether from the property
			// reads or from building the listener, ends the step with its message.
			fp_stErrorString.append(e.getMessage());
			return false;
		}
	}

	/** Answers the discovery probes on MulticastIPAddress:MulticastPortNumber */
	public static boolean multicastListen(StringBuffer fp_stErrorString)
	{
		fp_stErrorString.setLength(0);
		try
		{
			// The address goes through InetAddress.getByName, so a name that cannot be resolved
			// throws UnknownHostException, which is caught as an IOException below.
			MulticastSignal signal = new MulticastSignal(Httpd.sm_TQProperties.getInt("MulticastPortNumber"),
			                                             PhysicalNetworkAddressList.getInetAddress(Httpd.sm_TQProperties.getString("MulticastIPAddress")),
			                                             Httpd.sm_TQProperties.getInt("MulticastTTL"));
			if (!signal.multicastInit(fp_stErrorString))
				return false;
			Httpd.sm_MulticastListen = signal;
			new Thread(signal, "MulticastListen").start();
			return true;
		}
		catch (IOException e)
		{
			fp_stErrorString.append(e.getMessage());
			return false;
		}
		catch (MissingResourceException e)
		{
			fp_stErrorString.append(e.getMessage());
			return false;
		}
	}

	public static boolean CreateJDBCConnectionPool(StringBuffer fp_stErrorString)
	{
		fp_stErrorString.setLength(0);
		try
		{
			// The manager is built only for what its constructor does; no reference to it is kept.
			// Any exception from it fails the step.
			new JDCConnectionManager(Httpd.sm_TQProperties);
			return true;
		}
		catch (Exception e)
		{
			fp_stErrorString.append("Unable to create the JDBC connection pool - " + e.getMessage());
			return false;
		}
	}

	/**
	 * Builds the licenced products from TQLicences: the first call creates
	 * them, later calls rebuild the same object, so the seats users hold are
	 * kept. A rebuild is refused while any user holds a seat.
	 * @return the number of licenced products, negative on error
	 */
	public static int BuildLicencedProducts(StringBuffer fp_stErrorString)
	{
		fp_stErrorString.setLength(0);
		// Created once. Later calls rebuild the same object, and the synchronized block below
		// depends on that.
		if (Httpd.sm_LicencedProducts == null)
			Httpd.sm_LicencedProducts = new LicencedProducts();
		LicencedProducts licencedProducts = Httpd.sm_LicencedProducts;
		// Holds the object's lock across clearing and refilling, so other code that synchronizes
		// on it waits for the whole rebuild.
		synchronized (licencedProducts)
		{
			// A false return here means nothing was rebuilt, and the caller sees -1.
			if (!licencedProducts.removeAllLicences())
			{
				fp_stErrorString.append("Unable to rebuild the licenced products - users hold licences");
				return -1;
			}
			JDCPreparedStatement ps = null;
			try
			{
				try
				{
					ps = new JDCPreparedStatement(false);
					ArrayList data = new ArrayList(10);
					// Each row is a String[] whose element 0 is the Licence column.
					Utils.ExecutePreparedQuery(ps, "Select Licence from TQLicences", null, data, new ArrayList(1));
					for (int i = 0; i < data.size(); i++)
						licencedProducts.addLicence(ps, ((String[])data.get(i))[0]);
					// commit runs only after every row has been handed to addLicence.
					ps.commit();
				}
				finally
				{
					// ps is still null if its constructor threw, so it is closed only when it was
					// created.
					if (ps != null) ps.close();
				}
			}
			catch (HttpException e)
			{
				fp_stErrorString.append("Unable to build the licenced products - " + e.getMessage());
				return -1;
			}
			if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO))
				TQDebug.TQLogger.info("Licenced products: " + licencedProducts.getNumberOfLicencedProducts());
			// Zero rows give 0, which is not an error; only a negative result is.
			return licencedProducts.getNumberOfLicencedProducts();
		}
	}

	/** Waits for the shutdown and ends TQServer (returns through Httpd.shutdown) */
	public static void Shutdown(StringBuffer fp_stErrorString)
	{
		// The handler is stored on Httpd first and then run on the calling thread, so this call
		// returns only when that run ends.
		Httpd.sm_HttpShutdown = new HttpShutdown();
		Httpd.sm_HttpShutdown.run();
	}
}
