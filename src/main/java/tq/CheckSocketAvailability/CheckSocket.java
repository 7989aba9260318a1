package tq.CheckSocketAvailability;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.IllegalBlockingModeException;
import java.util.logging.Level;

import tq.TQServer.Httpd;
import tq.TQServer.Services.Startup.Startup;
import tq.utils.PhysicalNetworkAddressList;
import tq.utils.TQDebug;

/* ****************************************************************************************
 * File:CheckSocket.java 
 * 
 * Purpose:
 * 
 * The purpose of this class is to check whether a particular socket is open or not
 *  
 * 
 * 
 * 
 * ****************************************************************************************
 */
public class CheckSocket {
	/**
	 * Milliseconds that accept() waits; the check takes about two seconds whenever no client
	 * connects.
	 */
	private static final int LISTEN_TIMEOUT = 2000;
	
	/**
	 * This method is intended to check availability of a particular socket - ie IP:Port combination
	 * 
	 * @param fp_stServerUnicastIP		The IP address of the server that is to be checked for availability
	 * @param fp_nServerUnicastPortNumber	The port of the server to be checked - should be UnicastPort
	 * @param fp_stErrorString				This will be set if there was any problems with the method  
	 * @return								 0 => Port is OPEN and available, -1 to -6 => port is not available.  In other words 0 equals true, -1 equals false
	 * 												-1 => SecurityException while attempting to get ServerSocket for IP on port Port
	 * 												-2 => IOException while attempting to get ServerSocket for IP on port Port
	 *  											-3 => Exception while attempting to get ServerSocket for IP on port Port
	 *  											-4 => IOException while attempting to accept connection for IP on port Port
	 *  											-5 => SecurityException while attempting to accept connection for IP on port Port
	 *  											-6 => IllegalBlockingModeException while attempting to accept connection for IP on port Port
	 *  					
	 *  				
	 */
	public static int CheckSocket (String fp_stServerUnicastIP, int fp_nServerUnicastPortNumber, StringBuffer fp_stErrorString){
		// Each catch below sets its own code, so -3 only survives a path that sets nothing.
		int nRetCode = -3;
		ServerSocket tqServerSocket = null;
		
		try{
			// Cleared first so the caller's buffer holds only this call's message; every path
			// below appends exactly one message.
			fp_stErrorString.setLength(0);
			if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINER)){
				TQDebug.TQLogger.finer("Attempting to establish availability of TCP port "+fp_nServerUnicastPortNumber+" for "+fp_stServerUnicastIP);
			}
			
			// Binding is the actual test: if another process already holds this address and port,
			// the constructor throws and the result is -2. Backlog 0 selects the default queue
			// length. Port 0 would bind to any free port and so always report available. An
			// out-of-range port throws IllegalArgumentException, which ends in the generic -3
			// handler.
			tqServerSocket = new ServerSocket (fp_nServerUnicastPortNumber, 0, PhysicalNetworkAddressList.getInetAddress(fp_stServerUnicastIP));
 			// Listen for a connection.
 			// Once a connection has arrived, shutdown the server socket again.
 			// The port is now being listened on and therefore we should have the appropriate TCP port reservation
			if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINER)){
				TQDebug.TQLogger.finer("Established a ServerSocket for "+fp_stServerUnicastIP+":"+fp_nServerUnicastPortNumber);
				TQDebug.TQLogger.finer("Attempting to listen for incoming connections");
			}
 			
 			try{
	 			// Need to specify a timeout on the socket - otherwise if it is not in use by a server, 
 				// accept() hangs indefinitely
 				tqServerSocket.setSoTimeout(LISTEN_TIMEOUT);
	 			// Blocks for at most LISTEN_TIMEOUT; a connection is not required for success.
	 			Socket client = tqServerSocket.accept(); 
//	 			We have got a connection.  
	 				
				if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO)){
					TQDebug.TQLogger.info("Accepted connection request from "+client.getInetAddress().getHostAddress()+":"+client.getPort());
				}
  				try{
  					if (client != null)client.close();
  				}catch (IOException e){}
  				String stErrorString = fp_stServerUnicastIP+", port "+fp_nServerUnicastPortNumber+" available for incoming requests";		
  	  			fp_stErrorString.append(stErrorString);
  	  			if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)){
  					TQDebug.TQLogger.severe(stErrorString);
  	  			}
  	  			// The bind already succeeded, so an accepted connection and a timeout both mean
  	  			// the port is free.
  	  			nRetCode = 0;
 			}catch (SocketTimeoutException e){ 
 				
  				// SocketTimeoutException is a subclass of IOException, so this handler must stay
  				// ahead of the IOException one, or the normal no-client case would return -4.
  				String stErrorString = fp_stServerUnicastIP+", port "+fp_nServerUnicastPortNumber+" available for incoming requests";		
  	  			fp_stErrorString.append(stErrorString);
  	  			if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)){
  					TQDebug.TQLogger.severe(stErrorString);
  	  			}
  	  			nRetCode = 0;
 			}catch(IOException e){
				String stErrorString = "IOException while attempting to accept connection requests on "+fp_stServerUnicastIP+", port "+fp_nServerUnicastPortNumber+" -  "+e.getMessage();		
	  			fp_stErrorString.append(stErrorString);
  	  			if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)){
  					TQDebug.TQLogger.severe(stErrorString);
  	  			}
  	  			nRetCode = -4;
	 		}catch(SecurityException e){
				String stErrorString = "SecurityException while attempting to accept connection requests on "+fp_stServerUnicastIP+", port "+fp_nServerUnicastPortNumber+" - "+e.getMessage();		
	  			fp_stErrorString.append(stErrorString);
  	  			if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)){
  					TQDebug.TQLogger.severe(stErrorString);
  	  			}
	  			nRetCode = -5;
 			}catch(IllegalBlockingModeException e){
				String stErrorString = "IllegalBlockingModeException while attempting to accept connection requests on "+fp_stServerUnicastIP+", port "+fp_nServerUnicastPortNumber+" - "+e.getMessage();		
	  			fp_stErrorString.append(stErrorString);
  	  			if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)){
  					TQDebug.TQLogger.severe(stErrorString);
  	  			}
  	  			nRetCode = -6;
	 		}
		}catch(SecurityException e){
			String stErrorString = "SecurityException while attempting to get ServerSocket for "+fp_stServerUnicastIP+" on port "+fp_nServerUnicastPortNumber+" - "+e.getMessage();		
  			fp_stErrorString.append(stErrorString);
  			if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)){
  					TQDebug.TQLogger.severe(stErrorString);
  			}
  			nRetCode = -1;
		}catch(IOException e){
			// Reached when the bind fails, including when the port is already in use.
			String stErrorString = "IOException while attempting to get ServerSocket for "+fp_stServerUnicastIP+" on port "+fp_nServerUnicastPortNumber+" - "+e.getMessage();		
  			fp_stErrorString.append(stErrorString);
  			if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)){
  					TQDebug.TQLogger.severe(stErrorString);
  			}
  			nRetCode = -2;
 		}catch(Exception e){
			// Catches runtime failures such as an invalid port number; it must stay last or it
			// would shadow the two handlers above.
			String stErrorString = "Exception while attempting to get ServerSocket for "+fp_stServerUnicastIP+" on port "+fp_nServerUnicastPortNumber+" - "+e.getMessage();		
  			fp_stErrorString.append(stErrorString);
  			if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)){
  					TQDebug.TQLogger.severe(stErrorString);
  			}
  			nRetCode = -3;
		}
		try{
			// The outer catch takes every Exception, so this close runs on every path short of an
			// Error and releases the port before returning.
			if (tqServerSocket != null) tqServerSocket.close();
		}catch(IOException e){}
	
		return nRetCode;
	}
	
	private static void usage(){
		String stUsage = "Usage tq.CheckSocketAvailability.CheckSocket VolatileDataDirectory";
		if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)){
			TQDebug.TQLogger.severe(stUsage);
		}
		System.out.println(stUsage);
	}
	/**
	 * A console based interface for the CheckSocket methods
	 * 
	 * Command line arguments are:
	 * 
	 * 	VolatileDataDirectory 
	 * 	
	 * i.e. usually "\" - the directory from which all the other files can be obtained
	 * 
	 * 
	 * @param args	array of String containing the command line arguments
	 * @throws IOException
	 */
	public static void main(String args[]) throws IOException{
		int nRetCode =0;
		StringBuffer stErrorString = new StringBuffer(100);
		// Exactly one argument is accepted; anything else exits with -7.
		if (args.length == 1) {
			try{
				String Separator = System.getProperty("file.separator");
				String stVolatileDataDirectory = args[0];
				// Ensure the VolatileDataDirectory ends in a file separator		
				if (!stVolatileDataDirectory.endsWith(Separator)){
					stVolatileDataDirectory += Separator;
				}
				if (stVolatileDataDirectory.toLowerCase().indexOf("http:") < 0 && !stVolatileDataDirectory.endsWith(Separator) ){
					stVolatileDataDirectory += Separator;
				}
				// Set before Startup is called, since properties are stored through the Httpd
				// class.
				Httpd.sm_stVolatileDataDirectory = stVolatileDataDirectory;
				// The Httpd class is used when storing TQServer properties
				Startup.setupLogging("TQServerCheckSocket", stErrorString);
				boolean bOK = Startup.InitialiseTQProperties(stErrorString);
				if (bOK){
					String stUnicastIPAddress = Httpd.sm_TQProperties.getString("UnicastIPAddress");
					int nUnicastPortNumber = Httpd.sm_TQProperties.getInt("UnicastPortNumber");
					// CheckSocket clears stErrorString first, so earlier setup messages are
					// dropped and only the check's result is printed.
					nRetCode = CheckSocket(stUnicastIPAddress,nUnicastPortNumber, stErrorString);
					System.out.println(stUnicastIPAddress+":"+nUnicastPortNumber+" - "+stErrorString);
				}else{
					if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)){
						if (stErrorString.length() != 0)
							TQDebug.TQLogger.severe("Problem initialising properties from properties file - "+stErrorString.toString());						
					}
					System.out.println("Problem initialising properties from properties file - "+stErrorString.toString());						
					nRetCode = -9;
				}
			}catch(Exception e){				
				if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))	
					TQDebug.TQLogger.severe(e.getMessage());
				usage();
				// Any exception during setup is reported with the usage text and exit code -8.
				nRetCode = -8;
			}
		}else{
			usage();
			nRetCode = -7;
		}
		// Exit status is 0 when the port is free, -1 to -6 from CheckSocket, or -7 to -9 for
		// argument and setup failures; on POSIX systems only the low 8 bits survive, so -1 appears
		// as 255.
		System.exit(nRetCode);
	}

}
