package tq.TQServer;

import java.util.logging.Level;

import tq.utils.TQDebug;

/**
 *	Provides graceful shutdown mechanism for Httpd for single-machine installations
 *	ONLY to be used when httpd config entry "SingleMachine" = true
 *  this code will blindly abort any sessions
 */

public class HttpShutdown implements Runnable
{
	/**
	 * The thread wakes every ServerShutdownInterval ms. In SingleMachine mode it shuts down once
	 * no connections are open and the lifetime count is unchanged since the previous pulse. If no
	 * client ever connects, that happens after one interval.
	 */
	public void run()
	{
		int	nLastCountOfUsers;
		int	nSleepInterval;

		nLastCountOfUsers = 0;
		nSleepInterval = Httpd.sm_TQProperties.getInt("ServerShutdownInterval");

		synchronized (Httpd.sm_bShutdownStarted)
		{
			while (false == Httpd.sm_bShutdownStarted)
			{
					try
					{
						// wait() releases the lock while sleeping, so the flag holder can notify
						// early.
						Httpd.sm_bShutdownStarted.wait(nSleepInterval);
					} 
					catch (InterruptedException e) {}

					//pulse
					if (true == Httpd.sm_bShutdownStarted)
						break;
					else if (true == Httpd.sm_TQProperties.getBoolean("SingleMachine"))
					{
						synchronized (Httpd.sm_Connections)
						{
							if (true == Httpd.sm_Connections.isEmpty())
							{
								if (Httpd.sm_Connections.getLifeTimeCountOfAllConnectionns() == nLastCountOfUsers)
								{
									if ( true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE) )
										TQDebug.TQLogger.severe("Single Machine Installation: No connections within " + nSleepInterval + " milliseconds");
									break;
								}

								nLastCountOfUsers = Httpd.sm_Connections.getLifeTimeCountOfAllConnectionns();
							}
						}
					}
					
					// else go around again
			}
		}

		// continue with shutdown
		Httpd.shutdown(0);
	}
}
