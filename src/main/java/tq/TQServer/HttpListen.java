/*
 * Binds a TCP server socket on one local address and port and accepts connections on it until the
 * server's shutdown flag is set. unicastInit must return true before run is started, because run
 * accepts on the socket that unicastInit creates. For each accepted socket, run records it in the
 * shared connection list while holding that list's lock, then starts a ReThread that runs a new
 * Httpd for it. Bind failures are logged and returned as text through a StringBuffer. Accept
 * failures are only logged, and the loop carries on.
 */
package tq.TQServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.IllegalBlockingModeException;
import java.util.logging.Level;

import tq.utils.PhysicalNetworkAddressList;
import tq.utils.TQDebug;

/**
 *	Listens for unicast TCP connections and hands each one to an Httpd thread
 */

public class HttpListen implements Runnable
{
    /**
     * Created by unicastInit and used by run; it stays null until a bind succeeds.
     */
    private ServerSocket    m_TQServerSocket        = null;
    private String          m_stUnicastIPAddress    = null;
    private int             m_nUnicastPortNumber    = 0;

    public HttpListen(String fp_stUnicastIPAddress, int fp_nUnicastPortNumber)
    {
        m_stUnicastIPAddress = fp_stUnicastIPAddress;
        m_nUnicastPortNumber = fp_nUnicastPortNumber;
    }
    
	public String getUnicastIPAddress()	{ return m_stUnicastIPAddress; }
	public int getUnicastPortNumber()	{ return m_nUnicastPortNumber; }
	
    /**
     * Returns true only when the bind succeeds; otherwise the reason is left in fp_stErrorString,
     * which is emptied first so it never holds text from an earlier call.
     */
    public boolean unicastInit(StringBuffer fp_stErrorString)
    {
        boolean     bOK = false;
        
		fp_stErrorString.setLength(0);
		
        if ( true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE) ) TQDebug.TQLogger.fine("Initialising unicast");
        
        // Any socket left from an earlier call is closed first so its port is released before the
        // new bind; a failure to close is ignored.
        if ( null != m_TQServerSocket )
        {
            try
            {
                m_TQServerSocket.close();
            }
            catch(IOException e) {}
        }
        
        m_TQServerSocket = null;
          
        try 
        { 
            if (     true == TQDebug.bLogging 
				  && TQDebug.TQLogger.isLoggable(Level.FINER) ) TQDebug.TQLogger.finer("Attempting to establish availability of local TCP port " + m_nUnicastPortNumber + " for " + m_stUnicastIPAddress);

            // A single-machine setup passes a backlog of 0, which ServerSocket treats as its own
            // default; otherwise the MaxServerBackLog property sets how many pending connections
            // may queue.
            if (  true == Httpd.sm_TQProperties.getBoolean("SingleMachine") )
            {
                m_TQServerSocket = new ServerSocket ( m_nUnicastPortNumber
                                                    , 0										// use implementation default for backlog
                                                    , PhysicalNetworkAddressList.getInetAddress(m_stUnicastIPAddress)
                                                    ); 
               }
            else
            {
                m_TQServerSocket = new ServerSocket ( m_nUnicastPortNumber
                                                    , Httpd.sm_TQProperties.getInt("MaxServerBackLog")
                                                    , PhysicalNetworkAddressList.getInetAddress(m_stUnicastIPAddress)
                                                    ); 
            }

			bOK                     = true;
        }
        catch (SecurityException e)
        {
			String	stErrorString;
			
			stErrorString = "SecurityException while attempting to get ServerSocket for " + m_stUnicastIPAddress + " on local port " + m_nUnicastPortNumber + " - " + e.getMessage();
		
			fp_stErrorString.append(stErrorString);
        	
			if ( true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE) ) TQDebug.TQLogger.severe(stErrorString);
        }
        catch (IOException e)
        {
			String	stErrorString;

			stErrorString = "IOException while attempting to get ServerSocket for " + m_stUnicastIPAddress + " on local port " + m_nUnicastPortNumber + " - " + e.getMessage();

			fp_stErrorString.append(stErrorString);
			
			if ( true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE) ) TQDebug.TQLogger.severe(stErrorString);
        }
                
        return bOK;
    }
    
    public void run()
    {
        if ( true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINER) ) TQDebug.TQLogger.finer("TQServer listening for unicast TCP connections on " + m_stUnicastIPAddress + ":" + m_nUnicastPortNumber);
           
        // The shutdown flag is read only between accepts, so once it is set the loop ends after
        // accept next returns or throws.
        while (false == Httpd.sm_bShutdownStarted)
        {                                                     
            Socket      client;
            
            try 
            {
                client = m_TQServerSocket.accept();
                
                if (     true == TQDebug.bLogging 
                      && TQDebug.TQLogger.isLoggable(Level.INFO) )
                {
                    TQDebug.TQLogger.info("Accepted connection request from remote host " + client.getInetAddress().getHostAddress() + ":" + client.getPort() + " on local port " + m_nUnicastPortNumber);
                }

                // HttpShutdown also reads this list while holding its lock, so each addition holds
                // the same lock.
                synchronized(Httpd.sm_Connections)
                {
                    Httpd.sm_Connections.addConnection(client);
                }
                
                Httpd       httpd            = new Httpd(client);
                // Each connection gets its own Httpd and ReThread, with the remote address and
                // port passed in host:port form as the second argument.
                ReThread    reThread         = new ReThread ( httpd
                                                            , client.getInetAddress().getHostAddress() + ":" + client.getPort()
                                                            );
                reThread.start();
            } 
            catch (SecurityException e) 
            {
                // Every accept failure is only logged; the loop tries again unless shutdown has
                // started.
                if (     true == TQDebug.bLogging 
                      && TQDebug.TQLogger.isLoggable(Level.SEVERE) )
                {
                    TQDebug.TQLogger.severe("SecurityException while attempting to accept connection (on local port " + m_nUnicastPortNumber + ") -  " + e.getMessage());
                }
            } 
            catch (SocketTimeoutException e) 
            {
                if (     true == TQDebug.bLogging 
                      && TQDebug.TQLogger.isLoggable(Level.SEVERE) )
                {
                    TQDebug.TQLogger.severe("SocketTimeoutException while attempting to accept connection (on local port " + m_nUnicastPortNumber + ") -  " + e.getMessage());
                }
            } 
            catch (IllegalBlockingModeException e) 
            {
                if (     true == TQDebug.bLogging 
                      && TQDebug.TQLogger.isLoggable(Level.SEVERE) )
                {
                    TQDebug.TQLogger.severe("IllegalBlockingModeException while attempting to accept connection (on local port " + m_nUnicastPortNumber + ") -  " + e.getMessage());
                }
            } 
            catch (IOException e) 
            {
                if (     true == TQDebug.bLogging 
                      && TQDebug.TQLogger.isLoggable(Level.SEVERE) )
                {
                    TQDebug.TQLogger.severe("IOException while attempting to accept connection on local port " + m_nUnicastPortNumber + " -  " + e.getMessage());
                }
            }
        }
        
        if ( true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINER) ) TQDebug.TQLogger.finer("TQServer has STOPPED listening for unicast TCP connections on " + m_stUnicastIPAddress + ":" + m_nUnicastPortNumber);
    }

}
