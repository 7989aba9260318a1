/*
 * Runs one SQL command that arrives as a request argument, and Utils.ExecuteSQL writes its outcome
 * into the response document. All of the work happens in initRequest. It reads the arguments,
 * takes the text after the first '=' of the single argument as the command, and runs it on a
 * connection from JDCConnection.getConnection. It then closes that connection. Both processRequest
 * methods do nothing.
 */
package tq.TQServer.Extensions;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;

import org.w3c.dom.Document;

import tq.TQServer.HttpClassProcessor;
import tq.TQServer.HttpException;
import tq.TQServer.HttpInputStream;
import tq.TQServer.HttpOutputStream;
import tq.TQServer.Services.JDCConnectionManager.JDCConnection;
import tq.utils.TQDebug;

/******************************************************************************
/*  SQL Statement Extension
/*****************************************************************************/
public class SQLStatement implements HttpClassProcessor
{
	public void  initRequest(Document document, HttpInputStream httpIn) 
		throws HttpException
	{
		if (TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.FINE))
			TQDebug.TQLogger.fine("!!!!!!!!!!!!!!!!!!!!! SQLStatement !!!!!!!!!!!!!!!!!!!!!!!!!");
		JDCConnection connection = null;	
		ArrayList arguments = Utils.getArguments(httpIn);
		// Zero arguments and several arguments are both rejected with code 4008, so the cast below
		// always reads index 0.
		if (1 != arguments.size())
			throw new HttpException(4008, "SQLStatement extension class requires a single SQL command string");
		String stEntry = (String)arguments.get(0);
		String stCommand = null;
		int nQueryIdx = stEntry.indexOf('=');
		if (nQueryIdx == -1)
			throw new HttpException(4008, "Invalid argument to SQLStatement extension class: " + stEntry);
		// Only the first '=' splits the entry, so "q=a=b" gives the command "a=b", and "q=" gives
		// an empty command.
		stCommand = stEntry.substring(nQueryIdx+1);
		if (TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.FINE))
			TQDebug.TQLogger.fine("SQLStatement - "+stCommand);
		try 
		{
			connection = JDCConnection.getConnection();
			// Nothing here commits afterwards, so auto-commit is what makes the statement's
			// changes take effect.
			connection.setAutoCommit(true);
			Utils.ExecuteSQL(connection, document, null, stCommand, new StringBuffer(), new StringBuffer());
		} 
		catch (SQLException sqle) 
		{
			// An SQL failure becomes code 4002 with the driver's message, and the finally block
			// still runs.
			throw new HttpException(4002, "SQLException: " + sqle.getMessage());
		}
		finally 
		{
			try 
			{
					// The null check covers getConnection failing before assignment. A failure
					// while closing is swallowed, so it cannot replace an exception thrown from
					// the try block.
					if (null != connection)
					{
						connection.close();
						connection = null;
					}
			} catch (SQLException sqle) {}
		} 
	}
	/**************************************************************************
	/* (non-Javadoc)
	/* @see tq.TQServer.HttpClassProcessor#processRequest(org.w3c.dom.Document, tq.TQServer.HttpOutputStream)
	/*************************************************************************/
	public void processRequest(Document doc, HttpOutputStream out)
		throws IOException
	{
	}

	/**************************************************************************
	/* (non-Javadoc)
	/* @see tq.TQServer.HttpClassProcessor#processRequest(tq.TQServer.HttpOutputStream)
	/*************************************************************************/
	public void processRequest(HttpOutputStream out) throws IOException
	{
	}
}
