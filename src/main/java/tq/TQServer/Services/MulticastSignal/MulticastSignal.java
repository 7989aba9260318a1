package tq.TQServer.Services.MulticastSignal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.logging.Level;

import tq.TQServer.Httpd;
import tq.utils.PhysicalNetworkAddressList;
import tq.utils.TQDebug;

/**
 This thread is responsible for the TQClient discovery process.
 <br>It detects rogue TQClients using the standard IP Multicast discovery
 protocol. If the TQServer is responds, it informs the TQClients of the
 reguired information for TQClient to connect to the TQServer.
*/
public class MulticastSignal	implements Runnable
{
    /**
     * Set only by multicastInit(). run() closes it and sets it back to null on exit, so
     * multicastInit() must be called again before another run().
     */
    private MulticastSocket  	m_MulticastSocket = null;		// The network socket.
	/**
	 * True only after the socket has joined the group and both packets are built. run() does
	 * nothing while this is false, and clears it when it exits.
	 */
	private boolean				m_bInitialised = false;			// Is the thread started?
    private InetAddress     	m_MultcastGroup;				// Multicasting Group.
	private int					m_nMulticastTTL;				// Time to live (typically 1 LAN)
	private int					m_nMulticastPortNumber;			// Netwotk Port Number

	/**
	 * Both packets are built once in multicastInit() and reused for every receive and send.
	 */
	private DatagramPacket 		m_incomingPacket = null;		// Incoming DGRAM packet.
	private DatagramPacket 		m_outgoingPacket = null;		// Outgoing DGRAM packet.

	/**
	 * Standard Constructor populates the class globals, bot does not initialise them.
	 * Select Port Numbers greater than 1024.
	 * @param fp_nMulticastPortNumber - The PortNumer to use.
	 * @param fp_MultcastGroup   - The Multicast Gourp to use.
	 * @param fp_nMulticastTTL   - The time to live (typically 1 for LAN)
	 */
	public MulticastSignal(int            fp_nMulticastPortNumber,
	                       InetAddress    fp_MultcastGroup,
    	                   int            fp_nMulticastTTL )
	{
		// Save the 'parameters' as class globals.

		m_nMulticastPortNumber  = fp_nMulticastPortNumber ;
		m_MultcastGroup			= fp_MultcastGroup;
		m_nMulticastTTL			= fp_nMulticastTTL;
	}

	// Standard get methods
	public InetAddress getMulticastGroup()		{ return m_MultcastGroup;} 		// direct
	public int getMulticastTTL()				{ return m_nMulticastTTL;}		// direct
	public int getMulticastPortNumber()			{ return m_nMulticastPortNumber;}

	/**
	 * Called from the client with this thread, to initailise it.
	 * @param fp_stErrorString will contain a gloomy message if the method fails.
	 * @return boolean true=everything OK.
	 */
	public boolean multicastInit( StringBuffer fp_stErrorString )
	{
		// Set up default return values.
		boolean			bOK = false;
		// Cleared first so the caller sees only this call's text, whether that is an error or the
		// success message.
		fp_stErrorString.setLength(0);

   		// Starts as null so the check after the try block shows whether construction succeeded.
   		// Every catch branch leaves it null.
   		m_MulticastSocket = null;

   		if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE)) {
   			TQDebug.TQLogger.fine( "Initialising multicast on " +
   		                               m_MultcastGroup.getHostAddress() + ":" +
   		                               m_nMulticastPortNumber
   	        );
   		}

  		try
        {   // Attempt to establish the MulticastSocket
        	m_MulticastSocket = new MulticastSocket(m_nMulticastPortNumber);
        }
        catch (SecurityException e)
    	{   // Deal with Security/ServerSocketExceptions
            if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
                TQDebug.TQLogger.severe( "Security exception while attempting to establish MulticastSocket on "  +
                                    " port " + m_nMulticastPortNumber + " - " + e.getMessage());
            }

    	}
        catch (IOException e)
    	{   // Deal with IOExceptions
            // The message text only chooses which line is logged. Both branches leave the socket
            // null and lead to the failure return below.
            if ( -1 != e.getMessage().toLowerCase().indexOf("protocol not available"))
            {   // The multicast protocol is not available in this JVM - Nothing to discover.

                if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
                    TQDebug.TQLogger.severe( "Multicast " +  "protocol not available" + " - " + e.getMessage());
                }

            }
            else
            {   // Portnumber issue.
                if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
                    TQDebug.TQLogger.severe( "Multicast port " + m_nMulticastPortNumber +
                                        " is probably in use for some other UDP unicast conversation - " + e.getMessage());
                }
            }
    	}
        catch (Exception e)
        {   //  Deal with General Exceptions
            if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
                TQDebug.TQLogger.severe( "General exception while attempting to establish MulticastSocket on "  +
                                    " port " + m_nMulticastPortNumber + " - " + e.getMessage());
            }

        }


        // Reached with null after any of the exceptions above. The method then returns false, with
        // the reason left in fp_stErrorString.
        if (null == m_MulticastSocket)
        {   // Nothing is to be gained from proceeding.

        	fp_stErrorString.append( "Unrecoverable condition. " +
								 	 "Unable to deduce a MulticastPortNumber");

            if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
                TQDebug.TQLogger.severe( fp_stErrorString.toString());
            }

        }
        else
        {   // Select a suitable interface to multicast traffic
            // and join a Multicast group.
            try
            {
                // The TTL limits how many router hops the replies travel. A value of 1 keeps them
                // on the local subnet.
                m_MulticastSocket.setTimeToLive(m_nMulticastTTL);

                // Avoid the RTMI choosing the name of the LOCALHOST
                //  rather than the Unicast address.
                // To be honest, the best defence is in the construction of a
                //  decent Network infrastructure!

                m_MulticastSocket.setNetworkInterface(NetworkInterface.getByInetAddress(
                PhysicalNetworkAddressList.getInetAddress(Httpd.sm_TQProperties.getString("UnicastIPAddress"))));

                // The join comes after the interface is chosen, so the membership is made on the
                // interface bound to the UnicastIPAddress property.
                m_MulticastSocket.joinGroup(m_MultcastGroup);

                // Prepare the public packets.

                m_outgoingPacket = new DatagramPacket( new byte[1], 1,
                                                       m_MultcastGroup, m_nMulticastPortNumber);

                // A datagram longer than this buffer is cut short by receive(). The request phrase
                // is far smaller than this.
                m_incomingPacket = new DatagramPacket(new byte[65508],
                                                       65508);


                // On success the buffer holds an informational line rather than an error. It
                // reports the port the socket actually bound.
                fp_stErrorString.append("TQServer is multicasting on  " +
                                        m_MultcastGroup.getHostAddress() + ":" +
                                        m_MulticastSocket.getLocalPort() +
                                        "(TTL = " + m_nMulticastTTL + ")" );

                // This is set last, only after every setup step has succeeded, so run() never
                // starts on a half-prepared socket.
                m_bInitialised = true;
                bOK = true;

            }
            catch (SecurityException e)
            {
                if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
            	    TQDebug.TQLogger.severe( "SecurityException: " +
                                         "Unable to join multicast group " +
                                         m_MultcastGroup.getHostAddress() + ":" + m_nMulticastPortNumber +
                                         " (TTL = " + m_nMulticastTTL + ")" +
                                         " - " + e.getMessage());
                }

            	fp_stErrorString.append("Unrecoverable condition. " +
                                     	"Unable to join multicast group " +
                                     	m_MultcastGroup.getHostAddress() + ":" + m_nMulticastPortNumber +
                                    	" (TTL = " + m_nMulticastTTL + ")");

            }
            catch (SocketException e)
            {
                if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
                	TQDebug.TQLogger.severe( "SocketException: " +
                                		"Unable to join multicast group " +
                                    	m_MultcastGroup.getHostAddress() + ":" + m_nMulticastPortNumber +
                                   		" - " + e.getMessage());
                }

                 fp_stErrorString.append("Unrecoverable condition. " +
                                    	"Unable to join multicast group " +
                                     	m_MultcastGroup.getHostAddress() + ":" + m_nMulticastPortNumber +
                                     	" (TTL = " + m_nMulticastTTL + ")");

            }
            catch (IOException e)
            {
                if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
                    TQDebug.TQLogger.severe( "IOException: " +
                                         "Unable to join Multicast group " +
                                          m_MultcastGroup.getHostAddress() + ":" +m_nMulticastPortNumber +
                                          " (TTL = " + m_nMulticastTTL + ")" +
                                         " - " + e.getMessage());
                }

            	fp_stErrorString.append("Unrecoverable condition. " +
                                        "Unable to join Multicast group " +
                                        m_MultcastGroup.getHostAddress() + ":" +m_nMulticastPortNumber +
                                        " (TTL = " + m_nMulticastTTL + ")");

            }
            catch (Exception e)
            {
                if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
                    TQDebug.TQLogger.severe( "Exception: " +
                                         "Unable to join Multicast group " +
                                          m_MultcastGroup.getHostAddress() + ":" +m_nMulticastPortNumber +
                                          " (TTL = " + m_nMulticastTTL + ")" +
                                         " - " + e.getMessage());
                }

            	fp_stErrorString.append("Unrecoverable condition. " +
                                        "Unable to join Multicast group " +
                                        m_MultcastGroup.getHostAddress() + ":" +m_nMulticastPortNumber +
                                        " (TTL = " + m_nMulticastTTL + ")");

            }
            // A socket that could not be set up is closed, so it does not keep the port.
            if (!bOK)
                m_MulticastSocket.close();
        }
		return bOK;
	}

    /**
     * This is the main worker of the class. All of the interesting stuff occurs here.
     */
	public void  run()
    {
		String		stMessage;
        StringBuffer stSombreReply;

		// Without a successful multicastInit() the thread returns at once and touches nothing.
		if ( true == this.m_bInitialised )
		{   // MulticastSocket is OK, so proceed.

    		try
    		{

        		// The loop runs until Httpd.sm_bShutdownStarted is set or receive/send throws.
        		// receive() blocks, so the flag is only checked again after a datagram arrives.
        		if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINER)) {
        			TQDebug.TQLogger.finer( "TQServer listening for mulicast connections on " +
                                    		m_MultcastGroup.getHostAddress() + ":" +
                                    		m_nMulticastPortNumber +
                                    		"(Network I/F - " +
                                    		m_MulticastSocket.getNetworkInterface().getDisplayName() + ")"
                	);
            	}

				// Loop for incoming multicast connections.
            	while (!Httpd.sm_bShutdownStarted)
            	{
					// process connection (forever)

					// Pre-prepare the incoming DatagramPacket
					// Flush the previous call from the same
					m_incomingPacket.setLength(m_incomingPacket.getData().length);
					// Listen for a multicast request
					m_MulticastSocket.receive(m_incomingPacket);

					// The DGRAM can be binary data, lets get the message into a String
					stMessage = new String(m_incomingPacket.getData(),
								       	   0,
									       m_incomingPacket.getLength(),
										   "UTF8");

					// Process the multicast search request.

					if (stMessage.equalsIgnoreCase("if a tree falls in the forest, does anybody hear?")) {

							// Only a payload that matches the whole phrase, ignoring case, gets a
							// reply. Any other datagram is read and dropped without an answer.
							if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE)) {
								TQDebug.TQLogger.fine(
		    									  "Receiving a multicast search request from a TQClient"
		    						              );
							}

							// Reply to the client

							stSombreReply = new StringBuffer("only those who need no ears to listen\r\n");
							// Every reply line ends in CRLF. Line 1 answers the phrase, line 2
							// names the server and protocol version, and line 3 gives the status.
							stSombreReply.append("Typequick Database Server/1.0\r\n");

							// The Estate could be busy:
			    			if (Httpd.sm_bTQServerIsReady && !Httpd.sm_bShutdownStarted)
			    			{   // Give the client all the info they want.

			        			// The address and port lines follow only after "TQServer ready". A
			        			// client must read the status line before it expects them. A
			        			// missing property is appended as the text "null".
			        			stSombreReply.append("TQServer ready" + "\r\n");
			        			stSombreReply.append(Httpd.sm_TQProperties.getString("UnicastIPAddress")+"\r\n");
			        			stSombreReply.append(Httpd.sm_TQProperties.getString("UnicastPortNumber")+"\r\n");

		    					if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE)) {
		    						TQDebug.TQLogger.fine(
		    									  "Response to multicast search request: TQServer ready"
		    						              );
		    					}

		    				}
		    				else
		    				{	// You can still hear them, if you ask nice.

		        				// A busy reply has just three lines and gives no address or port.
		        				stSombreReply.append("TQServer busy" + "\r\n");

	    						if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE)) {
		    						TQDebug.TQLogger.fine(
		    									  "Response to multicast search request: TQServer busy"
		    						              );
		    					}

		   					}
							// Prepare and send the outgoing DGRAM packet.

		                    m_outgoingPacket.setData(stSombreReply.toString().getBytes("UTF8"));
		                    // The length is the count of UTF-8 bytes, not characters, because a
		                    // character may encode to several bytes. The reply goes to the group
		                    // address, so every member hears it.
		                    m_outgoingPacket.setLength(stSombreReply.toString().getBytes("UTF8").length);
		                    // Send the reply to the multicast group
		                    m_MulticastSocket.send(m_outgoingPacket);

					}
             	}
			} catch (IOException ex) {
				// Any IOException ends the loop for good. There is no retry, and the finally block
				// tears the socket down.
				if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
					 TQDebug.TQLogger.severe("Unexpected IOException on Multicast listen - " +  ex.getMessage() );

					 TQDebug.TQLogger.severe( "TQServer leaving multicast group " +
					    		          	  m_MultcastGroup.getHostAddress() + ":" +
						                      m_nMulticastPortNumber
					 	         );
				}
			 } finally {

		     // An error while leaving is ignored so that close() below still runs.
		     try { m_MulticastSocket.leaveGroup(m_MultcastGroup);} catch (IOException e) {}

		     m_MulticastSocket.close();
		     m_MulticastSocket = null;
			 // After this, run() will do nothing until multicastInit() succeeds again.
			 m_bInitialised = false;

			 }
	    } // if initialised
	}
}
