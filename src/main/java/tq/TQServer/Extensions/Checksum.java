package tq.TQServer.Extensions;

import java.io.IOException;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tq.TQServer.HttpClassProcessor;
import tq.TQServer.HttpException;
import tq.TQServer.HttpInputStream;
import tq.TQServer.HttpOutputStream;
import tq.utils.TQDebug;

/**
 * Used to compare the checksum in the server with the stored one.
 *
 */
public class Checksum implements HttpClassProcessor
{

    /**
     * Holds the result of the last check, and starts true.
     */
    boolean m_bCheckSumsMatch;

    public Checksum()
    {
        m_bCheckSumsMatch = true;
    }
    /**
     * The main function that runs on this class. Note that it only performs its
     * function on users that are logged on.
     *
     * @param fp_DOC The document that receives the result element.
     * @param fp_In The input stream coming from the client.
     * @throws tq.TQServer.HttpException Thrown if the user is not logged on or by utility functions.
     */
    public void initRequest(Document fp_DOC, HttpInputStream fp_In) throws HttpException
    {
        // Answers with CheckSumsMatch or CheckSumsDiffer for a logged-on connection.
        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
        {
            TQDebug.TQLogger.fine("!!!!!!!!!!!!!!!!!!!!! CheckSum !!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }

        // Any header value other than a case-insensitive "true", including a missing header,
        // counts as not logged on.
        boolean bLoggedON = Boolean.valueOf(fp_In.getHeader("logged-on")).booleanValue();

        if (true == bLoggedON)
        {
            m_bCheckSumsMatch = checkSum();

            Element root = null;
            if (true == m_bCheckSumsMatch)
            {
                root = fp_DOC.createElement("CheckSumsMatch");
            }
            else
            {
                root = fp_DOC.createElement("CheckSumsDiffer");
            }
            fp_DOC.appendChild(root);
        } // End if bloggedon true
        else
        {
            // throw a bad usage error.
            throw new HttpException(4008, "Not Logged on");
        }

    }

    public void processRequest(Document fp_DOC, HttpOutputStream fp_HttpOut) throws IOException
    {
// Empty
    }

    public void processRequest(HttpOutputStream fp_HttpOut) throws IOException
    {

// Empty
    }

    /**
     * Calculates the server checksum now and compares it with the stored one.
     */
    private boolean checkSum() throws HttpException
    {
// Work out the checksum of the server and compare it with the stored checksum
        return (Utils.CheckChecksum(Utils.GetTableProperty("TQServerProperties", "Checksum")));

    }
}
