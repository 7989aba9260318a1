package tq.TalkToTQServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.IllegalBlockingModeException;
import java.util.logging.Level;

import org.w3c.dom.Document;

import tq.TQServer.Httpd;
import tq.TQServer.Services.Startup.Startup;
import tq.TalkToTQServer.HttpForm.HttpForm;
import tq.utils.RES;
import tq.utils.TQDebug;

//
//	Static utility class to ShutDown a TQServer
//
public class TalkToTQServer
{
	
  	//
  	//  SHUTDOWN
  	//  
	//  Shutdown an existing TQServer  
	//  Note, there is no progress reporting back to the user; the detailed progress reports are in the logs
	//  
	//  If there is a response problem (i.e. communications or perhaps the TQServer is busy) then 
	//  re-transmit attempts are made up to the specified maximum
  	//
  	//  Returns:
    //    0 if the Server indicates the shutdown has started
  	//    -1 if the Server is busy
  	//    -2 if the Server failed to handle the request
  	//    -3 if the Server does not respond
  	//    -4 if the Server returned an unexpected or null Document
  	//    -5 if the Server indicates the shutdown failed
    //
	public static int ShutDown(	final String					fp_stServerUnicastIP, 
									final int						fp_nServerUnicastPortNumber, 
									final int						fp_nSocketOpenTimeout,
									final int						fp_nSocketReadTimeout,
									final int						fp_nMaxAttempts,
									final int						fp_nIntervalBetweenAttempts,
									final StringBuffer			fp_stErrorString)
	{
		int nRetCode = -3;
		HttpForm httpForm = null;
		
		
		if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
		{
			TQDebug.TQLogger.fine("Attempting to shutdwon TQServer on "+fp_stServerUnicastIP+":"+fp_nServerUnicastPortNumber);
		}

		
		// Cleared first so that, if connect() fails, the buffer holds only connect()'s own error
		// detail, which the else branch below checks for.
		fp_stErrorString.setLength(0);
		httpForm = connect(fp_stServerUnicastIP, fp_nServerUnicastPortNumber, fp_nSocketOpenTimeout, fp_nSocketReadTimeout, fp_stErrorString);
		if (httpForm != null)
		{
			int nAttemptTX = 0;
			
			// Transmit the request
			do
			{
  				String stErrorMessage = null;
				
  				try 
  				{
  					fp_stErrorString.setLength(0);
  					// Every pass counts as one attempt, including passes made on a fresh
  					// connection after a reconnect. Any value of fp_nMaxAttempts of 1 or less
  					// therefore gives exactly one send. For example, with 3 attempts and a 1000 ms
  					// interval there are at most 3 sends and 2 waits of 1000 ms.
  					nAttemptTX ++;
  					
  					// The same form object is reused across retries, so it is cleared and its path
  					// set again on every pass.
  					httpForm.clearForm();
  					httpForm.setPath("/class-bin/tq.TQServer.Extensions.Shutdown");

  	
  					// Send the form to the Server
					if (true == httpForm.send(fp_stErrorString))
					{
	
						// Receive the response from the server
						if (true == httpForm.receive(fp_stErrorString))
						{
				            // Try to elicit a response from the TQServer to the request
							if (httpForm.getResponseMessage().equalsIgnoreCase("OK"))
							{
								// The server has received the request, now look at the returned Document content for the error code

								Document doc = (Document)httpForm.getContent(null);

					            if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
					            {
						            TQDebug.TQLogger.fine("RECEIVE OK ");
					            }

					            if (doc != null)
					            {
						            String	stRoot = doc.getDocumentElement().getTagName();
									
									if (stRoot.equalsIgnoreCase("ShutdownStarted"))
									{
										stErrorMessage = RES.s("TQServer indicates ShutdownStarted");
										nRetCode = 0;
									}
									else if (stRoot.equalsIgnoreCase("ShutdownFailed"))
									{
										stErrorMessage = RES.s("TQServer indicates ShutdownFailed");
										nRetCode = -5;
									}
									else
									{
										stErrorMessage = RES.s("Unexpected Document root tag from TQServer - ")+stRoot;
										nRetCode = -4;
									}
									
									// Only the failure codes -4 and -5 are retried here. Code 0
									// always leaves the loop at once, with its message copied to
									// the caller.
									if ((nRetCode < 0) && (nAttemptTX < fp_nMaxAttempts))
									{
										if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
										{
											TQDebug.TQLogger.severe(stErrorMessage+" - (Tx#"+nAttemptTX+")");
										}
										
										// An interrupt is ignored, so the wait may end early and
										// the next attempt starts straight away.
										try {Thread.sleep(fp_nIntervalBetweenAttempts);}catch (InterruptedException e){}
										// Reset to "no response" before the next pass. If that
										// pass then ends through a send, receive or IOException
										// failure, it reports -3 and not the stale document
										// result.
										nRetCode = -3;
									}
									else
									{
										// Replacing from 0 to Integer.MAX_VALUE overwrites the
										// whole buffer, whatever its current length.
										fp_stErrorString.replace(0, Integer.MAX_VALUE, stErrorMessage);
										if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
										{
											TQDebug.TQLogger.severe(stErrorMessage+" - (Tx#"+nAttemptTX+")");
										}
										
										break;
									}						
					            }
						        else
						        {
				            		// A missing document is retried on the same connection, as
				            		// with a wrong root tag.
				            		nRetCode = -4;
						        	stErrorMessage = RES.s("TQServer has failed to shutdown - Null document returned");
						        	
									if (nAttemptTX < fp_nMaxAttempts)
									{
										if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
										{
											TQDebug.TQLogger.severe(stErrorMessage+" - (Tx#"+nAttemptTX+")");
										}
										
										try {Thread.sleep(fp_nIntervalBetweenAttempts);}catch (InterruptedException e){}
										nRetCode = -3;
										continue;
									}
									else
									{
										if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
										{
											TQDebug.TQLogger.severe(stErrorMessage+" - (Tx#"+nAttemptTX+")");
										}
										
										fp_stErrorString.replace(0, Integer.MAX_VALUE, stErrorMessage);
										break;
									}						
						        }
							}
							else
							{
								// The server has not responded to the request
								
								stErrorMessage = RES.s("TQServer has failed to shutdown");
								
								
								if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
								{
									TQDebug.TQLogger.severe(stErrorMessage+" (Tx#"+nAttemptTX+"): RECEIVE NOT OK");
								}
			
							     
							    // Is it busy (exception code 4002), or has it just failed
								if (4002 == httpForm.getExceptionCode())
								{
									nRetCode = -1;
								}
								else
								{
									nRetCode = -2;
								}
								
					            if ((nRetCode < 0) && (nAttemptTX < fp_nMaxAttempts))
					            {
									if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
									{
										TQDebug.TQLogger.severe(httpForm.getExceptionMessage());
									}
					            	
									try {Thread.sleep(fp_nIntervalBetweenAttempts);}catch (InterruptedException e){}
									// Reset so that a later communications failure reports -3 and
									// not the busy or failed code from this pass.
									nRetCode = -3;
									continue;
					            }
					            else
					            {
									if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
									{
										TQDebug.TQLogger.severe(httpForm.getExceptionMessage());
									}
									
									fp_stErrorString.replace(0, Integer.MAX_VALUE, stErrorMessage);
									break;
					            }
							}
						}
						else
						{
							// A failed receive drops the connection and opens a new one, because
							// the old socket may still hold part of an exchange.
							if (nAttemptTX < fp_nMaxAttempts)
							{
								// No response from the server in the allotted time
								// Retry
								
								if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
								{
									TQDebug.TQLogger.severe("TQServer not responding to shutdown request: attempt (Tx#"+nAttemptTX+") to receive failed - "+fp_stErrorString);
									TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
								}
			
								if (httpForm != null)
								{
									try {httpForm.disconnect();} catch (Exception e){}  // Discard any current transmission
								}
								httpForm = null;
								
								try {Thread.sleep(fp_nIntervalBetweenAttempts);}catch (InterruptedException e){}
								
								// connect() clears fp_stErrorString and fills it only on failure.
								// The logging below therefore shows the reconnect error and not
								// the receive error.
								httpForm = connect(fp_stServerUnicastIP, fp_nServerUnicastPortNumber, fp_nSocketOpenTimeout, fp_nSocketReadTimeout, fp_stErrorString);
								if (httpForm != null)
								{
									continue;
								}
								else
								{
									// If the reconnect fails, control falls through to the break
									// below and the result is -3, even when attempts remain.
									nRetCode = -3;
									
									if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
									{
										TQDebug.TQLogger.severe("TQServer not responding to shutdown request: Tx attempt #"+nAttemptTX+" failed after a Re-connection attempt failed - "+fp_stErrorString);
									}
								}
							}
							else
							{
								nRetCode = -3;
								if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
								{
									TQDebug.TQLogger.severe("TQServer not responding to shutdown request: attempt (Tx#"+nAttemptTX+") to receive failed - "+fp_stErrorString);
								}
							}

				  			// Don't be too specific - the failure detail will be in the logs
							fp_stErrorString.replace(0, Integer.MAX_VALUE, RES.s("TQServer not responding"));
							
							break;
						}
					}
					else
					{
						// A failed send is handled the same way as a failed receive: disconnect,
						// wait, reconnect and retry while attempts remain.
						if (nAttemptTX < fp_nMaxAttempts)
						{
							// Failed to transmit anything to the server in the allotted time
							// Retry
							
							if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
							{
								TQDebug.TQLogger.severe("TQServer not responding to shutdown request: attempt (Tx#"+nAttemptTX+") to send failed - "+fp_stErrorString);
								TQDebug.TQLogger.severe("Re-attempting to connect to TQServer");
							}
		
							if (httpForm != null)
							{
								try {httpForm.disconnect();} catch (Exception e){}  // Discard any current transmission
							}
							httpForm = null;
							
							try {Thread.sleep(fp_nIntervalBetweenAttempts);}catch (InterruptedException e){}
							
							httpForm = connect(fp_stServerUnicastIP, fp_nServerUnicastPortNumber, fp_nSocketOpenTimeout, fp_nSocketReadTimeout, fp_stErrorString);
							if (httpForm != null)
							{
								continue;
							}
							else
							{
								nRetCode = -3;
								
								if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
								{
									TQDebug.TQLogger.severe("TQServer not responding to shutdown request: Tx attempt #"+nAttemptTX+" failed after a Re-connection attempt failed - "+fp_stErrorString);
								}
							}
						}
						else
						{
							nRetCode = -3;
							if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
							{
								TQDebug.TQLogger.severe("TQServer not responding to shutdown request: attempt (Tx#"+nAttemptTX+") to send failed - "+fp_stErrorString);
							}
						}

			  			// Don't be too specific - the failure detail will be in the logs
						fp_stErrorString.replace(0, Integer.MAX_VALUE, RES.s("TQServer not responding"));
						
						break;
					}
					
				}
  				catch (IOException e) 
  				{
  					// An IOException from any step inside the loop counts as "no response". It is
  					// retried on a new connection while attempts remain.
  					nRetCode = -3;
  					
  					if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
					{
  						TQDebug.TQLogger.severe("TQServer not responding to shutdown request: attempt (Tx#"+nAttemptTX+") - "+e.getMessage());
					}
  					
					// When no attempts remain, or the reconnect fails, the loop ends with -3 and a
					// generic message.
					if (nAttemptTX < fp_nMaxAttempts)
					{
						// Drop the connection and re-try the shutdown request on a new one
						
						if (httpForm != null)
						{
							try {httpForm.disconnect();} catch (Exception aE){}  // Discard any current transmission
						}
						httpForm = null;
						
						try {Thread.sleep(fp_nIntervalBetweenAttempts);}catch (InterruptedException aE){}
						
						httpForm = connect(fp_stServerUnicastIP, fp_nServerUnicastPortNumber, fp_nSocketOpenTimeout, fp_nSocketReadTimeout, fp_stErrorString);
						if (httpForm != null)
						{
							continue;
						}
						else
						{
							nRetCode = -3;
							
							if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
							{
								TQDebug.TQLogger.severe("TQServer not responding to shutdown request: Tx attempt #"+nAttemptTX+" failed after a Re-connection attempt failed - "+fp_stErrorString);
							}
						}
					}
  					
					// Don't be too specific
					fp_stErrorString.replace(0, Integer.MAX_VALUE, RES.s("TQServer not responding"));
					
					break;
  				}
            }while (true);
 		}
		else
		{
			nRetCode = -3;
 			// The first connection failed, so no request was ever sent. The result is -3.
 			String stErrorMessage = RES.s("TQServer not responding");

 			// Only log when connect() has set an error detail
 			if (fp_stErrorString.length() != 0)
 			{
	 			if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
				{
					TQDebug.TQLogger.severe("Tx attempt #1 failed after the first connection attempt failed - "+fp_stErrorString.toString());
				}
 			}
		    
 			// Don't be too specific
			fp_stErrorString.replace(0, Integer.MAX_VALUE, stErrorMessage);
		}

		// Close the HTTP connection
		if (httpForm != null)
		{
			try {httpForm.disconnect();} catch (Exception e){}  // close anyway
		}
		httpForm = null;


		return (nRetCode);
	}

	
	//
	//	Client/Server Communications - Socket creation/destruction
	//
	private static HttpForm connect(final String fp_stServerUnicastIP, final int fp_nServerUnicastPortNumber, final int fp_nSocketOpenTimeout, final int fp_nSocketReadTimeout, final StringBuffer fp_stErrorString)
	{                                                
		// The returned HttpForm is built on this socket. If no form is created, the finally block
		// closes the socket.
		Socket socket = new Socket();
		String stErrorMessage = RES.s("TQServer is not responding - ");
		HttpForm httpForm = null;
		

		fp_stErrorString.setLength(0);


		try 
		{
			// Binding to null takes an ephemeral local port on any local address before
			// connecting.
			socket.bind(null);
			// The open timeout bounds only the connect. The read timeout is handed to the
			// HttpForm.
			socket.connect(new InetSocketAddress(fp_stServerUnicastIP, fp_nServerUnicastPortNumber), fp_nSocketOpenTimeout);

			try 
			{
				// Form based on the server extensions path
				httpForm = new HttpForm(socket, fp_nSocketReadTimeout, "/class-bin/tq.TQServer.Extensions.");
			}
			catch (MalformedURLException e) 
			{
				fp_stErrorString.append(stErrorMessage+e.getMessage());

				httpForm = null;
			}
			catch (IOException e) 
			{
				fp_stErrorString.append(stErrorMessage+e.getMessage());
				httpForm = null;
			}
		}
		catch (java.lang.IllegalArgumentException e) 
		{
			fp_stErrorString.append(stErrorMessage+e.getMessage());
		}
	    catch (java.net.SocketTimeoutException e)
	    {
			fp_stErrorString.append(stErrorMessage+e.getMessage());
	    }
	   	catch (java.nio.channels.IllegalBlockingModeException e)
	   	{
			fp_stErrorString.append(stErrorMessage+e.getMessage());
	   	}
		catch (java.lang.SecurityException e) 
		{
			fp_stErrorString.append(stErrorMessage+e.getMessage());
		}
		catch (java.io.IOException e) 
		{
			fp_stErrorString.append(stErrorMessage+e.getMessage());
		}
		finally 
		{
			// The socket stays open only when a form was built on it. On every failure path it is
			// closed here.
			if ((httpForm == null) && (socket != null))
			{
				try {socket.close();} catch (IOException e) {}
			}
		}

		// Returns null on any failure, with the reason appended to fp_stErrorString.
		return (httpForm);
	}


	//
	//  USAGE
	//
	//  Logs and prints a message describing the correct usage to the caller.
	//
	private static void usage()
	{
		String stUsage = "Usage tq.talktotqserver.TalkToTQServer VolatileDataDirectory MaxAttemptsAtClose IntervalBetweenAttempts";
		
		if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
		{
			TQDebug.TQLogger.severe(stUsage);
		}
		
		System.out.println(stUsage);
	}


	//
	//  MAIN
	//
	//  Shutdown to a TQServer. 
	//  Note that all command line options must be specified in this method - short inputs will result in an error, along with an
	//  incorrect usage message.
	//
	//  Command line arguments:
	//	String			fp_stVolatileDataDirectory
	//	int				fp_nMaxRetryAttempts
	//	int				fp_nIntervalBetweenRetryAttempts
	//
	//	Implicit ones retrieved from TQProperties:
	//	String			fp_stServerUnicastIP
	//	int				fp_nServerUnicastPortNumber
	//	int				fp_nSocketOpenTimeout
	//	int				fp_nSocketReadTimeout
	//
	//  Exit code:
	//      the ShutDown result code, or
	//      -1 if the arguments or the configuration are invalid
	//
    public static void main(String args[]) throws IOException
    {
		String			Separator;
		String			stVolatileDataDirectory;
		int				nRetCode = 0;
		StringBuffer	stErrorString = new StringBuffer(100);


		// Exactly three arguments are required. Any other count prints the usage text and exits
		// with -1.
		if (args.length == 3)
		{
			// Copy the args into local variables
			
			try 
			{
				Separator = System.getProperty("file.separator");
				stVolatileDataDirectory = args[0];
				int	nMaxRetryAttempts = Integer.parseInt(args[1]);
				int	nIntervalBetweenRetryAttempts = Integer.parseInt(args[2]);
				
				// The directory is normalised to end with the platform separator before it is
				// stored for the server classes to use.
				if (!stVolatileDataDirectory.endsWith(Separator))
				{
					stVolatileDataDirectory += Separator;
				}
				
				if ((stVolatileDataDirectory.toLowerCase().indexOf("http:") < 0) && (!stVolatileDataDirectory.endsWith(Separator)))
				{
					stVolatileDataDirectory += Separator;
				}
				// This must be set before logging and the properties are initialised, because both
				// calls below come after it.
				Httpd.sm_stVolatileDataDirectory = stVolatileDataDirectory;

				// Setup logging
				tq.TQServer.Services.Startup.Startup.setupLogging("TQServerStop", stErrorString);
			
				// Read the server configuration property file and retrieve the TQServer parameters
				boolean	bOK = tq.TQServer.Services.Startup.Startup.InitialiseTQProperties(stErrorString);
	    		if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO))
				{
					// The buffer may hold notes from property loading even when loading succeeds,
					// so it is logged only when it is non-empty.
					if (stErrorString.length() != 0)
					{
						TQDebug.TQLogger.info(stErrorString.toString());
					}
				}
	    		if (bOK)
				{
 					// Retrieve all relevant property values
					String stUnicastIPAddress = Httpd.sm_TQProperties.getString("UnicastIPAddress");
					// The address, port and both timeouts come from the server's own properties.
					// The shutdown request therefore goes to the endpoint that the server was
					// configured with.
					int nUnicastPortNumber = Httpd.sm_TQProperties.getInt("UnicastPortNumber");
					int nTCPSocketOpenTimeout = Httpd.sm_TQProperties.getInt("TCPSocketOpenTimeout");
					int nTCPSocketReadTimeout = Httpd.sm_TQProperties.getInt("TCPSocketReadTimeout");
					

					// Contact the server and attempt to shutdown
					nRetCode = ShutDown(	stUnicastIPAddress, 
											nUnicastPortNumber,
											nTCPSocketOpenTimeout,
											nTCPSocketReadTimeout, 
											nMaxRetryAttempts,
											nIntervalBetweenRetryAttempts,
											stErrorString); 
					
					// Log the result
					if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
					{
						TQDebug.TQLogger.severe(stUnicastIPAddress+":"+nUnicastPortNumber+" - "+stErrorString);
					}
					
					// Report back to the caller via standard output
					System.out.println(stUnicastIPAddress+":"+nUnicastPortNumber+" - "+stErrorString);
				}
	    		else
	    		{
	            	nRetCode = -1;
	    		}
			}
			catch (NumberFormatException e) 
			{
				// A non-numeric attempt count or interval lands here from Integer.parseInt.
				if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
				{
					TQDebug.TQLogger.severe(e.getMessage());
				}
				
	            // Invalid command line arguments
	            usage();
            	nRetCode = -1;
			}
		    catch (Exception e)
		    {
				// Any other failure during setup or shutdown is reported as a usage error with
				// code -1.
				if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
				{
					TQDebug.TQLogger.severe(e.getMessage());
				}
				
	            usage();
            	nRetCode = -1;
		   	}
		}
		else
		{
            // Invalid command line arguments
            usage();
        	nRetCode = -1;
		}

		// Every negative result, from bad arguments or from ShutDown(), is logged as "not shut
		// down".
		if ((nRetCode < 0) && (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)))
		{
			TQDebug.TQLogger.severe("TQServer NOT Shutdown");
		}
		
		// Exit with the shutdown result code
        System.exit(nRetCode);
    }
}
