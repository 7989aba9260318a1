package tq.TQServer.Extensions;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tq.TQServer.HttpClassProcessor;
import tq.TQServer.HttpException;
import tq.TQServer.HttpInputStream;
import tq.TQServer.HttpOutputStream;
import tq.TQServer.Services.JDCConnectionManager.JDCConnection;
import tq.utils.TQDebug;

/**
 * TQServer extension class to provide ability to execute 1 or more SQL statements
 * from within a client in a single transaction.
 *
 * Extension Class Arguments
 * -------------------------
 * 1 or more arguments of the form name=SQL statement.
 *
 */
public class MultiSQLStatement implements HttpClassProcessor
{

    public void initRequest(Document fp_DOC, HttpInputStream fp_In) throws HttpException  
    {
	if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.FINE))
	    TQDebug.TQLogger.fine ("!!!!!!!!!!!!!!!!!!!!! MultiSQLStatement !!!!!!!!!!!!!!!!!!!!");

	// Extract arguments from the request and store in a list
	ArrayList arguments = Utils.getArguments (fp_In);
	if (false == arguments.isEmpty ())
	{
	    String     stCommand;
	    String     stArgument;
	    JDCConnection fp_Conn        = null;
	    boolean    bIsCommitted      = false; 

	    // Create the Root Node for MultiSQLQuery
	    Element fp_Node = fp_DOC.createElement ("MultiSQLQuery");
	    fp_DOC.appendChild (fp_Node);

	    try 
	    {
		fp_Conn = JDCConnection.getConnection ();
		// Auto-commit is turned off so every statement below runs in one transaction and either
		// all are committed or none.
		fp_Conn.setAutoCommit(false);		

		// Execute each SQL statement within the same transaction
		for (int i=0; i<arguments.size(); i++)
		{
		    stArgument = (String) arguments.get(i);
		    int nQueryIdx = stArgument.indexOf('=');
		    if (nQueryIdx == -1)
		    {
			// A malformed argument aborts the request, and the finally block rolls back any
			// statements already run.
			throw new HttpException (4008,
			    "Invalid argument to MultiSQLStatement extension class: "+stArgument);
		    }
		    // Only the text after the first '=' is executed, so an '=' inside the SQL is kept; the
		    // name before it is ignored.
		    stCommand = stArgument.substring (nQueryIdx+1);

		    if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.FINE))
			TQDebug.TQLogger.fine ("MultiSQLStatement - "+stCommand);

		    Utils.ExecuteSQL (fp_Conn, fp_DOC, fp_Node, stCommand, new StringBuffer(), new StringBuffer());
		}

		fp_Conn.commit ();
		// This is set only after commit succeeds, so any exception before this point makes the
		// finally block roll back.
		bIsCommitted = true;

	    } // try
	    catch (SQLException sqle)
	    {
		throw new HttpException (4002, "SQLException: "+sqle.getMessage());
	    }
	    finally 
	    {
		if (fp_Conn != null) 
		{
		    try
		    {
			if (false == bIsCommitted) 
			{
			    fp_Conn.rollback ();
			}
		    }
		    catch (SQLException e) {}

		    // Rollback and close failures are swallowed so they do not replace the exception
		    // already being thrown.
		    try { fp_Conn.close (); } catch (SQLException e) {}
		    fp_Conn = null;
		}
	    }

	} // if
	else
	{
	    throw new HttpException (4008,
		                     "MultiSQLStatement extension class requires one or more SQL command strings");
	}

    } // initRequest (Document, HttpInputStream)


    public void processRequest(Document fp_DOC, HttpOutputStream fp_HttpOut) throws IOException  
    {
    }


    public void processRequest (HttpOutputStream fp_HttpOut) throws IOException  
    {
    }

}
