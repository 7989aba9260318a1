/*
 * Drives one HTTP exchange with the server over a plain socket. It owns an HttpRequest that builds
 * and writes the request and an HttpResponse that reads the reply, and binds both to the same
 * socket. The constructor adopts a socket that is already open and builds m_URL from that socket's
 * remote address, its port and the given path. connect() opens a new socket from m_URL only when
 * m_bConnected is false. A caller fills in headers and arguments, calls send() and then receive(),
 * and then reads the code, message, headers or content of the response. disconnect() closes the
 * socket and resets the request, and the next send() reconnects by itself.
 */
package tq.TalkToTQServer.HttpForm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownServiceException;
import java.text.SimpleDateFormat;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;

import tq.utils.RES;
import tq.utils.TQDebug;

public class HttpForm
{
	/************************************************************************/
	/* Members																*/
	/************************************************************************/
	private HttpRequest  m_Request;
	private HttpResponse m_Response;
	
	/**
	 * Source of the host, port and path for clearForm() and connect(); a URL given without a port
	 * reports -1 here.
	 */
	private URL          m_URL;

	/**
	 * Socket shared by m_Request and m_Response; this class closes it in disconnect().
	 */
	private Socket       m_SocketConnection;
	
	/**
	 * Cached copies of the last values read by getResponseCode() and getResponseMessage();
	 * clearForm() and disconnect() reset them to 200 and "OK".
	 */
	private int          m_nResponseCode;
	private String       m_stResponseMessage;

	/**
	 * Both flags are checked by getInputStream() and getOutputStream(), and clearForm() turns both
	 * back on.
	 */
	private boolean      m_bDoInput;	// Allows to receive
	private boolean      m_bDoOutput;	// Allows to send
	/**
	 * True while a socket is bound to the request and response. While it is set, connect() does
	 * nothing and receive() reads; disconnect() clears it.
	 */
	private boolean      m_bConnected;

	private int          m_nSocketOpenTimeout;
	/**
	 * Handed to m_Response each time it is bound to a socket, both here and in connect().
	 */
	private int          m_nSocketReadTimeout;
	

				
	/************************************************************************/
	/* Constructor															*/
	/************************************************************************/
	public HttpForm(Socket   fp_Socket,
			        int      fp_nSocketReadTimeout,
			        String   fp_stPath)
	throws IOException, MalformedURLException
	{
		// Request and response must exist before clearForm() below, which clears both.
		m_Request          = new HttpRequest(this);
		m_Response         = new HttpResponse(16384);
		m_SocketConnection = null;
		
		m_nSocketReadTimeout = fp_nSocketReadTimeout;
		// m_URL must be set before clearForm(), which copies its host, port and path into the
		// request; the host is the socket's numeric remote address.
		m_URL                = new URL("http",
				               fp_Socket.getInetAddress().getHostAddress(),
				               fp_Socket.getPort(),
				               fp_stPath);
		
		if(false!=TQDebug.bLogging)
			TQDebug.TQLogger.info("TQServer CONNECTING to "+m_URL.getHost()+" on port "+m_URL.getPort());

		this.clearForm();
		
		// Adopting the open socket and setting m_bConnected below makes connect() skip opening a
		// new socket on the first send().
		m_SocketConnection = fp_Socket;
		
		m_Request.setHost(m_URL.getHost());
		m_Request.setPort(fp_Socket.getPort());
		m_Request.setPath(fp_stPath);
		m_Request.bind(m_SocketConnection);
		m_Response.bind(m_SocketConnection,m_nSocketReadTimeout);

		m_bConnected = true;

		return;
	}
	
	
	/**
	 * Returns the form to a fresh POST to m_URL: the cached code and message are reset, request
	 * headers, arguments and body are emptied, the response is cleared, and the target is copied
	 * from m_URL. The socket and m_bConnected are left as they are.
	 */
	public void clearForm()
	{
		m_nResponseCode     = 200;
		m_stResponseMessage = "OK";
		
		m_Request.clear();
		m_Response.clear();
		m_Request.setHost(m_URL.getHost());
		m_Request.setPort(m_URL.getPort());
		m_Request.setPath(m_URL.getPath());
		m_Request.setMethod("POST");
		
		m_bDoInput  = true;
		m_bDoOutput = true;
	}
	
	public void setURL(URL fp_URL)
	{
		// Only the form is reset; an open socket stays bound, so the new host and port are used
		// for a socket only after disconnect() and the next connect().
		m_URL = fp_URL;
		this.clearForm();
		return;
	}

	public boolean setPath(String fp_stPath)
	{
		boolean bOK = true;
		try
		{
			// Keeps the host and port and swaps only the path. On MalformedURLException, m_URL and
			// the form content stay unchanged and false is returned; on success, clearForm() also
			// wipes headers and arguments.
			m_URL = new URL("http",
					        m_URL.getHost(),
					        m_URL.getPort(),
					        fp_stPath);
			this.clearForm();
		}
		catch(MalformedURLException e) { bOK = false; };
		return bOK;
	}

	
	/**
	 * Empties the error buffer, connects if needed, then writes the request. Returns false, with
	 * text in fp_stErrorString, when connecting throws ("Not connected") or when
	 * HttpRequest.send() reports a write failure.
	 */
	public boolean send(StringBuffer fp_stErrorString)
	{
		boolean bOK = false;

		fp_stErrorString.setLength(0);
		try
		{
			this.connect();
			if(false!=TQDebug.bLogging)
				if(TQDebug.TQLogger.isLoggable(Level.FINE))
				{
					TQDebug.TQLogger.fine("TQServer SENDING");
				}
			bOK = m_Request.send(fp_stErrorString);
			if(false!=TQDebug.bLogging)
				if(TQDebug.TQLogger.isLoggable(Level.FINE))
				{
					TQDebug.TQLogger.fine("TQServer SEND FINISHED");
				}
		}
		catch(IOException e)
		{
			fp_stErrorString.append(RES.s("Not connected"));
			if(false!=TQDebug.bLogging)
				if(TQDebug.TQLogger.isLoggable(Level.WARNING))
				{
					TQDebug.TQLogger.warning("Not connected");
				}
		}
		
		return bOK;
	}
	
	/**
	 * Never connects by itself: without a bound socket it fails with "Not connected", so after
	 * disconnect() a send() must come first.
	 */
	public boolean receive(StringBuffer fp_stErrorString)
	{
		boolean bOK = false;
		
		// Receive
		fp_stErrorString.setLength(0);
		if(true==m_bConnected)
		{
			if(false!=TQDebug.bLogging)
				if(TQDebug.TQLogger.isLoggable(Level.FINE))
				{
					TQDebug.TQLogger.fine("TQServer RECEIVING");
				}
			bOK = m_Response.receive(fp_stErrorString);
			if(false!=TQDebug.bLogging)
				if(TQDebug.TQLogger.isLoggable(Level.FINE))
				{
					TQDebug.TQLogger.fine("TQServer RECEIVE FINISHED");
				}
		}
		else
		{
			fp_stErrorString.append(RES.s("Not connected"));
			if(false!=TQDebug.bLogging)
				if(TQDebug.TQLogger.isLoggable(Level.WARNING))
				{
					TQDebug.TQLogger.warning("Not connected");
				}
		}
		
		return bOK;
	}

	/**
	 * Opens a new socket from m_URL only when none is bound, then rebinds request and response to
	 * it. When already connected it does nothing, even if m_URL has changed.
	 */
	public void connect() throws IOException
	{
		if(false==m_bConnected)
		{
			int nPort    = m_URL.getPort();
			String stPath = m_URL.getPath();
			if(nPort<=0) nPort = 4774;
			if(stPath==null || "".equals(stPath)) stPath = "/";

			if(false!=TQDebug.bLogging)
				if(TQDebug.TQLogger.isLoggable(Level.INFO))
				{
					TQDebug.TQLogger.info("TQServer CONNECTING to "+m_URL.getHost()+" on port "+nPort);
				}
			m_SocketConnection = new Socket(m_URL.getHost(),nPort);

			m_Request.setHost(m_URL.getHost());
			m_Request.setPort(nPort);
			m_Request.setPath(stPath);
			m_Request.bind(m_SocketConnection);
			m_Response.bind(m_SocketConnection,m_nSocketReadTimeout);
			
			m_bConnected = true;
		}
		return;
	}

	/**
	 * Unbinds both sides, resets the request target to the defaults HttpRequest starts with, and
	 * closes the socket. m_URL, request headers and arguments are kept, so a later send()
	 * reconnects to the same URL and sends them again.
	 */
	public void disconnect()
	{
		if(true==m_bConnected)
		{
			if(false!=TQDebug.bLogging)
				TQDebug.TQLogger.info("TQServer DISCONNECTING");
			try
			{
				m_Request.unBind();
				m_Response.unBind();
			
				m_Request.setHost("127.0.0.1");
				m_Request.setPort(4774);
				m_Request.setPath("/");
				m_Request.setMethod("POST");
				
				m_nResponseCode     = 200;
				m_stResponseMessage = "OK";
				
				m_Response.clear();

				if(m_SocketConnection!=null)
				{
					m_SocketConnection.close();
					m_SocketConnection = null;
				}
			}
			catch(IOException e) { }
			finally
			{
				// Runs even when a call above threw, so the next connect() opens a new socket; any
				// reset steps after the failing call are then skipped.
				m_bConnected = false;
			}
		}
		return; 
	}
	
	/************************************************************************/
	/* Implementation - Request												*/
	/************************************************************************/
	public void setRequestMethod(String fp_stMethod) throws ProtocolException
	{
		// Only the exact names GET, POST and HEAD pass; any other name, lowercase "post" included,
		// throws ProtocolException and leaves the method unchanged.
		if(!(fp_stMethod.equals("GET") || fp_stMethod.equals("POST") || fp_stMethod.equals("HEAD")) )
		{
			throw new ProtocolException("Http form method not supported:"+fp_stMethod);
		}
		m_Request.setMethod(fp_stMethod);
	}
	
	/************************************************************************/
	/* Implementation - Response											*/
	/************************************************************************/
	public int getResponseContentLength()
	{
		// -1 when the header is missing or is not a plain integer.
		return getResponseHeaderInt("content-length",-1);
	}
	
	public String getResponseContentType()
	{
		// Looked up under the lowercase name; null when there is no such entry.
		return (String)(m_Response.getResponseHeaders().get("content-type".toLowerCase()));
	}

	public String getResponseContentEncoding()
	{
		return (String)(m_Response.getResponseHeaders().get("content-encoding".toLowerCase()));
	}

	public long getResponseExpiration()
	{
		// 0 when the header is missing or not in the HTTP date format.
		return getResponseHeaderDate("expires",0);
	}
	
	public long getResponseLastModified()
	{
		return getResponseHeaderDate("last-modified",0);
	}
	
	public long getResponseDate()
	{
		return getResponseHeaderDate("date",0);
	}


		
	public String getResponseMessage() throws IOException 
	{
		// Reads the response again on every call and refreshes the cached field.
		m_stResponseMessage = m_Response.getResponseMessage();
		return m_stResponseMessage;
	}

	public String getExceptionMessage() throws IOException 
	{
		String sResult = this.getResponseHeader("exception-message");
		// Trimmed header value, or null when the server sent none.
		return (sResult!=null ? sResult.trim() : null);
	}
	
	public int getExceptionCode() throws IOException 
	{
		int nResult = 0;
		String sResult = this.getResponseHeader("exception-code");
		// A missing header gives 0; a value that is not an integer after trimming throws
		// NumberFormatException to the caller.
		if(sResult!=null ) nResult = Integer.parseInt(sResult.trim());
		return nResult;
	}
	
	public int getResponseCode() throws IOException 
	{
		m_nResponseCode = m_Response.getResponseCode();
		return m_nResponseCode;
	}
	

	/**
	 * Throws when input is turned off by setDoInput(false); otherwise connects first, so with no
	 * socket bound a new one is opened before the stream is returned.
	 */
	public synchronized InputStream getInputStream() throws IOException
	{
		if(!m_bDoInput)
			throw new UnknownServiceException("This service does not support input");
		this.connect();
		return m_Response.getInputStream();
	}

	
	public synchronized OutputStream getOutputStream() throws IOException
	{
		if(!m_bDoOutput)
			throw new UnknownServiceException("This service does not support output");
		this.connect();
		// Returns the request's body buffer, not the socket stream. Bytes written here go out only
		// on send(), and only for a POST without arguments, since arguments replace the body with
		// XML.
		return m_Request.getOutputStream();
	}
	
	/**
	 * Gives the response stream only for a status outside 200–299 with a message present. A 2xx
	 * reply, no connection or any IOException gives null, and unlike getInputStream() it never
	 * connects.
	 */
	public InputStream getErrorStream()
	{
		InputStream is = null;
		if(m_bConnected)
		{
			try
			{
				int nResponseCode     = m_Response.getResponseCode();
				String stResponseMessage = m_Response.getResponseMessage();
				if( (nResponseCode<HttpURLConnection.HTTP_OK ||
					 nResponseCode>=HttpURLConnection.HTTP_MULT_CHOICE) &&
					stResponseMessage!=null)
					is = m_Response.getInputStream(); 
			}
			catch(IOException e) { }
		}
		return is;
	}
	
	/****************************************************************************************************/
	/* HTTP Request handling																			*/
	/****************************************************************************************************/
	public void ClearRequest()
	{
		m_Request.clear();
		return;
	}

	public Map getRequestHeaders()
	{
		// Returns a copy, so edits to the returned map do not reach the request.
		return new Hashtable<String,String>(m_Request.getRequestHeaders());
	}

	public void ClearRequestHeaders()
	{
		m_Request.clearRequestHeaders();
		return;
	}

	public String getRequestHeader(String fp_stKey)
	{
		return m_Request.getRequestHeader(fp_stKey);
	}
	
	public void removeRequestHeader(String fp_stKey)
	{
		m_Request.removeRequestHeader(fp_stKey);
		return;
	}

	public void setRequestHeader(String fp_stKey,String fp_stValue)
	{
		m_Request.setRequestHeader(fp_stKey,fp_stValue);
		return;
	}
	
	public void addRequestHeader(String fp_stKey,String fp_stValue) throws NullPointerException
	{
		String stValue = null;
		// Repeated adds join values with a comma: adding "gzip" to an existing "deflate" stores
		// "deflate,gzip".
		if((stValue=m_Request.getRequestHeader(fp_stKey))!=null)
		{		
			stValue = stValue+","+fp_stValue;
			m_Request.setRequestHeader(fp_stKey,stValue);
		}
		else
		{
			m_Request.setRequestHeader(fp_stKey,fp_stValue);
		}
		return;
	}
	
	public void ClearRequestArguments() throws IOException
	{
		m_Request.ClearArguments();
		return;
	}

	public String getRequestArgument(int fp_nIndex)throws IOException
	{
		return m_Request.getArgument(fp_nIndex);
	}
	
	public void setRequestArgument(int fp_nIndex,String fp_stKey,String fp_stValue)
	{
		// Stores "key=value" at that index; the index must name an existing argument or
		// IndexOutOfBoundsException is thrown.
		m_Request.replaceArgument(fp_nIndex,fp_stKey,fp_stValue);
		return;
	}
	
	public void addRequestArgument(String fp_stKey,String fp_stValue)
	{
		// Stored as "key=value". GET sends arguments URL-encoded in the query, and POST sends them
		// as XML in the body.
		m_Request.addArgument(fp_stKey,fp_stValue);
		return;
	}
	
	/****************************************************************************************************/
	/* HTTP Response handling																			*/
	/****************************************************************************************************/
	public void ClearResponse()
	{
		m_Response.clear();
		return;
	}

	public void ClearResponseHeaders()
	{
		// Acts on the map HttpResponse returns, whereas getResponseHeaders() in this class hands
		// out a copy.
		m_Response.getResponseHeaders().clear();
		return;
	}

	public Map getResponseHeaders()
	{
		return new Hashtable<String,String>(m_Response.getResponseHeaders());
	}

	public String getResponseHeader(String fp_stKey)
	{
		return (String)(m_Response.getResponseHeaders().get(fp_stKey));
	}

	public String getResponseHeader(int n)
	{
		String stValue = null;
		try
		{
			// Position n follows the map's iteration order, and the array is rebuilt on each call;
			// any n out of range, negative included, gives null.
			stValue = ((Entry<String,String>)(m_Response.getResponseHeaders().entrySet().toArray())[n]).getValue();
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
		}
		catch(IndexOutOfBoundsException e)
		{
		}
		return stValue;
	}
	
	public String getResponseHeaderKey(int n)
	{
		String stKey = null;
		try
		{
			// Same indexing as getResponseHeader(int); an out-of-range n gives null.
			stKey = (String)(m_Response.getResponseHeaders().keySet().toArray())[n];
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
		}
		catch(IndexOutOfBoundsException e)
		{
		}
		return stKey;
	}

	public int getResponseHeaderInt(String fp_stKey,int fp_nDefault)
	{
		String stValue = (String)(m_Response.getResponseHeaders().get(fp_stKey));
		int nValue = fp_nDefault;
		if(stValue!=null)
		{
			// The value is not trimmed, so any non-digit text, spaces included, leaves the
			// default: "512" gives 512, but "512 " gives fp_nDefault.
			try { nValue = Integer.parseInt(stValue); }
			catch(NumberFormatException e) { }
		}
		return nValue;
	}
	
	public long getResponseHeaderDate(String fp_stKey,long fp_nDefault)
	{
		// The result is in milliseconds since the epoch, as Date.getTime() returns it.
		String stValue = (String)(m_Response.getResponseHeaders().get(fp_stKey));
		long nValue = fp_nDefault;
		if(stValue!=null)
		{
			// This parses the HTTP date format, so a value that does not match it gives the
			// default.
			try { nValue = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(stValue).getTime(); }
			catch(ParseException e) { }
		}
		return nValue;
	}	
	

	
	public void setDoInput(boolean fp_bDoInput)
	{
		m_bDoInput = fp_bDoInput;
		return;
	}
	
	public void setDoOutput(boolean fp_bDoOutput)
	{
		m_bDoOutput = fp_bDoOutput;
		return;
	}
	
	
	public Object getContent(String fp_stRequestedMimeType) throws IOException
	{		
		//
		// Try to get the content handing off to a content handler
		//
		HttpFormContentHandler httpFormContentHandler = HttpFormContentHandlerFactory.createContentHandler(this.getResponseContentType());  
		// Only a content type of text/xml, in any letter case, yields a handler; any other or
		// missing type returns null without reading the body.
		Object content = null;
		
		if(httpFormContentHandler!=null)
			content = httpFormContentHandler.getContent(this);
		
		return content;
	}
}
