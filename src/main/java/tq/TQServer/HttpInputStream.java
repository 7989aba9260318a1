/*
 * Parses one HTTP request from a socket's byte stream and keeps its parts for the code that
 * answers it. readRequest drives the work: it reads the request line with readLine and splits it
 * into method, target and version. For version 1.0 or later it then reads the headers, reads a
 * POST body sized by content-length, and URL-decodes the query string or body. The parsed method,
 * path, query string, version, headers and body live in fields that the getters expose afterward,
 * and m_bFinishedReadingHeaders gates body reading, decoding and the keep-alive answer.
 */
package tq.TQServer;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;

import tq.utils.TQDebug;

/**
 *	Extends BufferedInputStream with some methods 
 *	to read client requests from the HTTP protocol, 
 *	including request headers and request data.
 */

public class HttpInputStream extends BufferedInputStream 
{
	/**
	 * The socket is only held for getSocket; all reading goes through the stream given as the
	 * second argument.
	 */
	public HttpInputStream(Socket fp_Socket, InputStream fp_In)
	{
		super(fp_In);
		m_Socket = fp_Socket;
	}

	protected Socket m_Socket                   = null;
	protected String m_stMethod                 = "";
    protected String m_stPath                   = "";
    protected String m_stBody                   = null;
    protected String m_stQueryString            = null;
    protected float  m_fVersion                 = 1.0f;
    /**
     * Keys are header names lowercased by readHeaders and setHeader, so getHeader finds them
     * whatever case the caller uses.
     */
    protected Hashtable m_Headers               = new Hashtable();
    protected int    m_TrueLineLength           = 0;			// the true length of the line is calculated by readline() and used by the caller to keep track of how many characters have been read from the stream
	/**
	 * Set by readHeaders once a blank line or the end of stream closes the header block; until
	 * then readBody and decodeData do nothing and isKeepAlive answers false.
	 */
	protected boolean	m_bFinishedReadingHeaders 	   	= false;

    /**
     * Resets every per-request field to its starting value and empties the header table.
     */
    private void clearRequest()
    {
        m_stMethod                  = "";
        m_stPath                    = "";
        m_stBody                    = null;
        m_stQueryString             = null;
        m_fVersion                  = 1.0f;
        m_Headers.clear();
        m_TrueLineLength            = 0;
		m_bFinishedReadingHeaders	= false;
    }
    
    /**
    *   Initialize
    *   parse request
    *   read headers
    *   check headers
    *   read any submitted form data 
    *   parse form input, if any
    */
    public void readRequest() throws IOException
    {
        final String            stRequest;
        StringTokenizer         parts;
        
        // Blocks until a whole line or the end of stream arrives; null means the stream ended
        // before any byte of a line.
        stRequest = readLine();

        if (     true == TQDebug.bLogging 
              && TQDebug.TQLogger.isLoggable(Level.FINEST) )
        {
            TQDebug.TQLogger.finest("<-- REQUEST TRANSACTION DUMP from  " + Thread.currentThread().getName());
            TQDebug.TQLogger.finest(stRequest);
        }

        // the client has closed its side: there is no request to answer
        if (stRequest == null)
            throw new EOFException("End of the request stream");

        // Tokens split on whitespace, so "GET /a?b=1 HTTP/1.1" yields method GET, target /a?b=1
        // and version HTTP/1.1.
        parts = new StringTokenizer(stRequest);
        
        try 
        {
            parseMethod(parts.nextToken());
            parseRequest(parts.nextToken());
        } 
        catch (NoSuchElementException ex) 
        {
            // A request line with fewer than two tokens lands here and is answered with status
            // 400.
            throw new HttpException(400, "Command \"" + stRequest + "\"" + " not recognised");
        }
        
        if (parts.hasMoreTokens()) 
            parseVersion(parts.nextToken());
        else 
            m_fVersion = 0.9f;

        // The identity test works because parseMethod stores the string literal "HEAD" rather than
        // the token read from the stream.
        if ((m_fVersion < 1.0f) && (m_stMethod == "HEAD"))
            throw new HttpException(405, ": " + m_stMethod);
        
        // The order matters: readBody needs the content-length header and the finished flag from
        // readHeaders, and decodeData needs the body that readBody may have set.
        if (m_fVersion >= 1.0f) 
        {
            readHeaders();
            checkHeaders();
            readBody();
            decodeData();
        }
    }
       
    
    /** PROTECTED INTERFACE */

    protected void parseMethod(String fp_stMethod) throws HttpException 
    {
        // Matching is exact and case-sensitive, so "get" gets status 501 like any other unknown
        // method.
        if (fp_stMethod.equals("GET")) 
            m_stMethod = "GET";
        
        else if (fp_stMethod.equals("POST")) 
            m_stMethod = "POST";
        
        else if (fp_stMethod.equals("HEAD")) 
            m_stMethod = "HEAD";
        
        else 
            throw new HttpException(501, "Method \"" + fp_stMethod + "\"" + " not recognised");
    }
    
    protected void parseRequest(String fp_stRequest) throws HttpException 
    {
        int     nQueryIdx;

        // Only targets beginning with '/' are accepted; an absolute form that starts with a scheme
        // gets status 400.
        if (fp_stRequest.startsWith("/"))
        {
            nQueryIdx = fp_stRequest.indexOf('?');
            
            if (nQueryIdx == -1) 
            {
                m_stPath         = HTTP.canonicalizePath(fp_stRequest);
                // An empty string rather than null, so decodeData can always hand the query string
                // to URLDecoder.
                m_stQueryString = "";
            } 
            else 
            {
                // Only the part before the first '?' is canonicalized; everything after it,
                // further '?' characters included, becomes the query string.
                m_stPath         = HTTP.canonicalizePath(fp_stRequest.substring(0, nQueryIdx));	
				// must be canonicalized
                m_stQueryString = fp_stRequest.substring(nQueryIdx + 1);
            }
        } 
        else 
            throw new HttpException(400, "Request type \"" + fp_stRequest + "\"" + " not recognised");
    }
    
    protected void parseVersion(String fp_stVerStr) throws HttpException 
    {
        if (fp_stVerStr.startsWith("HTTP/")) 
        {
            try 
            {
                // The text after "HTTP/" is read as a float, so "HTTP/1.1" gives 1.1f and "HTTP/x"
                // gives status 400.
                m_fVersion = Float.valueOf(fp_stVerStr.substring(5)).floatValue();
            } 
            catch (NumberFormatException ex) 
            {
                throw new HttpException(400, "Version \"" + fp_stVerStr + "\"" + " not recognised");
            }
        } 
        else 
            throw new HttpException(400, "Version \"" + fp_stVerStr + "\"" + " not recognised");
    }
    
    protected void readHeaders() throws IOException
    {
        String      header;
        int         nColonIdx;
        String      stValue;
        String      stName;
        
        // Reads until the blank line that ends the header block or until the end of stream; in
        // both cases the finished flag is set below.
        while (((header = readLine()) != null) && (!header.equals("")))
        {
            if (     true == TQDebug.bLogging 
                  && TQDebug.TQLogger.isLoggable(Level.FINEST) )
            {
                TQDebug.TQLogger.finest(header);
            }
            
            nColonIdx = header.indexOf(':');
                    
            // Lines without a colon are dropped, and a later header with the same name replaces
            // the earlier value.
            if (nColonIdx != -1) 
            {
                // The name is kept untrimmed, so "Host :" is stored under "host " with a trailing
                // space.
                stName  = header.substring(0, nColonIdx);
                stValue = header.substring(nColonIdx + 1);
            
                m_Headers.put(stName.toLowerCase(), stValue.trim());
            }
        }
		
		if (     true == TQDebug.bLogging 
			  && TQDebug.TQLogger.isLoggable(Level.FINEST) )
		{
			TQDebug.TQLogger.finest(header);
		}
        
		m_bFinishedReadingHeaders = true;
    }
    
    
    protected boolean checkHeaders() throws HttpException 
    {
        boolean bOK = true;
        
        return bOK;
    }
    

    protected void readBody() throws IOException, HttpException
    {
		// A body is read only for POST with a content-length header, and only after readHeaders
		// has run.
		if (    true 	  == m_bFinishedReadingHeaders		// did not read headers properly
			 && true == getMethod().equals("POST")
            && (getHeader("content-length") != null) ) 
        {
            final byte[] body;
            int nCount = 0;
            int nRead = 0;
            int n = 0;
            
            try
            {
                nCount  = Integer.parseInt(getHeader("content-length"));
            }
            catch (NumberFormatException e)
            {
                // A non-numeric length fails here and a negative one fails just below, both before
                // any buffer is allocated.
                throw new HttpException(4004, ": content-length:" + getHeader("content-length"));
            }
            
            if (nCount < 0)
                throw new HttpException(4004, ": content-length");
                
            body = new byte[nCount];
            
            /* The body is the next content-length bytes, whatever they hold
             */
            
            while (     (nRead < nCount)
                     && ((n = read(body, nRead, nCount - nRead)) != -1) ) 
            {
                // read may return fewer bytes than asked, so the loop continues until nCount bytes
                // arrive or the stream ends. If the stream ends first, only the nRead bytes
                // received form the body: content-length 10 with 6 bytes before close gives a
                // 6-byte body.
                nRead += n;
            }
        
            // The body is text in the request's encoding, in which getArguments() reads it back
            String stCharSet = getHeader("content-encoding");
            try
            {
                // The charset comes from the content-encoding header and defaults to utf-8; an
                // unknown name raises the error below.
                m_stBody = new String(body, 0, nRead, null == stCharSet ? "utf-8" : stCharSet);
            }
            catch (UnsupportedEncodingException e)
            {
                throw new HttpException(4003, ": " + stCharSet);
            }

            if (     true == TQDebug.bLogging 
                  && TQDebug.TQLogger.isLoggable(Level.FINEST) )
            {
                TQDebug.TQLogger.finest(m_stBody);
            }
        }
    }
    

    protected void decodeData() throws HttpException
    {
        /** DECODE POST (*AND* GET) PARAMETERS */
        
		if (    true == m_bFinishedReadingHeaders)	// did not read headers properly
		{
			final String    stMethod = getMethod();
			String 			stCharSet;
        
        
			// Uses the same charset rule as readBody: the content-encoding header, else utf-8.
			stCharSet = getHeader("content-encoding");

			if (null == stCharSet)
				stCharSet = "utf-8";

			if (stMethod.equals("POST")) 
			{
				String	stUserAgentHeader;

				// Although the user-agent is usually not set for POST.
				// it will always be defined for a TQServer connection
				// and that is why we test the user agent -
				//
				stUserAgentHeader = getHeader("user-agent");
			
				// For a POST from any user agent other than tqserverconnection, a missing body is
				// replaced by the decoded query string. A tqserverconnection POST keeps its body
				// as read, or null if none was posted.
				if (    null == stUserAgentHeader
					 || false == stUserAgentHeader.equals("tqserverconnection"))
				{
					//query strings are always in UTF-8 unless sent back to us by TQServer;
					//they stand for the body only when none was posted
					try
					{
						if (null == m_stBody)
							m_stBody = URLDecoder.decode(m_stQueryString, stCharSet);
					}
					catch (UnsupportedEncodingException e)
					{
						throw new HttpException(4003, ": " + stCharSet);
					}
				}
			}
			else if (stMethod.equals("GET")) 
			{
				try
				{
					// URLDecoder turns '+' into a space and %xx sequences into characters, so
					// "a%20b+c" becomes "a b c"; a HEAD request's query string stays encoded.
					m_stQueryString = URLDecoder.decode(m_stQueryString, stCharSet);
				}
				catch (UnsupportedEncodingException e)
				{
					throw new HttpException(4003, ": " + stCharSet);
				}
			}
		}
    }

    /** FUNCTION implements _REAL_ readline functionality	*/
    public String readLine() throws IOException
    {
        final StringBuffer 	sbLine;
        int 				nChar;

        sbLine = new StringBuffer();
        // Counts raw bytes consumed, terminators included, so "Host: x\r\n" gives 7 characters and
        // a true length of 9.
        m_TrueLineLength = 0;

        // Each byte becomes one char with no charset decoding, and either '\r' or '\n' ends the
        // line.
        while (  ((nChar = read()) != -1)
               && (nChar != '\n')
               && (nChar != '\r') ) 
        {
            sbLine.append((char)nChar);
            m_TrueLineLength++;
        }

        if (nChar != -1)
            m_TrueLineLength++;		// we have stored the terminating character in the buffer - calc correct true length			

        /** CHECK FOR WINDOWS END-OF-LINE CHARACTERS */
        if (nChar == '\r') 
        {
            // A '\n' right after a '\r' is consumed as part of the same terminator, so CRLF counts
            // as a single line end.
            nChar = read();
    
            if (     (nChar != '\n') 
                  && (nChar != -1) )
            {	
				// ungetch
                pos--;
            }
            else if (nChar != -1)
                m_TrueLineLength++;	// we have another character to store in the buffer - calc correct true length			
        }
            
        // An empty line at the end of stream is reported as null, but a final partial line with no
        // terminator is still returned.
        return (     (nChar == -1)
                  && (sbLine.length() == 0) ) 
                ? null 
                : sbLine.toString();
    }

    public int getTrueLineLength()
    {
        return m_TrueLineLength;
    }
    
    public String getMethod() 
    {
        return m_stMethod;
    }
    
    public String getPath() 
    {
        return m_stPath;
    }
    
    public String getQueryString() 
    {
        return m_stQueryString;
    }
    
    public float getVersion() 
    {
        return m_fVersion;
    }
   
    public String getHeader(String fp_stName) 
    {
        // Lowercases the name to match how readHeaders stored it, and returns null for a header
        // that was never sent.
        return (String)m_Headers.get(fp_stName.toLowerCase());
    }
    
    public void setHeader(String fp_stName, String fp_stValue) 
    {
        m_Headers.put(fp_stName.toLowerCase(), fp_stValue);
    }
    
    public Enumeration getHeaderNames() 
    {
        return m_Headers.keys();
    }
    
    public String getBody()
    {
        return m_stBody;
    }

    public Socket getSocket()
    {
        return m_Socket;
    }

    public boolean isKeepAlive()
    {
        boolean bIsKeepAlive = false;

		// True only after the headers were read, for HTTP/1.1 or later, and when the connection
		// header is exactly lowercase "keep-alive"; "Keep-Alive" gives false.
		if ( true == m_bFinishedReadingHeaders )
		{
			if (getVersion() >= 1.1f)
			{
				String	stConnectionHeader 	= null;
            
				if ( 	( (stConnectionHeader = getHeader("connection")) != null)
					 && stConnectionHeader.equals("keep-alive") )
				{
					bIsKeepAlive = true;
				}
			}
		}

        return bIsKeepAlive;
    }
}
