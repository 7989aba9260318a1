/*
 * An IOException that can also answer the client itself: the constructor keeps an HTTP error code
 * and detail text, and processRequest builds a small HTML error page as a DOM, sets the status and
 * exception headers, then serializes the page into a memory buffer so its length is known before
 * the headers are sent. The body is written only when sendHeaders returns true.
 */
package tq.TQServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import tq.TQServer.Extensions.Utils;
import tq.TQServer.Services.DocumentBuilderServer.TreeToXML;
import tq.utils.TQDebug;

public class HttpException extends IOException
		implements HttpProcessor 
{
/**
 * The HTTP error code associated with the exception
 */
protected int code;
/**
 * Null until processRequest runs; each call replaces it with a freshly built page.
 */
private Document m_DOC = null;		// DOM of the error page that is returned to the client

/**
 *  Constructs an exception with the specified HTTP error code and
 *  extended detail message.
 */
public HttpException(int code, String detail)
{
    super(detail);
    this.code = code;
}
	/** Process a request and write out the response. */
	public void processRequest(HttpOutputStream fp_HttpOut) throws IOException {
		m_DOC = Utils.getDocumentBuilder().newDocument(); 
	  Element root = m_DOC.createElement("HTML");
	  m_DOC.appendChild(root);
	  Element head = m_DOC.createElement("HEAD");
	  root.appendChild(head);
	  Element title = m_DOC.createElement("TITLE");
	  head.appendChild(title);
	  Text titleText = m_DOC.createTextNode("HttpException: "+this.code+" "+HTTP.getCodeMessage(this.code));
	  title.appendChild(titleText);
	  Element body = m_DOC.createElement("BODY");
	  root.appendChild(body);
	  Element h1 = m_DOC.createElement("H1");
	  body.appendChild(h1);
	  Text h1Text = m_DOC.createTextNode(HTTP.getCodeMessage(this.code));
	  h1.appendChild(h1Text);
		// The paragraph stays empty, so the detail text reaches the client only through the
		// exception-message header.
		Element p = m_DOC.createElement("P");
		body.appendChild(p);
		fp_HttpOut.setCode(this.code);
		fp_HttpOut.setHeader("exception-message", this.getMessage());
		fp_HttpOut.setHeader("exception-code", String.valueOf(this.code));
		TreeToXML ttxml = new TreeToXML(m_DOC, 1.0f, true);
	  ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
	  ttxml.write(os);
	  fp_HttpOut.setHeader("content-type", "text/html");
	  fp_HttpOut.setHeader("content-length", String.valueOf(os.size()));
	  if (fp_HttpOut.sendHeaders()) {
	    try {
	        os.writeTo(fp_HttpOut);
	        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST)){
	          // Bodies of 15360 bytes or more are not logged in full; only a marker line is
	          // written instead.
	          if (os.size()<15360)
	            TQDebug.TQLogger.finest(os.toString());
	          else
	            TQDebug.TQLogger.finest("<<<OVERSIZE BODY TRUNCATED>>>");
	        }
	    } catch ( UnsupportedEncodingException e ) {
	        // An encoding failure while writing the body is rethrown as a new HttpException with
	        // code 4003, so callers see the same exception type.
	        throw new HttpException(4003, e.getMessage());
	    }
	  }
  }

}
