/*
 * Reports whether the server's copy protection holds, for a client that is already logged on.
 * initRequest reads the logged-on header, runs checkCopyProtection, and appends one root element
 * naming the outcome to fp_DOC. Both processRequest overloads are empty, so that element is all
 * this extension produces.
 */
package tq.TQServer.Extensions;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tq.TQServer.HttpClassProcessor;
import tq.TQServer.HttpException;
import tq.TQServer.HttpInputStream;
import tq.TQServer.HttpOutputStream;
import tq.utils.TQDebug;

public class CopyProtection implements HttpClassProcessor
{
    /**
     * Overwritten on each logged-on request; its initial true is never read before
     * checkCopyProtection sets it.
     */
    boolean m_bCopyProtectionSecure = true;

    @Override
    public void initRequest(Document fp_DOC, HttpInputStream fp_In) throws HttpException
    {
       TQDebug.TQLogger.info("!!!!!!!!!!!!!!!!!!!!! CopyProtection !!!!!!!!!!!!!!!!!!!!!!!");
       // Boolean.valueOf yields true only for the text "true" in any letter case, so a missing
       // header (null) or any other value takes the 4008 branch.
       Boolean bLoggedOn = Boolean.valueOf(fp_In.getHeader("logged-on"));
       if (true == bLoggedOn)
       {
           //
           // Check the copyprotection
           //
           m_bCopyProtectionSecure = checkCopyProtection();

           Element    root        = null;

           if (true == m_bCopyProtectionSecure)
           {        
               root = fp_DOC.createElement("CopyProtectionSecure");
           }
           else
           {
               root = fp_DOC.createElement("CopyProtectionViolated");
           }
           // fp_DOC must have no root element yet, since a DOM Document accepts only one.
           fp_DOC.appendChild(root);
       }
       else
       {
           throw new HttpException(4008,"Not Logged on");
       }
    }
    @Override    
    public void processRequest(Document fp_DOC, HttpOutputStream fp_HttpOut) throws IOException
    {
    }
    @Override    
    public void processRequest(HttpOutputStream fp_HttpOut) throws IOException
    {
    }
    private boolean checkCopyProtection() throws HttpException
    {
        // The outcome depends only on the Signature row of TQServerProperties as judged by
        // Utils.CheckSignature; an HttpException from either call leaves initRequest before any
        // element is appended.
        return Utils.CheckSignature(Utils.GetTableProperty("TQServerProperties", "Signature"));
    }
}
