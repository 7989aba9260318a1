/*
 * Logs every SAX parse problem at INFO with its kind, message, line, column and system id, then
 * rethrows it. Because of the rethrow, a warning stops parsing just as an error or fatal error
 * does.
 */
package tq.TQServer.Services.DocumentBuilderServer;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import tq.utils.TQDebug;

/****************************************************************************
/* DOMErrorHandler
/***************************************************************************/
public class DOMErrorHandler implements ErrorHandler
{
	public void warning(SAXParseException exception) throws SAXException
	{
		show("Warning", exception);
		throw exception;
	}
	
	public void error(SAXParseException exception) throws SAXException
	{
		show("Error", exception);
		throw exception;
	}
	
	public void fatalError(SAXParseException exception) throws SAXException
	{
		show("Fatal Error", exception);
		throw exception;
	}
	
	private void show(String type, SAXParseException exception) 
	{
		TQDebug.TQLogger.info(type +": "+ exception.getMessage());
		// The line and column are -1 when the parser has no position for the problem.
		TQDebug.TQLogger.info("Line " + exception.getLineNumber() + " Column " + exception.getColumnNumber());
		TQDebug.TQLogger.info("System ID: " + exception.getSystemId());
	}
}
