package tq.TQServer.Services.Connections;

import tq.TQServer.Httpd;

/****************************************************************************
/*  ConnectionReaper
/*  	- wakes up at a fixed interval until shutdown has started and
/*		asks the connections queue to reap dead connections.
/*		Bad connections are closed.
/***************************************************************************/
public class ConnectionReaper implements Runnable
{
	private long m_nDelay = 0;

	public ConnectionReaper(long delay)
	{
		m_nDelay = delay;
	}
	/**
	 * The loop holds the monitor of the shutdown flag; wait releases it during each sleep, so a
	 * notify on the same object wakes the reaper early.
	 */
	public void run() 
	{
		synchronized (Httpd.sm_bShutdownStarted)
		{
			while (Httpd.sm_bShutdownStarted.booleanValue() != true) 
			{
				try 
				{
					Httpd.sm_bShutdownStarted.wait(m_nDelay);
				} 
				catch (InterruptedException ie) {}
				// Checked again after waking, so a shutdown that begins during the wait does not
				// lead to one more reap.
				if (Httpd.sm_bShutdownStarted.booleanValue() == true) 
					break;

				synchronized (Httpd.sm_Connections)
				{
					if (false == Httpd.sm_Connections.isEmpty())
						Httpd.sm_Connections.reapConnections();
				}
	        } // while
		}
	}
}
