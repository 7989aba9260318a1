/*
 * Receives one HTTP response from a bound socket into a single reusable byte buffer, parses its
 * status line and headers, and exposes the status, the headers and the body. bind attaches the
 * socket and its read timeout. receive resets the state and reads lines through a byte reader that
 * refills buf from the socket. When a content-length header is present, receive then makes sure
 * the whole body sits in buf, growing buf when needed. The pos, count and mark fields are shared
 * by the line reader, the body reader and the stream from getInputStream, which starts at the body
 * and calls receive on its first read if no response has arrived yet.
 */
package tq.TalkToTQServer.HttpForm;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;

import tq.utils.RES;
import tq.utils.TQDebug;

public class HttpResponse
{ 

  /**
   * Used to set the read timeout and to name the peer in failure log messages.
   */
  private Socket                   m_Socket = null;
  /**
   * Null until bind and after unBind; while it is null, read() returns -1.
   */
  private BufferedInputStream      m_SocketInputStream = null;

  private Hashtable                m_ResponseHeaders   = null; // response headers
  
  /**
   * Bytes the last readLine consumed, counting its terminator, so "AB\r\n" gives 4 while the
   * returned line has 2 characters.
   */
  private int                     m_nTrueLineLength     = 0;
  /**
   * Next unread index in buf; after a successful receive it points at the first body byte.
   */
  private int                     pos = 0;
  /**
   * Start of the body in buf while readBody gathers it; it moves to 0 whenever buf is grown.
   */
  private int                     mark = 0;
  /**
   * readBody may replace this with a larger array, so anything holding the old reference must
   * fetch this field again, as HttpInputStream does.
   */
  private byte [] buf = null;
  /**
   * One past the last valid byte in buf; the bytes from pos to count are buffered but not yet
   * consumed.
   */
  private int count = 0;
  
  private String                  m_stResponseMessage   = null;
  private int                     m_nResponseCode       = -1;
  private float                   m_fResponseVersion    = -1;
  
  /**
   * Set only after the status line, headers and body were all read; clear resets it, so a failed
   * receive leaves it false.
   */
  private boolean                 m_bReceived           = false;

  /**
   * In milliseconds, applied to the socket with setSoTimeout.
   */
  private int                     m_nSocketReadTimeout;
  
    // stream over the response buffer; receives the response on first read if not yet received
    static class HttpInputStream extends ByteArrayInputStream {
        HttpResponse m_OuterClass = null;
        public HttpInputStream(HttpResponse fp_OuterClass,byte[] buf) {
            super(buf);
            m_OuterClass = fp_OuterClass;
        }
        public HttpInputStream(HttpResponse fp_OuterClass, byte[] buf, int offset, int length) {
            super(buf, offset, length);
            m_OuterClass = fp_OuterClass;
        }
        public int read() {
          int nRet = 0;
          // Before a response is in, receive fills the outer buffer and this stream adopts the
          // outer buf, pos and count, because receive may have swapped buf for a grown array and
          // the body starts at the outer pos.
          if (false == m_OuterClass.m_bReceived)
          {
              m_OuterClass.receiveOrThrow();
              buf=null;
              buf = m_OuterClass.buf;
              pos = m_OuterClass.pos;
              count = m_OuterClass.count;
          }
          nRet = super.read();
          return nRet;
        }
        public int read(byte[] b, int off, int len) {
        	int nRet = 0;
        	
        	// The same adoption is needed here because ByteArrayInputStream's bulk read copies
        	// with arraycopy and does not go through read().
        	if (false == m_OuterClass.m_bReceived)
            {
                m_OuterClass.receiveOrThrow();
                buf=null;
                buf = m_OuterClass.buf;
                pos = m_OuterClass.pos;
                count = m_OuterClass.count;
            }
        	       	
        	nRet = super.read(b, off, len);
        	return nRet;
        }
        /**
         * Routed through the three-argument read so the receive check still applies.
         */
        public int read(byte[] b) throws IOException {
        	return read(b, 0, b.length);
        }
         
     }

    /**
     * fp_nSize is the starting capacity, and only readBody grows it; with a size of 0 every socket
     * read returns 0 bytes, so receive reports a null response.
     */
    public  HttpResponse(int fp_nSize)
    {
        buf = new byte[fp_nSize];
        m_ResponseHeaders = new Hashtable();
        clear();
    }
    
    /**
     * Keeps buf at whatever size it has grown to and leaves mark and the socket alone; the status
     * defaults stand only until a status line is parsed.
     */
    public void clear() {
        m_ResponseHeaders.clear();
        pos = 0;
        count = 0;
        m_stResponseMessage   = "OK";
        m_nResponseCode       = 200;
        m_fResponseVersion    = 1.1f;

        m_bReceived           = false;
    }

    public void bind(Socket fp_Socket,int fp_nSocketReadTimeout)
                                                    throws IOException
    {
        // remember the socket that owns us
        m_Socket = fp_Socket;    
        
        // we read from the socket via this input stream 
        m_SocketInputStream = new BufferedInputStream(fp_Socket.getInputStream());
        
        
        // A timeout of zero or less falls back to 120000 milliseconds; a stalled read then throws
        // SocketTimeoutException, which receive reports as a failure.
        if (fp_nSocketReadTimeout >0) 
            m_nSocketReadTimeout = fp_nSocketReadTimeout;
        else 
            m_nSocketReadTimeout    = 120000;      
        
        // set default read timeout.
        {
            m_Socket.setSoTimeout(m_nSocketReadTimeout);
        }
    }
    
    public void unBind() throws IOException {
        // Closing the buffered stream closes the socket's input stream, which closes the socket; a
        // second call does nothing because the stream is already null.
        if (null != m_SocketInputStream) {
            m_Socket = null;
            m_SocketInputStream.close();
            m_SocketInputStream = null;
        }
    }
    
        
    // receives for a stream read, which cannot throw a checked exception: a failure is not an end of data
    private void receiveOrThrow()
    {
        StringBuffer stErrorString = new StringBuffer();
        if (false == receive(stErrorString))
            throw new UncheckedIOException(new IOException(stErrorString.toString()));
    }

    /**
     * Returns true only when the whole response was read; on false, fp_stErrorString holds one
     * message, and every exception is logged rather than passed on.
     */
    public boolean receive(StringBuffer fp_stErrorString)
    {                    
                            
        //-----------------------------------------------------------------------
        // receives the response from TQserver to buffer
        //-----------------------------------------------------------------------    
        boolean bOK             = false;
        
        // Emptied so a caller can reuse the same buffer across calls.
        fp_stErrorString.setLength(0);
        
        try
        {  


            // pos and count go back to 0, so bytes still buffered from an earlier read are dropped
            // and reading restarts at the front of buf.
            clear();
            
            // grab the first line of the response (assume it is the status line)
            String stResponse = readLine();

            if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST)==true)
            { TQDebug.TQLogger.finest("<-- REPLY TRANSACTION DUMP from TQServer"); }
                            
                            
            // A null line means the stream ended before any byte; a first line that is empty is
            // treated the same way.
            if (null          != stResponse
                && 0           < stResponse.length())
            {
                if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST)==true)
                { TQDebug.TQLogger.finest(stResponse); }
                
                // convert to string tokens                
                StringTokenizer parts = new StringTokenizer(stResponse);
                
                try
                {  
                    // nextToken throws NoSuchElementException when the line has fewer than three
                    // tokens, which the catch below reports as a bad response line.
                    parseResponseVersion(parts.nextToken());
                    parseResponseCode(parts.nextToken());
                    
                    
                    String stTmp = parts.nextToken();
                    // The message runs from the first occurrence of the third token to the end, so
                    // "HTTP/1.1 404 Not Found" finds "Not" at index 13 and keeps "Not Found" with
                    // its space.
                    int nIdx = stResponse.indexOf(stTmp);
                    String stRespMess = stResponse.substring(nIdx);
                    
                    parseResponseMessage(stRespMess);
                    
                    // Written as a negation so that a NaN version, parsed from "HTTP/NaN", is
                    // rejected as well.
                    if (!(m_fResponseVersion >= 1.0))
                    {
                        String stMessage = RES.s("Versions of Http less than 1.0 are not supported");
                        
                        if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)==true)
                        { TQDebug.TQLogger.severe(stMessage); }
                        
                        fp_stErrorString.append(stMessage);                 
                    }
                    else
                    {             

                        // Headers must be read first because readBody looks up content-length in
                        // the table they fill.
                        readResponseHeaders();
                        checkHeaders();
                        readBody();
                        bOK   = true;
                        // Lets HttpInputStream skip its own receive call.
                        m_bReceived = true;
                    }
                }
                catch(NoSuchElementException ex)
                {  
                    String stMessage = RES.s("Bad Http response line: ") + stResponse;
                    
                    if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)==true)
                    { TQDebug.TQLogger.severe(stMessage); }

                    fp_stErrorString.append(stMessage);                 
                }
            }
            else
            {  
                fp_stErrorString.append(RES.s("Null response"));
                
                if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)==true)            
                { TQDebug.TQLogger.severe("Null Response from TQServer");}
            }
        }
        catch (SocketException e)
        {
            if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)==true)
            { TQDebug.TQLogger.severe("Read failure (SocketException) for user at " + m_Socket.getInetAddress ().getHostAddress () + ":" + m_Socket.getPort() + " - " + e.getMessage()); }

            fp_stErrorString.append(RES.s("SocketException: Read failure"));
        }
        catch (SocketTimeoutException e)
        {
            // SocketTimeoutException is not a subclass of SocketException, so this catch is
            // reached when the bind timeout elapses.
            if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)==true)
            { TQDebug.TQLogger.severe("Read failure (SocketTimeoutException) for user at " + m_Socket.getInetAddress ().getHostAddress () + ":" + m_Socket.getPort() + " - " + e.getMessage()); }

            fp_stErrorString.append(RES.s("SocketTimeoutException: Read failure"));
        }
        catch (IOException e)
        {   
            // A malformed version, code, message or content-length, and an early end of the body
            // (EOFException), all arrive here as IOException.
            if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)==true)
            { TQDebug.TQLogger.severe("Read failure (IOException) for user at " + m_Socket.getInetAddress ().getHostAddress () + ":" + m_Socket.getPort() + " - " + e.getMessage());        
              TQDebug.printStackTrace(e);  }

            fp_stErrorString.append(RES.s("IOException: Read failure"));
        }
        catch (Exception e)
        {   
            if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)==true)
            { TQDebug.TQLogger.severe("Read failure (Exception) for user at " + m_Socket.getInetAddress ().getHostAddress () + ":" + m_Socket.getPort() + " - " + e.getMessage()); 
              TQDebug.printStackTrace(e);  }
  
            fp_stErrorString.append(RES.s("Exception: Read failure"));
        }
        
        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST)==true)
        { TQDebug.TQLogger.finest("<-- END REPLY TRANSACTION DUMP from TQServer");}
                                
        return bOK;
    }

    
    /**
     * The live table: names are lowercased, values trimmed, and a repeated name keeps its last
     * value.
     */
    public Hashtable getResponseHeaders()
    {
        return m_ResponseHeaders;
    }
    public ByteArrayInputStream getInputStream() throws IOException {
        // Each call makes a fresh stream over the bytes from pos to count, so it starts at the
        // body and covers every byte buffered after it.
        return new HttpInputStream(this, buf,pos,count-pos);
    }
    public String getResponseMessage()
    {
        return m_stResponseMessage;
    }
    public int getResponseCode()
    {
        return m_nResponseCode;
    }
        
    //---------------- private  methods ------------------------
    
    private int read() throws IOException {
    	// Returns the next byte as 0 to 255, or -1 at end of stream or while unbound.
    	int c = -1;
    	if (pos < count) {
    		c = buf[pos++] & 0xff;
    	}
    	else if(null != m_SocketInputStream) {
    		int nCount = -1;
    		// Room remains, so new bytes are appended at count; pos equals count here, so the
    		// first new byte is the one returned.
    		if (count < buf.length) {
    			nCount = m_SocketInputStream.read(buf,count,buf.length-count);
    		} 
    		else 
    		{
    			// The buffer is full and fully consumed, so filling starts again at index 0 and
    			// overwrites it; readLine has already copied earlier bytes into its own
    			// StringBuffer.
    			count = 0;
    			pos = 0;
    			nCount = m_SocketInputStream.read(buf);
    		}
    		// The socket read returns -1 at end of stream, and 0 only for a zero-length buffer;
    		// both leave c at -1.
    		if (nCount > 0)
    		{
    				count+=nCount;
    				c = buf[pos++] & 0xff;
    		}
    	} 
    	return c;
    }
    
    // read a line of text from the serverresponse 
    private String readLine() throws IOException  
    {
        int     c;
        StringBuffer line       = new StringBuffer();
        m_nTrueLineLength = 0;
 
 
        // Stops at CR, at LF or at end of stream; the terminator itself is not appended.
        while                   ((c = read()) != -1 
                                  && c != '\n' && c != '\r') 
        {
            // Each byte becomes one char with the same value, so multi-byte text is not decoded.
            line.append((char) c);
            ++ m_nTrueLineLength;
        }
        
        if (c != -1)
            ++ m_nTrueLineLength;
        
        // A line may end in LF, CR or CRLF, so a CR needs one byte of lookahead.
        if (c == '\r') 
        {
            // EOL is \n or \r\n
            // we may also have reached EOF
            
            // see if the next character read is a newline is indeed a
            // \n; if not, the character should be pushed back...
            // ...if we're not at EOF
            c = read();           
            
            // A byte other than LF after a CR belongs to the next line; read() has just stored it
            // at pos-1, so pos-- pushes it back.
            if               (c == '\n' || c == -1) 
            {
                if     (c != -1) 
                    ++ m_nTrueLineLength;
            }
            else    pos--;
        }

        // null only when the stream ended before any character, so a bare terminator gives an
        // empty string, which ends the header block.
        if               (c == -1 && line.length() == 0) 
            return null;
                
        return           line.toString();
    }

    private float            parseResponseVersion(String fp_stResponseVersion) throws IOException
    {
        float                    fVersion            = 1.1f; // default to HTTP/1.1

        // get the http version
        if                       (!fp_stResponseVersion.startsWith("HTTP/"))
                                   throw new IOException 
                                                            ("Bad version: " + fp_stResponseVersion);

        // Everything after the five-character prefix must parse as a float, so "HTTP/1.1" gives
        // 1.1 and "HTTP/x" throws.
        try
        {  
            // extract the version #
            fVersion             = Float.valueOf(fp_stResponseVersion.substring(5)).floatValue();
        }
        catch(NumberFormatException ex)
        {
           throw new IOException ("Bad version: " + fp_stResponseVersion);
        }

        m_fResponseVersion       = fVersion;
        return                   fVersion;
    }

    private int                  parseResponseCode(String fp_stResponseCode) throws IOException
    {
        int                      nCode               = 200; // default to 200
        
        // get the code  
        try
        {  
            // Any integer is accepted; no range is checked.
            nCode                = Integer.parseInt(fp_stResponseCode);
        }
        catch(NumberFormatException ex)
        {  
            throw new IOException                           ("Bad response code: " + fp_stResponseCode);
        }
        
        m_nResponseCode          = nCode;       
        return                   nCode;
    }

    private String               parseResponseMessage(String fp_stResponseMessage) throws IOException
    {
        // Called from receive with a substring that starts at a token, so the empty case comes
        // only from other callers.
        if                       (fp_stResponseMessage == null || fp_stResponseMessage.length()==0) 
                                    throw new IOException    ("Bad/missing response message");
                
        m_stResponseMessage      = fp_stResponseMessage;
        
        return                   fp_stResponseMessage;
    }

    // read response headers
    private void             readResponseHeaders() throws IOException
    {
        String               stHeader    = null;

        // read headers into a hashtable - buildup just the unique headers

        while                   ((stHeader = readLine())!=null
                                 && stHeader.equals("")==false)
        {
            if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST)==true)
            { TQDebug.TQLogger.finest(stHeader); }

            // split header at ':' 
            int colonIdx         = stHeader.indexOf(':');
 
            // Lines without a colon are skipped; "Content-Length: 42" is stored as
            // "content-length" mapped to "42", with the name lowercased but not trimmed.
            if                   (colonIdx!=-1)
            {
                String name         = stHeader.substring            (0, colonIdx);
                String value        = stHeader.substring            (colonIdx+1);

                getResponseHeaders().put(name.toLowerCase(),
                                         value.trim());
            }
        }
 
        // Logs the line that ended the loop, either the empty terminator or null.
        if                       (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST)==true)
        { TQDebug.TQLogger.finest(stHeader); }
    }
   
    private boolean          checkHeaders() throws IOException
    {
        // Runs no checks, so it always returns true.
        boolean              bOK  = true;

        // perform any specific checks on headers here, modify variable bOK if necessary

        return               bOK;
    }

    // read the body of receive to body buffer based on content length
    private void             readBody() throws    IOException
    { 
        // Without this header nothing more is read from the socket, and the stream sees only the
        // bytes already buffered.
        String               stContentLength     = (String)getResponseHeaders().get("content-length".toLowerCase());
                   
        // only get body with content-length header
        if                       (stContentLength != null)
        {
            int nBodySize        = 0;

            try
            { 
                // Values outside the int range also fail here and are reported as a bad header.
                nBodySize        = Integer.parseInt(stContentLength);
            }
            catch         (NumberFormatException ex)
            {
                throw new IOException   ("Bad Header --> content-length: " + stContentLength);
            }    
            
            if            (nBodySize < 0)
            {       
                throw new IOException   ("Bad Header --> content-length: " + stContentLength);
            }
            
            try
            {
                  // read the amount specified in content-length into the buffer
                  mark = pos;
                  // No reading is needed when the buffered bytes already cover the body.
                  if (count - pos < nBodySize) {
                		  // Loops until the bytes from mark to count reach nBodySize.
                		  while (nBodySize - (count - mark) > 0) {
                			  if (count == buf.length) {
                				  // grow the buffer as the body arrives, up to content-length
                				  int nAvail = count - mark;
                				  // Capacity doubles but never exceeds the body size: with 8192
                				  // bytes in buf, body 20000 and mark 100, nAvail is 8092 and the
                				  // new size is min(20000, max(16384, 8093)) = 16384; the next
                				  // growth gives 20000.
                				  byte [] tmp = new byte[(int) Math.min((long) nBodySize, Math.max(2L * buf.length, nAvail + 1L))];
                				  System.arraycopy(buf,mark,tmp,0,nAvail);
                				  buf = null;
                				  buf = tmp;
                				  count = nAvail;
                				  mark = 0;
                			  }
                			  // Setting pos to count makes read() skip the buffered bytes and
                			  // append the next socket chunk at count, which may add many bytes at
                			  // once.
                			  pos = count;
                			  // End of stream, or an unbound socket, before the body is complete.
                			  if (read() == -1) {
                				  throw new EOFException("Unexpected end of stream in response body");
                			  }
                		  }
                		  // Rewinds to the body start so getInputStream and the log below begin
                		  // there.
                		  pos = mark;
                  }
                  
            }      
            finally
            {
            	if (true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST)==true) {
            		 // Logs only bodies under 15 * 1024 = 15360 bytes, decoded with the platform
            		 // default charset; this runs in finally, so a partial body is logged even
            		 // when the read fails.
            		 if  (count - pos < 15*1024) {
            		     String stBody = new String(buf,pos,count -pos);
            		     TQDebug.TQLogger.finest(stBody);
            		 }
            		 else {
            			 TQDebug.TQLogger.finest("<<<OVERSIZE BODY TRUNCATED>>>");
            		 }
            		 
            	}
            }
        }
    }



    /**
     * The count set by the most recent readLine, including its terminator.
     */
    private int getTrueLineLength()
    {
        return m_nTrueLineLength;
    }
    
}
