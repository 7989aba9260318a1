/*
 * Answers a keep-alive request. It finds the server's record for the requesting socket, makes sure
 * that record's heartbeat count is positive, and appends one root element telling whether
 * Httpd.sm_bTQServerIsReady was set. No login is checked, and both processRequest overloads are
 * empty, so the element is the whole reply.
 */
package tq.TQServer.Extensions;

import java.io.IOException;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tq.TQServer.HttpClassProcessor;
import tq.TQServer.HttpException;
import tq.TQServer.HttpInputStream;
import tq.TQServer.HttpOutputStream;
import tq.TQServer.Httpd;
import tq.TQServer.Services.Connections.Connections;
import tq.utils.TQDebug;

public class Echo implements HttpClassProcessor
{
    /**
     * A snapshot of Httpd.sm_bTQServerIsReady taken once per request, so the test and the element
     * chosen below come from the same read.
     */
    private boolean m_bTQServerReady = false;
    @Override        
    public void initRequest(Document fp_DOC, HttpInputStream fp_In) throws HttpException    
    {
        if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
        {
            TQDebug.TQLogger.fine("!!!!!!!!!!!!!!!!!!!!! Echo/KeepAlive !!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
        Connections.Connection thisTCPConnection = null;        
        // Only the lookup runs while holding the sm_Connections monitor; the heartbeat update
        // below happens after the lock is released.
        synchronized(Httpd.sm_Connections)
        {    
            //
            // Get the corresponding internal connection object
            //
            thisTCPConnection = Httpd.sm_Connections.getConnection(fp_In.getSocket());
        }
         //
         // and increase the number of heartbeats
         //
        while(thisTCPConnection.getIsAlive() <= 0)
        {
            thisTCPConnection.incIsAlive();
        }        
        m_bTQServerReady = Httpd.sm_bTQServerIsReady;
        Element    root        = null;
        
        if (true == m_bTQServerReady)
        {        
            root = fp_DOC.createElement("TQServerReady");
        }
        else
        {
            root = fp_DOC.createElement("TQServerBusy");
        }
        
        // Only one root element may be appended, so fp_DOC must arrive empty.
        fp_DOC.appendChild(root);
    }        
    @Override    
    public void processRequest(Document fp_DOC, HttpOutputStream fp_HttpOut) throws IOException
    {
    }
    @Override    
    public void processRequest(HttpOutputStream fp_HttpOut) throws IOException
    {
    }
}
