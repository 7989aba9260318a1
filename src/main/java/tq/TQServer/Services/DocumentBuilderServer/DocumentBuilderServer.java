package tq.TQServer.Services.DocumentBuilderServer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/***************************************************************************
/*  DocumentBuilderServer - instantiates a DocumentBuilder and
/* configures it.
/**************************************************************************/
public class DocumentBuilderServer {

	/**
	 * One factory is shared by all callers. Its settings change on each call, so it is only
	 * configured under the lock in getDocumentBuilder.
	 */
	private static DocumentBuilderFactory m_DocBuildFactory = DocumentBuilderFactory.newInstance();
	
	public static DocumentBuilderFactory getDocumentBuilderFactory()
	{
		return m_DocBuildFactory;	
	}
/***************************************************************************
/* getDocumentBuilder
/***************************************************************************/
	public static DocumentBuilder getDocumentBuilder(boolean validating) throws ParserConfigurationException
	{
		DocumentBuilder docBuilder = null;
		
		// need to make this thread safe by synchronising on the document factory
		synchronized (m_DocBuildFactory)
		{
			// Settings are applied on every call because callers pass different values for
			// validating. Doing the set and newDocumentBuilder under one lock stops another thread
			// from changing the setting in between.
			m_DocBuildFactory.setValidating(validating);
			// make document factory namespace aware
			m_DocBuildFactory.setNamespaceAware(true);
			// Under JAXP this has effect only when the parser is validating.
			m_DocBuildFactory.setIgnoringElementContentWhitespace(true);
			// do not resolve external entities
			m_DocBuildFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			m_DocBuildFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
		// Step 2: get a DocumentBuilder from the  DocumentBuilderFactory
			docBuilder = m_DocBuildFactory.newDocumentBuilder();
		}
	 
		// Step 4: assign own error handler
		// this object does not need a mutex
		// a new one is created for each DocumentBuilder.
		docBuilder.setErrorHandler(new DOMErrorHandler());

		return docBuilder;
	}
}
