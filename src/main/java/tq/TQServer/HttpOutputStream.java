/*
 * Buffers an HTTP response and writes its status line, headers and body bytes to the client. The
 * constructor reads the parsed request to set default headers and to decide three things: whether
 * headers are sent at all (not for HTTP/0.9), whether a body may follow (not for HEAD), and
 * whether the connection is kept alive. A processor sets the code and any extra headers, calls
 * sendHeaders, and writes a body only when that call returns true.
 */
package tq.TQServer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Level;

import tq.utils.TQDebug;

public class HttpOutputStream extends BufferedOutputStream {

    protected int      code          = 200;
    protected boolean  sendHeaders   = false;
    protected boolean  sendBody      = false;
    /**
     * Unlike on the request side, header names here keep their case, so setting one name in two
     * different cases sends both.
     */
    protected Hashtable headers      = new Hashtable();
    protected boolean   m_bIsKeepAlive = false;
    protected HttpInputStream m_HttpIn = null;
    // the HTTP date form; immutable, so one serves every response
    private static final DateTimeFormatter sm_HttpDateFormat = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    public HttpOutputStream(OutputStream out, HttpInputStream in)
    {
        super(out);
        m_HttpIn = in;
        code = 200;
        setHeader("Typequick-Database-Server", "1.0");
        // The status is Ready only while the server reports itself ready and shutdown has not
        // started; otherwise it is Busy.
        setHeader("TQServer-Status",Httpd.sm_bTQServerIsReady.booleanValue() && ! Httpd.sm_bShutdownStarted.booleanValue() ? "Ready" : "Busy");
        setHeader("Date", sm_HttpDateFormat.format(ZonedDateTime.now(ZoneOffset.UTC)));
        sendHeaders = (in.getVersion() >= 1.0f);
        sendBody    = !("HEAD".equals(in.getMethod()));
        m_bIsKeepAlive = in.isKeepAlive();

        if ( true == m_bIsKeepAlive && true == sendBody) setHeader("Cache-Control", "private");
    }

    
    public void setCode(int code) {
        this.code = code;
    }
    
    public void setHeader(String attr, String value) {
        headers.put(attr, value);
    }
    
    public boolean sendHeaders() throws IOException 
    {
        final String stCommandLine;
        
        if ( true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST) )
        {
            TQDebug.TQLogger.finest("<-- REPLY TRANSACTION DUMP for " + Thread.currentThread().getName());
        }

        if (sendHeaders) 
        {
            // The status line always says HTTP/1.1, whatever version the request used.
            stCommandLine = "HTTP/1.1 " + code + " " + HTTP.getCodeMessage(code);
            
            write(stCommandLine + "\r\n");
            
            if ( true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST) ) TQDebug.TQLogger.finest(stCommandLine);
            
            // Hashtable iteration order is unspecified, so headers go out in no fixed order.
            for (Enumeration attrs = headers.keys(); attrs.hasMoreElements();) 
            {
                String attr = (String)attrs.nextElement();
                final String stHeader = attr + ": " + headers.get(attr);
    
                write(stHeader + "\r\n");
                
                if ( true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST) ) TQDebug.TQLogger.finest(stHeader);
            }
            
            write("\r\n"); 
            
            if ( true == TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST) ) TQDebug.TQLogger.finest("\r\n");

        }
        
        return sendBody;
    }
    
    public boolean isKeepAlive()
    {
        return m_bIsKeepAlive;
    }
    
    public void write(String msg) throws IOException 
    {
        write(msg.getBytes("utf-8"));	// speak to us in UTF-8 or else
    }

    public void write(InputStream in) throws IOException
    {
        // Fills the inherited buffer from its current fill level; each time the buffer is full it
        // is written straight to the underlying stream and refilling starts at zero. Bytes left
        // over stay buffered until the next flush. For example, with an 8192-byte buffer already
        // holding 100 bytes, the first read asks for at most 8092.
        int n, length = buf.length;
        
        while ((n = in.read(buf, count, length - count)) >= 0) 
        {
            if ((count += n) >= length)
            {
                count = 0;
                out.write(buf, 0, length);
            }
        }
    }
}
