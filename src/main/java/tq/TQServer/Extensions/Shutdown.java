/*
 * Handles a request to stop the server. If shutdown has not begun yet, it marks the request with a
 * "shutdown" header, sets the shared Httpd.sm_bShutdownStarted flag, and appends a ShutdownStarted
 * element to the document. A request that arrives after the flag is set gets a ShutdownFailed
 * element instead. The processRequest methods do nothing.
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
import tq.utils.TQDebug;

/******************************************************************************
/*  Shutdown
/*****************************************************************************/
public class Shutdown implements HttpClassProcessor
{
	public void  initRequest(Document document, HttpInputStream httpIn) throws HttpException
	{
		if (TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.FINE))
			TQDebug.TQLogger.fine("!!!!!!!!!!!!!!!!!!!!! Shutdown !!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		Element elem = null;
		if (shutdown(httpIn))
		{
			// The flag is set only after shutdown has seen it false. ConnectionReaper reads the
			// same flag and stops its loop once it is true.
			Httpd.sm_bShutdownStarted = Boolean.TRUE;
			elem = document.createElement("ShutdownStarted");
		}
		else
			elem = document.createElement("ShutdownFailed");
		document.appendChild(elem);
	}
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
	/**************************************************************************
	/*	Shutdown
	/**************************************************************************/
	private boolean shutdown(HttpInputStream httpIn)
	{
		boolean bOK = false;
		if (TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.SEVERE))
			TQDebug.TQLogger.severe("user requests TQServer shutdown");
		// Only a request that finds the flag still false records the header on httpIn and reports
		// success.
		if (false == Httpd.sm_bShutdownStarted.booleanValue())
		{
			httpIn.setHeader("shutdown", String.valueOf(true));
			bOK = true;
		}
		return bOK;
	}
}
