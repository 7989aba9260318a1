package tq.TQServer.Services.JDCConnectionManager;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import tq.TQServer.Httpd;
import tq.TQServer.ReThread;
import tq.TQServer.Services.Connections.Connections;
import tq.utils.TQDebug;

public class JDCConnectionPool
{

private Vector					m_Connections = null;

private String					m_stURL = null;

private String					m_stUser = null;

private String					m_stPassword = null;

/**
 * Milliseconds since last use after which a connection counts as stale for reaping and shrinking.
 */
private int						m_nTimeout = 60000;

private JDCConnectionReaper		m_Reaper;

private int						m_nInitialPoolSize = 10;
private int						m_nMaximumPoolSize = 10;

private boolean					m_bUseStatementCaching = true;

private int						m_nCacheStaleInterval = 15 * 60 * 1000;

private int						m_nMaxCacheSize = 50;

private int						m_nMaxNumberOfConnectionAttempts = 5;

private int						m_nConnectionRetryInterval = 30000;



public JDCConnectionPool(final String fp_stURL, final String fp_stUser, final String fp_stPassword,
                         final int fp_nInitialPoolSize, final int fp_nMaximumPoolSize, final int fp_nConnectionReapInterval,
                         final boolean fp_bUseStatementCaching, final int fp_nMaxCacheSize, final int fp_nCacheStaleInterval,
                         final int fp_nMaxNumberOfConnectionRetryAttempts, final int fp_nConnectionRetryInterval,
                         final int fp_nDeadDBConnectionTimeout)
		throws SQLException
	{
	m_stURL = fp_stURL;
	m_stUser = fp_stUser;
	// A null password becomes empty, because DriverManager.getConnection is called with it
	// directly.
	if (fp_stPassword == null)
		m_stPassword = "";
	else
		m_stPassword = fp_stPassword;

	m_nInitialPoolSize = fp_nInitialPoolSize;
	m_nMaximumPoolSize = fp_nMaximumPoolSize;

	m_bUseStatementCaching = fp_bUseStatementCaching;
	m_nCacheStaleInterval = fp_nCacheStaleInterval;
	m_nMaxCacheSize = fp_nMaxCacheSize;

	m_Connections = new Vector<JDCConnection>(m_nInitialPoolSize);
	m_nTimeout = fp_nDeadDBConnectionTimeout;
	m_nMaxNumberOfConnectionAttempts = fp_nMaxNumberOfConnectionRetryAttempts;
	m_nConnectionRetryInterval = fp_nConnectionRetryInterval;

	// Opens the minimum number of connections eagerly. Any failure here closes the connections
	// opened so far and throws out of the constructor, and the reaper is then never started.
	try {
	for (int i = 0; i < m_nInitialPoolSize; i++)
		{
		Connection conn = DriverManager.getConnection(m_stURL, m_stUser, m_stPassword);
		JDCConnection jdcConn = new JDCConnection(conn, this, m_bUseStatementCaching, m_nMaxCacheSize, m_nCacheStaleInterval);
		m_Connections.addElement(jdcConn);
		}
	} catch (SQLException e) {
		for (int i = 0; i < m_Connections.size(); i++)
			((JDCConnection) m_Connections.elementAt(i)).cleanup();
		throw e;
	}

	m_Reaper = new JDCConnectionReaper(this, fp_nConnectionReapInterval);
	new ReThread(m_Reaper, "JDCConnectionReaper").start(1);
	}

public synchronized void reapConnections()
	{
	final long stale = System.currentTimeMillis() - m_nTimeout;
	int nConnectionCount = 0;

	if (TQDebug.bLogging  &&  TQDebug.TQLogger.isLoggable(java.util.logging.Level.FINEST))
		TQDebug.TQLogger.finest("JDC Connection reaper scanning for bad JDCConnections & stale Cache items ...");

	Iterator it = m_Connections.iterator();

	while (it.hasNext())
		{
		JDCConnection conn = (JDCConnection) it.next();
		boolean bDeallocated = false;

		/*
		 * Check if the JDBC Connection has gone bad while it was POSSIBLY in use - this shouldn't happen.
		 * However if a line drops, we've never heard of before to one of the databases we link to
		 * we should take some remedial action even though we are at the mercy of the JDBC Drivers.
		 */
		if (conn.inUse() && (stale > conn.getLastUse()))
			{
			if (!conn.validate())
				{
				/* JDCConnection has gone bad */
				if (TQDebug.bLogging  &&  TQDebug.TQLogger.isLoggable(java.util.logging.Level.SEVERE))
					TQDebug.TQLogger.severe("JDCConnection " + conn.getID() + " has gone bad unexpectedly in the middle of use by thread " + conn.getLeasingThreadName());

				removeConnection(it, conn);
				bDeallocated = true;
				}
			}
		/* Another radical case would be if some external process caused the connection to be dropped */
		else if (!conn.inUse() && !conn.validate())
			{
			/* JDCConnection has gone bad */
			if (TQDebug.bLogging  &&  TQDebug.TQLogger.isLoggable(java.util.logging.Level.SEVERE))
				TQDebug.TQLogger.severe("JDCConnection " + conn.getID() + " has gone bad unexpectedly");

			removeConnection(it, conn);
			bDeallocated = true;
			}

		/* If the connection was not deallocated above then perform routine connection maintenance */
		if (!bDeallocated  &&  !conn.inUse())
			{
            /* Perform routine maintenance - this will also clean up STALE PREPARED STATEMENTS - this original function
             * scheme has now been replaced with a finer grained timeout procedure implemented in the
             * JDCConnection.java class.
             */
            if (TQDebug.bLogging  &&  TQDebug.TQLogger.isLoggable(java.util.logging.Level.FINEST))
                TQDebug.TQLogger.finest("Purging Expired Cache Objects on connection "+conn.getID());

			conn.purgeCachedObjects();

			/* Let's try to get our Connection count back down */
			if (stale > conn.getLastUse()  &&  m_Connections.size() > m_nInitialPoolSize)
				removeConnection(it, conn);
			}
		}

	nConnectionCount = m_Connections.size();

	try
		{
		/* If the pool is empty, then attempt to close and re-oper the underlying JDBC Driver. */
		if (nConnectionCount == 0)
			{
			/* find the JDBC driver we were using, it is possible that it may nor be loaded
			 * and therefore also it's pointer...
			 */
			Driver	jdbcDriver = DriverManager.getDriver(m_stURL);

			if (jdbcDriver != null)
				{
				/* OK found it - Let's get rid of it */
				DriverManager.deregisterDriver(jdbcDriver);

				jdbcDriver = null;

				/*
				**************
				NOTE: Re-installation of the HSQLDB Driver will obviously only work in this manner if an
				internal JDBC driver is in use. It represents yet another idiosyncrasy for the HSQLDB.
				**************
				 */

				/* Let's have another go at initialising it */
				DriverManager.registerDriver((Driver) Class.forName("org.hsqldb.jdbcDriver").newInstance());

				/* This doesn't make a lot of sense but for some reason this call must precede the next call,
				 * otherwise the newly-installed driver doesn't synchronise.
				 */
				Enumeration drivers = DriverManager.getDrivers();

				drivers = DriverManager.getDrivers();

				while (drivers.hasMoreElements())
					{
					Driver driver = (Driver) drivers.nextElement();

					if (TQDebug.bLogging  &&  TQDebug.TQLogger.isLoggable(java.util.logging.Level.INFO))
						TQDebug.TQLogger.info("JDBC Driver " + driver.toString() + " is resident");
					}
				}
			}

		/* Re-populate the pool up to the minimum level */
		while (nConnectionCount < m_nInitialPoolSize)
			{
			Connection conn = DriverManager.getConnection(m_stURL, m_stUser, m_stPassword);
			JDCConnection jdcConn = new JDCConnection(conn, this, m_bUseStatementCaching, m_nMaxCacheSize, m_nCacheStaleInterval);
			m_Connections.addElement(jdcConn);

			nConnectionCount++;
			}
		}

	/* These exceptions largely defeat the object of this whole exercise - the intent was to keep the connection count
	 * at a reasonable level - i.e we want at least m_nInitialPoolSize connections available at any one time.
	 * In this regard we sacrifice the exceptions if we can't populate the pool.
	 */
	catch (SQLException e)
		{
		if (TQDebug.bLogging  &&  TQDebug.TQLogger.isLoggable(java.util.logging.Level.SEVERE))
			TQDebug.TQLogger.severe("JDC Connection reaper: Problem re-establishing a minimum JDBC connection pool size. " + nConnectionCount + " connections remain available - " + e.getMessage());
		}
	catch (Exception e)
		{
		if (TQDebug.bLogging  &&  TQDebug.TQLogger.isLoggable(java.util.logging.Level.SEVERE))
			TQDebug.TQLogger.severe("JDC Connection reaper: Problem re-establishing a minimum JDBC connection pool size. " + nConnectionCount + " connections remain available - " + e.getMessage());
		}
	}

/**
 * True only when every server connection has m_nIsAlive == -1. An empty list counts as quiet.
 */
public synchronized boolean allQuiet()
	{
	boolean bAllQuiet = true;

	if (!Httpd.sm_Connections.m_Connections.isEmpty())
		{
		Iterator it = Httpd.sm_Connections.m_Connections.iterator();

		while (it.hasNext())
			{
			Connections.Connection	c = (Connections.Connection) it.next() ;

			if (c.m_nIsAlive != -1)
				bAllQuiet = false;
			}
		}

	return(bAllQuiet);
	}

public synchronized void closeConnections()
	{
	Iterator it = m_Connections.iterator();

	while (it.hasNext())
		{
		JDCConnection conn = (JDCConnection) it.next();

		// Iterator removal is required here, since removing through the Vector while iterating
		// would throw ConcurrentModificationException.
		removeConnection(it, conn);
		}
	}

/**
 * The connection is cleaned up before it leaves the list. The caller's iterator must be the one
 * iterating m_Connections.
 */
private synchronized void removeConnection(Iterator fp_it, JDCConnection fp_Conn)
	{
	fp_Conn.cleanup();
	fp_it.remove();

	if (TQDebug.bLogging  &&  TQDebug.TQLogger.isLoggable(java.util.logging.Level.FINEST))
		TQDebug.TQLogger.finest("Shrinking the JDCConnection pool to " + m_Connections.size());
	}

/**
 * Returns null when every connection is leased and the pool is already at its maximum size, and
 * grows the pool by one connection otherwise.
 */
private synchronized JDCConnection leaseConnection()
		throws SQLException
	{
	JDCConnection c = null;

	int nAvailableConnections = m_Connections.size();

	Iterator it = m_Connections.iterator();

	while (it.hasNext())
		{
		c = (JDCConnection) it.next();

		if (c.lease())
			break;
		else
			c = null;
		}

	if (c == null  &&  nAvailableConnections < m_nMaximumPoolSize)
		{
		Connection conn = DriverManager.getConnection(m_stURL, m_stUser, m_stPassword);

		c = new JDCConnection(conn, this, m_bUseStatementCaching, m_nMaxCacheSize, m_nCacheStaleInterval);

		m_Connections.addElement(c);

		c.lease();

		if (TQDebug.bLogging  &&  TQDebug.TQLogger.isLoggable(java.util.logging.Level.FINEST))
			TQDebug.TQLogger.finest("Growing the JDCConnection pool to " + m_Connections.size());
		}

	if (TQDebug.bLogging  &&  TQDebug.TQLogger.isLoggable(java.util.logging.Level.FINEST)  &&  c != null)
		TQDebug.TQLogger.finest(Thread.currentThread().getName() + " is leasing JDCConnection:" + c.getID());

	return(c);
	}

public synchronized Connection getConnection()
		throws SQLException
	{
	int		i;
	JDCConnection	c = null;

	// wait() releases the pool monitor so returnConnection can notify a waiter. The total wait is
	// bounded by attempts times the retry interval, e.g. 5 attempts at 30,000 ms gives 150
	// seconds.
	for (i = 0;  i < m_nMaxNumberOfConnectionAttempts;  i++)
		{
		c = leaseConnection();

		if (c != null)
			break;

		if (TQDebug.bLogging  &&  TQDebug.TQLogger.isLoggable(java.util.logging.Level.FINEST))
			TQDebug.TQLogger.finest(Thread.currentThread().getName() + " is waiting for a lease on a JDCConnection (" + i + " times)");

		try {wait(m_nConnectionRetryInterval);} catch (InterruptedException fp_e) {Thread.currentThread().interrupt(); break;}
		}

	if (c == null)
		throw new SQLException("Attempts (" + m_nMaxNumberOfConnectionAttempts + ") to lease a DB connection from the connection pool failed after " + ((m_nMaxNumberOfConnectionAttempts * m_nConnectionRetryInterval) / 1000) + " seconds");

	return c;
	}

public synchronized void returnConnection(JDCConnection fp_Conn)
	{
	/* Essentially we just return the lease on the Connection. Nothing else */
	fp_Conn.expireLease();

	// Wakes a single thread blocked in getConnection so it can retry its lease at once.
	notify();

	if (TQDebug.bLogging  &&  TQDebug.TQLogger.isLoggable(java.util.logging.Level.FINEST))
		TQDebug.TQLogger.finest(Thread.currentThread().getName() + " is expiring the lease on JDCConnection:" + fp_Conn.getID());
	}
}
