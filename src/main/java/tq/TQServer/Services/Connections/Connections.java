package tq.TQServer.Services.Connections;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import tq.utils.DateUtility;
import tq.utils.TQDebug;

/****************************************************************************
/* Connections
/* Connection
/*	- Connections is a Vector of Connection objects and the methods to
/*		add, remove and reap stale Connection objects
/*	- The inner class Connection holds the essential information regarding
/*		a connection
/***************************************************************************/
public class Connections 
{
/***************************************************************************
/* Connection
/**************************************************************************/
	public class Connection
	{
		/**
		 * The date is formatted once, when the entry is created.
		 */
		private String m_stDateOfThisConnection = DateUtility.Format(new DateUtility().Today());
		/**
		 * Keep-alive counter. It starts at 1, each reaper pass lowers it, and incIsAlive raises
		 * it. With no increments, passes take it from 1 to 0 to -1, and the third pass closes the
		 * socket.
		 */
		public int m_nIsAlive = 1;
		private Socket m_Socket = null;

		public Connection(Socket socket)
		{
			m_Socket = socket;
		}
		public String getDateOfThisConnection()
		{
			return m_stDateOfThisConnection;
		}
		public void setDateOfThisConnection(Date date)
		{
			m_stDateOfThisConnection = DateUtility.Format(date);
		}
		public int getIsAlive()
		{
			return m_nIsAlive;
		}
		public void incIsAlive()
		{
			m_nIsAlive += 1;
		}
		public void decIsAlive()
		{
			m_nIsAlive -= 1;
		}
		public Socket getSocket()
		{
			return m_Socket;
		}
		public void setSocket(Socket socket)
		{
			m_Socket = socket;
		}
	}


	/**
	 * reapConnections takes this object's monitor, as ConnectionReaper does. getConnection and
	 * removeConnection iterate without taking it.
	 */
	public Vector m_Connections = null;
	private int m_nLifeTimeCountOfAllConnectionns = 0;

	/**
	 * initialSize is only the starting capacity; the Vector grows as needed.
	 */
	public Connections(int initialSize)
	{
		m_Connections = new Vector(initialSize);
	}
	
	public Connections()
	{
		m_Connections = new Vector(10);
	}
	
	public boolean isEmpty()
	{
		return m_Connections.isEmpty();
	}
	/**************************************************************************
	/*  getConnection finds a Connection entry in the Connections table
	/*************************************************************************/
	public Connection getConnection(Socket socket)
	{
		Connection connection = null;
		
		// A null socket gives null. Sockets are matched by reference, and the first match is
		// returned.
		if (socket != null)
			if (false == m_Connections.isEmpty())
			{
				Connection conn;
				for (Iterator it=m_Connections.iterator(); it.hasNext(); )
				{
					conn = (Connection)it.next();
					if (conn.getSocket() == socket)
					{
						connection = conn;
						break;
					}
				}
			}
		return connection;
	}
	/**************************************************************************
	/* addConnection - adds a Connection to the Vector of Connections
	/*************************************************************************/
	public boolean addConnection(Socket socket)
	{
		// Vector.add always returns true, so this method returns true.
		boolean bOK = false;

		// A new Connection starts with IsAlive set to 1.
		bOK = m_Connections.add(new Connection(socket));
		// Counts every add and is never lowered by removeConnection, so it can exceed the current
		// number of entries.
		m_nLifeTimeCountOfAllConnectionns++;
		return bOK;
	}
/**************************************************************************
/* removeConnection
/*  - finds and removes a Connection from the Connections table
/**************************************************************************/
	public boolean removeConnection(Socket socket)
	{
 		boolean bOK = false;
 		// A null socket or no match gives false. Only the first entry with this socket is removed.
 		if (socket != null)
			if (false == m_Connections.isEmpty())
			{
				Connection connection;
				for (Iterator it = m_Connections.iterator(); it.hasNext(); )
				{
					connection = (Connection)it.next();
					if (connection.getSocket() == socket)
					{
						// Removing through the iterator keeps the loop valid; removing from the
						// Vector directly would break the iteration.
						it.remove();
						bOK = true;
						break;
					}
				}
			}
		return bOK;
	}
/**************************************************************************
/* Get the number of connections ever added to the Connections table
/*************************************************************************/
	public int getLifeTimeCountOfAllConnectionns()
	{
		return m_nLifeTimeCountOfAllConnectionns;
	}
/**************************************************************************
/* reapConnections is called by a timeout thread, ConnectionReaper,
/* which wakes up at regular intervals to do the work of finding
/* connections no longer alive.
/***************************************************************************/
	public synchronized void reapConnections()
	{
		if (false == m_Connections.isEmpty())
		{
			if (TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.FINEST))
				TQDebug.TQLogger.finest("TCP Connection reaper scanning for bad Connections ...");
			for (Iterator it = m_Connections.iterator(); it.hasNext(); )
			{
				Connection conn = (Connection)it.next();
				// Entries at 0 or above are only decremented. Once below 0, the socket is closed
				// on this pass and on every later pass until the entry is removed.
				if (conn.getIsAlive() >= 0)
					conn.decIsAlive();
				else // for some reason KeepAlive has not been updated so assume that the connection is dead
				{
					if (TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.SEVERE))
						TQDebug.TQLogger.severe("KeepAlive failed!! Assuming connection to "+conn.getSocket().getInetAddress().getHostAddress()+":"+conn.getSocket().getPort()+" has gone bad");
					try
					{
						// Close errors are ignored, and the entry stays in the Vector; only
						// removeConnection takes it out.
						conn.getSocket().close();
					} catch (IOException e) {}
				}
			}
		}
	}
 	
}
