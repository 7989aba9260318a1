/*
 * Rebuilds the licensed products through Startup.BuildLicencedProducts and appends a
 * SystemRefreshSucceeded or SystemRefreshFailed element to the document. The returned count
 * decides the outcome. Zero logs that only demo mode is available, and a positive count passes
 * silently. A negative count is an error whose text, filled into a buffer, is logged and thrown
 * with code 500. Whenever systemRefresh returns, it returns true, so a failure reaches the caller
 * as an HttpException.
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
import tq.TQServer.Services.Startup.Startup;
import tq.utils.TQDebug;

/******************************************************************************
/*  SystemRefresh implements the SystemRefresh Extension
/*****************************************************************************/
public class SystemRefresh implements HttpClassProcessor
{
	/**
	 * Holds the outcome of this instance's latest refresh, and each initRequest call overwrites
	 * it.
	 */
	boolean m_bSystemRefreshed = true;

	
	public void initRequest(Document doc, HttpInputStream httpIn) throws HttpException
	{
		if (TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.FINE))
			TQDebug.TQLogger.fine("!!!!!!!!!!!!!!!!!!!!! SystemRefresh !!!!!!!!!!!!!!!!!!!!!!!!");
		m_bSystemRefreshed = systemRefresh();
		Element elem = null;
		if (true == m_bSystemRefreshed)
			elem = doc.createElement("SystemRefreshSucceeded");
		else
			elem = doc.createElement("SystemRefreshFailed");
		doc.appendChild(elem);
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
	/* Execute the System Refresh
	/**************************************************************************/
	private boolean systemRefresh() throws HttpException
	{
		boolean bOK = true;
		int nNumberOfLicencedProducts;
		StringBuffer stErrorString = new StringBuffer();
		// The result is read as a count, and its sign picks the branch below. When it is negative,
		// stErrorString carries the message.
		nNumberOfLicencedProducts = Startup.BuildLicencedProducts(stErrorString);
		// An empty licence table is not an error, so the refresh still reports success.
		if (nNumberOfLicencedProducts == 0)
		{
			if (TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.INFO))
				TQDebug.TQLogger.info("Licence table empty - Demo mode only for all users");
		}
		else if (nNumberOfLicencedProducts < 0)
		{
			if (TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.SEVERE))
			{
				TQDebug.TQLogger.severe(stErrorString.toString());
					TQDebug.TQLogger.severe("TQServer Shutting down");
			}
			// This throw happens whether or not logging is on, and it carries the same text the
			// log would show.
			throw new HttpException(500, stErrorString.toString());
		}
		return bOK;
	}
}
