package tq.TQServer;

import java.io.IOException;

import org.w3c.dom.Document;

/**
 *  HttpClassProcessor.
 *	<P>
 *	This is the interface that must be supported by a Java class that is loaded from the class-bin
 *	directory by the Httpd.  The initRequest method can be used to inspect the request headers and
 *	form data and the processRequest can be used to do the processing and write the output.
 */

public interface HttpClassProcessor extends HttpProcessor {
 /**
  * Initializes a HttpClass with HTTP request data and the representation of output that will be 
  * sent to the client.
  */
	public void initRequest(Document fp_DOC, HttpInputStream fp_Request) throws IOException;
 /**
  * Processes a request by examining fields in the DOM and adding elements to the DOM.  The HTML
  * output can be viewed within a web client.
  */
	public void processRequest(Document fp_DOC, HttpOutputStream resp) throws IOException;

}
