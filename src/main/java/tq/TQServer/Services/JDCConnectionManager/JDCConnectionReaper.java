package tq.TQServer.Services.JDCConnectionManager;

import tq.TQServer.Httpd;

class JDCConnectionReaper implements Runnable
{
private JDCConnectionPool	m_Pool;

private long				m_nDelay = 0;

JDCConnectionReaper(JDCConnectionPool fp_Pool, int fp_nDelay)
	{
	m_Pool = fp_Pool;
	m_nDelay = fp_nDelay;
	}

@Override
public void run()
	{
	/* 
	 * We pass a a delay value to wait which means we hand reluctant control over
	 * to our Object monitor for the size of the delay. It'll either expire after
	 * this time or it'll be notified that it is time to react - in this case
	 * we shutdown. If an external event happens that causes us to wake up, we 
	 * go straight back to sleep.
	 */
	// The wait is on the flag object held at the start: shutdown puts another object in the
	// field, and a wait on that one would not hold its monitor.
	final Object shutdownMonitor = Httpd.sm_bShutdownStarted;
	synchronized(shutdownMonitor)
		{
		while(!Httpd.sm_bShutdownStarted)
			{
			// The wait only ends on shutdown. Reaping is done inside a pool-synchronized method,
			// so a timeout here loops straight back to waiting.
			try {shutdownMonitor.wait(m_nDelay);} catch (InterruptedException fp_e) {}

			/* If we've being closed in for the kill then just drop out, don't pass Go just drop out */
			if (Httpd.sm_bShutdownStarted)
				break;
			}	/* End: While ! Httpd.sm_bShutdownStarted */
		}	/* End: Synchronized (Httpd.sm_bShutdownStarted) */
	}  /* End: Run */

}  /* End: Class JDCConnectionReaper */
