/*
 * Looks up TQServerProperties rows whose PropertyName matches any of the patterns given as request
 * arguments. initRequest takes the value after the first '=' of each argument and rejects any
 * argument without one. getTQServerProperties then builds a query with one bound LIKE condition
 * per pattern and hands it, together with fp_DOC, to Utils.ExecutePreparedQuery.
 */
package tq.TQServer.Extensions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import org.w3c.dom.Document;

import tq.TQServer.HttpClassProcessor;
import tq.TQServer.HttpException;
import tq.TQServer.HttpInputStream;
import tq.TQServer.HttpOutputStream;
import tq.utils.TQDebug;

//
// class to extract data from the TQServerProperties table
//
public class GetTQServerProperties implements HttpClassProcessor
{
    @Override
    public void initRequest(Document fp_DOC, HttpInputStream fp_In) throws HttpException
    {
       if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
       {
           TQDebug.TQLogger.fine("!!!!!!!!!!!!!!!!!!!!! GetTQServerProperties !!!!!!!!!!!!!!!!");
       }
       final ArrayList arguments = Utils.getArguments(fp_In);
       // At least one argument is needed; with none the request fails with 4008 before any query
       // runs.
       if (false == arguments.isEmpty())
       {
           int      i;
           int      nQueryIdx;
           //
           // One or more propertyname patterns
           //
           final ArrayList PropertyNamePatterns = new ArrayList(arguments.size());
           for (i=0;i<arguments.size();i++)
           {
               String stArgument = (String)arguments.get(i);

               String   stPropertyNamePattern   = null;
               //
               // The format is...every extension argument on its own send as:
               //
               // &argnr=property
               //
               nQueryIdx = stArgument.indexOf('=');
               // One argument without '=' fails the whole request even if earlier ones were valid;
               // nothing has been queried at that point.
               if (nQueryIdx != -1)
               {
                   //
                   // Extract the value component of the argument
                   //
                   stPropertyNamePattern = stArgument.substring(nQueryIdx + 1);
                   // Patterns keep argument order, which is also the order they are bound to the
                   // placeholders.
                   PropertyNamePatterns.add(stPropertyNamePattern);
                   
                   if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
                   {
                      TQDebug.TQLogger.fine("GetTQServerProperties - "+stPropertyNamePattern);
                   }
               }
               else
               {
                   throw new HttpException(4008, "Invalid argument to MultiSQLStatement extension class: " + stArgument);
               }
           }
           getTQServerProperties(fp_DOC, fp_In, PropertyNamePatterns);
       }
       else
       {
           throw new HttpException(4008, "GetTQServerProperties extension class requires one or more 'PropertyName' patterns");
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
    //
    // Do the work
    //
    private Document getTQServerProperties(Document fp_DOC, HttpInputStream fp_In, ArrayList fp_PropertyNamePatterns) throws HttpException
    {
        String stSQLQuery = "SELECT PropertyName, PropertyValue FROM TQServerProperties WHERE ";
        // One placeholder per pattern joined by OR, e.g. two patterns give "... WHERE PropertyName
        // LIKE ? OR PropertyName LIKE ?"; the ternary leaves out the OR after the last one.
        // Because LIKE is used, % and _ inside a pattern act as SQL wildcards.
        for(int i=0;i<fp_PropertyNamePatterns.size();i++)
        {
            stSQLQuery += "PropertyName LIKE ?" + ((i<fp_PropertyNamePatterns.size()-1)?" OR ":"");
        }
        // fp_DOC is handed to this overload and nothing else here writes to it, so the reply's
        // content comes from inside Utils.ExecutePreparedQuery.
        Utils.ExecutePreparedQuery(fp_DOC, null, stSQLQuery, fp_PropertyNamePatterns.toArray());
        return fp_DOC;
    }
}
