package tq.TQServer.Services.JDCConnectionManager;

import java.sql.SQLException;
import java.util.Calendar;

import tq.TQServer.Httpd;
import tq.TQServer.Services.Startup.Startup;
import tq.TQServer.Services.TQProperties.TQProperties;
import tq.utils.DateUtility;
import tq.utils.TQDebug;

public class JDCConnectionManager
{
private static JDCConnectionDriver m_JDCConnectionDriver = null;

private class VendorMaintenance extends Thread
	{
	private long	m_nSubsequentDelay;
	private	long	m_nInitialDelay;

	public VendorMaintenance(final String fp_stDriverName, final String fp_stInitialStartTime, final long fp_nSubsequentDelay)
	{
	super("VendorMaintenance:".concat(String.valueOf(fp_stDriverName)));

	// How long after the stroke of midnight is our database maintenance to run ?
	final Calendar			calendar = DateUtility.Calendar();

	// Milliseconds elapsed since local midnight, e.g. 01:30:15.250 gives 5,415,250.
	final long				nNow = (calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000)
										+ (calendar.get(Calendar.MINUTE) * 60 * 1000)
										+ (calendar.get(Calendar.SECOND) * 1000)
										+  calendar.get(Calendar.MILLISECOND);

	final String			stTime[] = fp_stInitialStartTime.split(":");
	final int				nHrs = Integer.parseInt(stTime[0]);
	final int				nMins = Integer.parseInt(stTime[1]);
	// Signed offset from now to the configured HH:MM today. The value must hold at least "H:M", or
	// split leaves index 1 out of range, and a bad number throws NumberFormatException.
	final long				nStartTime = (nHrs * 60 * 60 * 1000) + (nMins * 60 * 1000) - nNow;

	// If the start time has already passed today (or is exactly now), wait until that time
	// tomorrow, e.g. start 02:00 at 03:00 gives 86,400,000 - 3,600,000 = 82,800,000 ms.
	if (nStartTime > 0)
		m_nInitialDelay = nStartTime;
	else
		m_nInitialDelay = 86400000 + nStartTime;

	m_nSubsequentDelay = fp_nSubsequentDelay;
	}

	@Override
	public void run()
		{
		// We pass a a delay value to wait which means we hand reluctant control over
		// to our Object monitor for the size of the delay. It'll either expire after
		// this time or it'll be notified that it is time to react - in this case
		// we shutdown. If an external event happens that causes us to wake up, we 
		// go straight back to sleep.
		long	nDelay = m_nInitialDelay;

		// The wait is on the flag object held at the start: shutdown puts another object in the
		// field, and a wait on that one would not hold its monitor.
		final Object shutdownMonitor = Httpd.sm_bShutdownStarted;
		synchronized(shutdownMonitor)
			{
			while (!Httpd.sm_bShutdownStarted)
				{
				// An interrupt or a spurious wakeup falls through to the checks below just as a
				// timeout does.
				try {shutdownMonitor.wait(nDelay);} catch (InterruptedException fp_e) {}

				/* If we've being closed in for the kill then just drop out, don't pass Go just drop out */
				if (Httpd.sm_bShutdownStarted)
					break;

				long nVeryFirstWakeupTime = System.currentTimeMillis();

				/* At the configured start time wake up and perform some database maintenance, preferably when there's no
				* other activity going on. If the server isn't ready, try again after the retry interval.
				*/
				if (Httpd.sm_bTQServerIsReady)
					{
					// Clearing the ready flag for the length of the maintenance keeps the admin
					// interface out. It is always set back to TRUE afterwards, even if maintenance
					// fails.
					Httpd.sm_bTQServerIsReady = Boolean.FALSE;		// Lock out admin interface

					if (m_JDCConnectionDriver.DatabaseMaintenance())
						{
						long nOneDay = 86400000L;
						final long	nTimeNow = System.currentTimeMillis();

						// Schedules the next run about one day after this wakeup, less the time
						// maintenance took, so the start time does not drift later each day. If
						// maintenance ran longer than a day, the modulo keeps the delay within one
						// day.
						nDelay = nOneDay - ((nTimeNow - nVeryFirstWakeupTime) % nOneDay);
							/* TODO:
							 * This may change the Licenced Products list so it doesn't make sense to build it here
							 * unless there are consumers lying around who aren't expecting it to time expire (and
							 * involved in a lifetime of their own).
							 */

						StringBuffer	stErrorString = new StringBuffer();

						// Rebuilt after a successful run, since maintenance may change the
						// licenced products list. Any error text is collected but not used here.
						Startup.BuildLicencedProducts(stErrorString);
						}
					else
						{
						// On failure, retry after the configured interval rather than waiting a
						// day.
						nDelay = m_nSubsequentDelay;

						/* Vendor maintenance will be delayed */
						if (TQDebug.bLogging  &&  TQDebug.TQLogger.isLoggable(java.util.logging.Level.SEVERE))
							TQDebug.TQLogger.severe(new StringBuffer("!!!! Database Maintenance Delayed for ").append((m_nSubsequentDelay / 1000)).append(" seconds !!!!").toString());
						}

					Httpd.sm_bTQServerIsReady = Boolean.TRUE;	// Enables admin interface
					}
				else
					{
					/* Vendor maintenance will be delayed */
					nDelay = m_nSubsequentDelay;

					if (TQDebug.bLogging  &&  TQDebug.TQLogger.isLoggable(java.util.logging.Level.SEVERE))
						TQDebug.TQLogger.severe(new StringBuffer("!!!! Database Maintenance Delayed for ").append((m_nSubsequentDelay / 1000)).append(" seconds !!!!").toString());
					}

				}	/* End: While ! Httpd.sm_bShutdownStarted */
			}	/* End: Synchronized (Httpd.sm_bShutdownStarted) */

		}  /* End: Run */

	}  /* End: Class VendorMaintenance */

/**
 * Builds the single static driver shared by all instances. Constructing a second manager replaces
 * it for every static caller.
 */
public JDCConnectionManager(final TQProperties fp_TQProperties)
		throws SQLException, IllegalAccessException, InstantiationException, ClassNotFoundException
	{
	m_JDCConnectionDriver = new JDCConnectionDriver(fp_TQProperties.getString("JDBCdbDriver"),
										  fp_TQProperties.getString("JDBCdbURL"),
	 									  fp_TQProperties.getString("JDBCdbLoginID"),
	 									  fp_TQProperties.getString("JDBCdbLoginPassword"),
	 											fp_TQProperties.getInt("JDBCConnectionPoolMin"),
	 										    fp_TQProperties.getInt("JDBCConnectionPoolMax"),
	                                                fp_TQProperties.getInt("JDBCConnectionReapInterval"),
               									fp_TQProperties.getBoolean("JDBCUseConnectionStatementCaching"),
               										  fp_TQProperties.getInt("JDBCConnectionStatementCacheMax"),
               										  fp_TQProperties.getInt("JDBCConnectionStatementStaleInterval"),
	                                                fp_TQProperties.getInt("MaxNumberOfDBConnectionAttempts"),
                                                    fp_TQProperties.getInt("DBConnectionRetryInterval"),
                                                    fp_TQProperties.getInt("DeadDBConnectionTimeout"));

	// Connection Vendor Maintenance (if specified)
	if (!fp_TQProperties.getString("VendorMaintenanceStartTime").equals("0"))
		new VendorMaintenance(fp_TQProperties.getString("JDBCdbDriver"),
							  fp_TQProperties.getString("VendorMaintenanceStartTime"),
							  fp_TQProperties.getLong("VendorMaintenanceRetryInterval")).start();
	}

public static boolean DatabaseMaintenance()
	{
	boolean		bOK = false;

	// Holding the shutdown monitor stops shutdown starting partway through maintenance, and no
	// maintenance begins once shutdown has started.
	synchronized (Httpd.sm_bShutdownStarted)		// Don't hang things up if we're starting to shutdown
		{
		if (!Httpd.sm_bShutdownStarted)
			bOK = m_JDCConnectionDriver.DatabaseMaintenance();
		}

	return(bOK);
	}

/**
 * Safe to call before construction, when no driver exists yet.
 */
public static void DBWindUp()
	{
	if (m_JDCConnectionDriver != null)
		m_JDCConnectionDriver.WindUp();
	}
}
