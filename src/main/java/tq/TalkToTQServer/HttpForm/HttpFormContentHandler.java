/*
 * Parses the response stream of an HttpForm into a DOM Document. Parser setup and SAX failures are
 * rethrown as IOException, keeping only their message.
 */
package tq.TalkToTQServer.HttpForm;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Turns a text/xml response body into a DOM Document.
 */
public class HttpFormContentHandler
{
	public Object getContent(HttpForm fp_HttpForm) throws IOException
	{
		try
		{
			// A new factory and builder are made on every call, so no parser is shared between
			// calls.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fp_HttpForm.getInputStream());
		}
		catch (ParserConfigurationException e)
		{
			throw new IOException(e.getMessage());
		}
		catch (SAXException e)
		{
			throw new IOException(e.getMessage());
		}
	}
}
