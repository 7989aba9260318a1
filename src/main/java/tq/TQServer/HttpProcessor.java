package tq.TQServer;

import java.io.IOException;

/**
 * Implementations write the whole response, headers included, through out.
 */
public interface HttpProcessor {
	
	/**
	 * Performs the processing of an HTTP request
	 * Writes the response to the supplied HttpOutputStream
	 * @param out An HttpOutputStream attached to the socket client
	 */
	public void processRequest(HttpOutputStream out) throws IOException;
	
}
