package tq.TQServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

import tq.TQServer.Services.DocumentBuilderServer.DocumentBuilderServer;
import tq.TQServer.Services.DocumentBuilderServer.TreeToXML;
import tq.utils.TQDebug;

/**
 *  HttpClass
 *  <p>
 *  The HttpClass class will load and run a Java class.
 *	URLs that are mapped to class-bin directory will invoke a Java class by that name which is 
 * 	expected to implement HttpClassProcessor.
 *  <p>
 *  The class name is the path following the /class-bin/ prefix.
 *  An initRequest(Document, HttpInputStream) is called to pass the request header information 
 *  and any associated form data to the Java class, before processRequest(Document, HttpOutputStream) is called.
 *	<p>
 *	All output from the Java class will be converted to XML and be passed back to client.
 *
 */

public class HttpClass implements HttpProcessor {
 /**
  * 	The HttpClassProcessor Java class that will be initiated
  */
  protected HttpClassProcessor processor;
  private Document m_DOC = null;		// This is for use in initiating the HttpClassProcessor class - request headers and form data will be stored in this DOM
  /**
   *  Constructor HttpClass(HttpInputStream).
   */
  public HttpClass(HttpInputStream in)
	  throws InstantiationException, IllegalAccessException, IOException
  {
//	  Obtain the class name that will be loaded and call initRequest on it  
    String classPath = in.getPath().substring("/class-bin/".length());
    // Only the first path segment names the class: "/class-bin/a.B/x" loads "a.B".
    int idx = classPath.indexOf('/');

    String className = idx<0 ? classPath : classPath.substring(0,idx);
		try {
  	  // initialize is false so static initializers are not run by the lookup itself; the type is
  	  // checked before any instance exists, so a class that does not implement HttpClassProcessor
  	  // is never constructed.
  	  Class theClass = Class.forName(className, false, HttpClass.class.getClassLoader());
  	  if (!HttpClassProcessor.class.isAssignableFrom(theClass)) {
  	    throw new HttpException(4006, "Java extension class "+
  	    		className+" does not implement HttpClassProcessor.");
  	  }
  		// Needs an accessible no-argument constructor; InstantiationException and
  		// IllegalAccessException propagate to the caller unchanged. Static initializers run here,
  		// which is where ExceptionInInitializerError arises.
  		processor = (HttpClassProcessor) theClass.newInstance();
  	} catch (ExceptionInInitializerError ex) {
  		// ExceptionInInitializerError is a subclass of LinkageError, so this handler must precede
  		// the LinkageError one to keep its own code 4007.
  		throw new HttpException(4007, "ExceptionInInitializerError: Java extension class "+
  				className+" - an unexpected exception has occurred in a static initializer for the class.");
  	} catch (ClassNotFoundException ex) {
  	  throw new HttpException(4006, "ClassNotFoundException: Java extension class "+
  	  		className+" not found.");
  	} catch (LinkageError ex) {
  	  throw new HttpException(4005, "LinkageError: Java extension class "+
  	  		className+" has some dependency on another class that has " +
  	  				"incompatibly changed since re-compilation of this class.<P> NB. The name of the Java extension class is case sensitive.</P>");
  	} 
//  Create a DOM for the client to populate with the output that will be returned.  Call initRequest
  	try {
  		// A fresh document per request; initRequest and processRequest share it through m_DOC.
  		m_DOC = DocumentBuilderServer.getDocumentBuilder(false).newDocument();
  	} catch (ParserConfigurationException e) {
  		throw new HttpException(4001, "ParserConfigurationException: "+e.getMessage());
  	}
   	// Called from the constructor, so whatever initRequest stores in the document is present
   	// before processRequest runs.
   	processor.initRequest(m_DOC, in);
  }

  /** Process a request and write out the response. */
  public void processRequest(HttpOutputStream fp_HttpOut) 
      throws IOException {
//  	Class specific initialisation posted fields/request headers etc
 		processor.processRequest(m_DOC, fp_HttpOut);
// The following code block will take the DOM provided and convert to XML/display it
//		Convert the DOM back to XML and write it to the client.  Determine length of data to include in header
		TreeToXML ttxml = new TreeToXML(m_DOC, 1.0f, true);
    // The whole body is buffered first because content-length must be known before the headers are
    // sent; 4096 is only the initial capacity.
    ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
    ttxml.write(os);
    fp_HttpOut.setHeader("content-type", "text/xml");
    fp_HttpOut.setHeader("content-length", String.valueOf(os.size()));
    if (fp_HttpOut.sendHeaders()) {
      try {
//      	It checks that return code is an OK code and if so appends data to fp_HttpOut.  It may be that there is data in the
//      	fp_HttpOut structure from loading a file for example
          os.writeTo(fp_HttpOut);
          if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST)){
            // 15360 is 15 x 1024 bytes; larger bodies are not logged, only the placeholder.
            if (os.size()<15360)
              TQDebug.TQLogger.finest(os.toString());
            else
              TQDebug.TQLogger.finest("<<<OVERSIZE BODY TRUNCATED>>>");
          }
      } catch ( UnsupportedEncodingException e ) {
          throw new HttpException(4003, e.getMessage());
      }
    }
  }
}
