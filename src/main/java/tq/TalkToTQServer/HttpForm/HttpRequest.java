/*
 * Builds one HTTP request in memory and writes it to a bound socket in a single write. Callers set
 * the method, path, host, port, headers and name=value arguments, and bind() must supply the
 * socket before send(). send() writes the request line and, for GET, puts the arguments
 * URL-encoded in the query; for POST it wraps them in an XML document that becomes the body. It
 * then adds fixed headers, appends the body and flushes. HttpForm owns one instance and binds it
 * to the same socket as its response reader.
 */
package tq.TalkToTQServer.HttpForm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import tq.TQServer.Services.DocumentBuilderServer.DocumentBuilderServer;
import tq.TQServer.Services.DocumentBuilderServer.TreeToXML;
import tq.utils.TQDebug;

public class HttpRequest 
{
	/**
	 * Byte buffer that also takes strings as UTF-8 and can drop bytes from its end; send() uses it
	 * for both the whole request and the body.
	 */
	public class HttpOutputStream extends ByteArrayOutputStream
	{
		public HttpOutputStream(int fp_nSize)
		{
			super(fp_nSize);
			return;
		}
		
		public void write(String msg) throws IOException
		{
			write(msg.getBytes("utf-8"));
			return;	
		}
		
		/**
		 * Drops the last fp_nCount bytes by moving the write position back. A count equal to or
		 * above the current size throws, so at least one byte stays: with 10 bytes, rewind(1)
		 * leaves 9 and rewind(10) throws.
		 */
		public void rewind(int fp_nCount) throws IOException
		{
			if(fp_nCount<0 || fp_nCount>=count )
				throw new IOException("Cannot rewind past buffer start");
			count = count - fp_nCount; 
		}
	}
	
	/************************************************************************/
	/* Members																*/
	/************************************************************************/
	private HttpForm     m_HttpForm;
	/**
	 * Output stream of m_Socket; null until bind() and again after unBind().
	 */
	private OutputStream m_SocketOutputStream;
		
	private Hashtable    m_RequestHeaders;
	/**
	 * Entries are "name=value" strings built by the add, insert and replace methods.
	 */
	private LinkedList   m_Arguments;

	/**
	 * Holds the full request text plus body assembled by send().
	 */
	private HttpOutputStream    m_HttpFormOutputStream;
	/**
	 * POST body: callers write it through getOutputStream(), and send() replaces it with argument
	 * XML when arguments exist.
	 */
	private HttpOutputStream    m_BodyStream;
	
	private String       m_stMethod;
	private String       m_stPath;
	
	private String       m_stHost;
	private int          m_nPort;
	
	/**
	 * setVersion() keeps it within 0.9 to 1.1; it decides whether the Host header is added and
	 * whether any headers are written.
	 */
	private float        m_fHttpVersion;
	
	private Socket       m_Socket;

	/************************************************************************/
	/* Methods																*/
	/************************************************************************/
	public HttpRequest(HttpForm fp_HttpForm)
	{
		
		m_HttpForm = fp_HttpForm;

		m_RequestHeaders   = new Hashtable();
		m_Arguments        = new LinkedList();
		m_HttpFormOutputStream = new HttpOutputStream(4096);
		m_BodyStream       = new HttpOutputStream(4096);
		
		m_SocketOutputStream = null;
		m_stMethod   = "POST";
		m_stPath     = "/";
		// The same defaults that HttpForm.disconnect() restores.
		m_stHost     = "127.0.0.1";
		m_nPort      = 4774;
		m_fHttpVersion = 1.1f;
		m_Socket     = null;

		this.clear();
		return;
	}

	
	/**
	 * Empties headers, arguments and both buffers; the method, path, host, port and socket are
	 * kept.
	 */
	public void clear()
	{
		m_RequestHeaders.clear();
		m_Arguments.clear();
		
		m_HttpFormOutputStream.reset();
		m_BodyStream.reset();
		
		return;
	}
	

	/**
	 * The whole request is built in m_HttpFormOutputStream and written to the socket in one go.
	 * That buffer is emptied first, so a second send without clear() sends only the new request.
	 */
	public boolean send(StringBuffer fp_stErrorString)
	{
		boolean bOK = false;

		try
		{
			// HTTP method + path
			m_HttpFormOutputStream.reset();
			// The request line starts with the method and path; the query and the version follow.
			m_HttpFormOutputStream.write(m_stMethod+" "+m_stPath);
			
			// GET arguments
			if( m_stMethod.equals("GET") && false==m_Arguments.isEmpty() )
			{
				m_HttpFormOutputStream.write("?");
				ListIterator arguments = m_Arguments.listIterator(0);
				while(arguments.hasNext())
				{
					String stArgument = (String)arguments.next();
					// The name and the value are encoded apart, so the '=' between them stays.
					int nEqualsIdx = stArgument.indexOf('=');
					// Splits at the first '=', so the argument "a=b=c" goes out as a=b%3Dc.
					if (nEqualsIdx != -1)
						stArgument = URLEncoder.encode(stArgument.substring(0, nEqualsIdx),"utf-8") + "=" + URLEncoder.encode(stArgument.substring(nEqualsIdx + 1),"utf-8");
					else
						stArgument = URLEncoder.encode(stArgument,"utf-8");
					// Each argument ends with '&': "a=1" and "b=x y" become a=1&b=x+y&, and the
					// rewind below drops the last '&'.
					m_HttpFormOutputStream.write(stArgument+"&");
				}
				// At least one argument was written, so the buffer never shrinks below the request
				// line.
				m_HttpFormOutputStream.rewind(1);
			}
				
			// HTTP version
			m_HttpFormOutputStream.write(" HTTP/"+Float.toString(m_fHttpVersion)+"\r\n");
			
			// HTTP headers
			if( m_stMethod.equals("GET") && false==m_Arguments.isEmpty() )
			{
				// A GET with a query carries no body, so any content-length left from an earlier
				// send() is dropped.
				m_RequestHeaders.remove("content-length");
				m_RequestHeaders.put("content-type","application/x-www-form-urlencoded");
				m_RequestHeaders.put("content-encoding","utf-8");
			}

			// Change our user agent
			this.setRequestHeader("user-agent", "tqserverconnection");
			// These fixed headers overwrite any caller value stored under the same key on every
			// send.
			this.setRequestHeader("accept", "text/xml");
			
			// If http version is 1.1 set the host header
			if(m_fHttpVersion>=1.1f ) m_RequestHeaders.put("host",m_stHost+":"+Integer.toString(m_nPort));
			
			// Headers set during send() stay in m_RequestHeaders afterwards, so a later send()
			// with another method still carries them unless they are removed.
			if(m_stMethod.equals("POST"))
			{
				// Define content-type
				this.setRequestHeader("content-type", "text/xml");
				this.setRequestHeader("content-encoding", "utf-8");
				
				// Add arguments if any
				if(m_Arguments.size()!=0)
				{
					try
					{
						// Each argument becomes one Argument element holding a CDATA section, in
						// list order, followed by one Argument-Count element with the total: two
						// arguments give two Argument elements and a count of 2.
						DocumentBuilder docBuilder = DocumentBuilderServer.getDocumentBuilder(false);
						Document doc = docBuilder.newDocument();						
						Element rootTag = doc.createElement("TQServerExtensionArguments");
						doc.appendChild(rootTag);
						ListIterator arguments = m_Arguments.listIterator(0);
						int nArg=0;
						while(arguments.hasNext())
						{
							String stArgument = (String)arguments.next();
							Element argumentTag = doc.createElement("Argument");
							rootTag.appendChild(argumentTag);
							CDATASection argumentText = doc.createCDATASection(stArgument);
							argumentTag.appendChild(argumentText);
							nArg++;
						}
						Element argumentCountTag = doc.createElement("Argument-Count");
						rootTag.appendChild(argumentCountTag);
						Text argumentCountText = doc.createTextNode(String.valueOf(nArg));
						argumentCountTag.appendChild(argumentCountText);

						TreeToXML ttxml = new TreeToXML(doc, 1.0f, true);
						// The XML replaces anything written earlier through getOutputStream().
						m_BodyStream.reset();
						ttxml.write(m_BodyStream);
					}
					catch(ParserConfigurationException e)
					{
						throw new IOException("ParserConfigurationException in client while sending(POST): "+e.getMessage());
					}
				}				
				
				// The size of the body buffer in bytes, so multi-byte UTF-8 characters count by
				// their bytes. Without arguments this is the size of what callers wrote, or 0 if
				// they wrote nothing.
				this.setRequestHeader("content-length", Integer.toString(m_BodyStream.size()));
			}
				
			// Write headers
			if( false==m_RequestHeaders.isEmpty() && m_fHttpVersion>=1.0f )
			{
				// Headers come out in the Hashtable's key order, which need not match the order
				// they were set in; for version 0.9 none are written.
				Enumeration attrs = m_RequestHeaders.keys();
				while(attrs.hasMoreElements())
				{
					String attr = (String)attrs.nextElement();
					m_HttpFormOutputStream.write(attr+": "+m_RequestHeaders.get(attr)+"\r\n");
				}
			}
				
			// The blank line ending the header block is written even when no headers were.
			m_HttpFormOutputStream.write("\r\n");

			if(m_stMethod.equals("POST"))
			{
				// Write body
				m_BodyStream.writeTo(m_HttpFormOutputStream);
			}

			// Write out accumulated buffer
			m_HttpFormOutputStream.writeTo(m_SocketOutputStream);
			
			// Request line, headers and body reach the socket in one writeTo() and one flush(); a
			// failure before this point leaves bOK false.
			m_SocketOutputStream.flush();

			if(false!=TQDebug.bLogging)
				if(TQDebug.TQLogger.isLoggable(Level.FINEST))
				{
					TQDebug.TQLogger.finest(m_HttpFormOutputStream.toString("utf-8"));
				}

			bOK = true;
			
		} 
		catch (SocketException e) 
		{
			// SocketException is caught before its superclass IOException so each gets its own
			// prefix; the text names the peer of the bound socket.
			fp_stErrorString.append("SocketException: write failure for user at "+
					                 m_Socket.getInetAddress().getHostAddress() +
					                 ":" +
					                 m_Socket.getPort()+
					                 " - "+
					                 e.getMessage());
	    } 
		catch (IOException e)
		{
			fp_stErrorString.append("IOException: write failure for user at "+
					                 m_Socket.getInetAddress().getHostAddress() +
					                 ":" +
					                 m_Socket.getPort()+
					                 " - "+
					                 e.getMessage());
		}
	    
		return bOK;
	}


	/**
	 * Must be called before send(); the socket's output stream is fetched once here and reused for
	 * every send.
	 */
	public void bind(Socket fp_Socket) throws IOException
	{
		m_Socket   = fp_Socket;
		m_SocketOutputStream = fp_Socket.getOutputStream();
		return;
	}
	
	/**
	 * Closing a socket's output stream also closes the socket; a second call does nothing.
	 */
	public void unBind() throws IOException
	{
		if(m_SocketOutputStream!=null)	
		{	
			m_SocketOutputStream.close();
			m_SocketOutputStream = null;
			m_Socket = null;
		}
		return;
	}
	
	
	public OutputStream getOutputStream() throws IOException
	{
		// The body buffer itself, not a copy; clear() empties it, and send() replaces it when it
		// builds argument XML for a POST.
		return m_BodyStream;
	}
		
	public Hashtable getRequestHeaders()
	{
		// A copy, so edits to the returned table do not change the request.
		return new Hashtable(m_RequestHeaders);
	}

	public void clearRequestHeaders()
	{
		m_RequestHeaders.clear();
		return;
	}

	public String getRequestHeader(String fp_stKey)
	{
		return (String)(m_RequestHeaders.get(fp_stKey));
	}
	
	public void removeRequestHeader(String fp_stKey)
	{
		m_RequestHeaders.remove(fp_stKey);
		return;
	}

	public void setRequestHeader(String fp_stKey,String fp_stValue)
	{
		m_RequestHeaders.put(fp_stKey,fp_stValue);
		return;
	}
	
	// Arguments
	public void ClearArguments() throws IOException
	{
		m_Arguments.clear();
		return;
	}
	
	public void removeArgument(int fp_nIndex)
	{
		m_Arguments.remove(fp_nIndex);
		return;
	}

	public String getArgument(int fp_nIndex)
	{
		return (String)m_Arguments.get(fp_nIndex);
	}
	
	public void addArgument(String fp_stName,String fp_stValue)
	{
		String stArgument = fp_stName+"="+fp_stValue;
		m_Arguments.add(stArgument);
		return;
	}
	
	public void replaceArgument(int fp_nIndex,String fp_stName,String fp_stValue)
	{
		String stArgument = fp_stName+"="+fp_stValue;
		// Removes, then inserts at the same index, so the index must name an existing argument:
		// with 2 arguments, index 2 throws IndexOutOfBoundsException.
		m_Arguments.remove(fp_nIndex);
		m_Arguments.add(fp_nIndex,stArgument);
		return;
	}
	
	public void insertArgument(int fp_nIndex,String fp_stName,String fp_stValue)
	{
		String stArgument = fp_stName+"="+fp_stValue;
		// Unlike replaceArgument(), the index may equal the count, which appends the argument.
		m_Arguments.add(fp_nIndex,stArgument);
		return;
	}
	
	public int getArgumentsCount()
	{
		return m_Arguments.size();
	}

	public String getMethod()
	{
		return m_stMethod;
	}
	
	public void setMethod(String fp_stMethod)
	{
		m_stMethod = fp_stMethod;
		return;
	}
	
	public void setPath(String fp_stPath)
	{
		m_stPath = fp_stPath;
		return;
	}
	
	public String getPath()
	{
		return m_stPath;
	}

	
	public void setHost(String fp_stHost)
	{
		m_stHost = fp_stHost;
		return;
	}

	public String getHost()
	{
		return m_stHost;
	}
	
	public void setPort(int fp_nPort)
	{
		m_nPort = fp_nPort;
		return;
	}
	
	public int getPort()
	{
		return m_nPort;
	}
	
	public void setVersion(float fp_fVersion)
	{
		// Values outside 0.9 to 1.1 are ignored, and the current version stays.
		if(fp_fVersion>=0.9f && fp_fVersion<=1.1f)
			m_fHttpVersion = fp_fVersion;
		return;
	}
	
	public float getVersion()
	{
		return m_fHttpVersion;
	}	
}
