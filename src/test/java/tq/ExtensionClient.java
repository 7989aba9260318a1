package tq;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

import tq.TalkToTQServer.HttpForm.HttpForm;

/**
 * One client connection to a server, calling its extensions through the
 * project's own HttpForm.
 */
public class ExtensionClient implements Closeable
{
	public final HttpForm m_Form;
	public Document m_Doc;

	public ExtensionClient(int fp_nPort) throws IOException
	{
		Socket socket = new Socket();
		// The connect gives up after 5 s.
		socket.connect(new InetSocketAddress("127.0.0.1", fp_nPort), 5000);
		m_Form = new HttpForm(socket, 30000, "/class-bin/tq.TQServer.Extensions.");
	}

	public static String encode(String fp_stText)
	{
		return Base64.getEncoder().encodeToString(fp_stText.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Calls the extension with name=value arguments.
	 * @return the root tag of the XML answer, or "E" and the exception code
	 */
	public String call(String fp_stExtension, String... fp_stArgs) throws IOException
	{
		StringBuffer stError = new StringBuffer();
		// The path is set per call, so one client can call several extensions.
		m_Form.setPath("/class-bin/tq.TQServer.Extensions." + fp_stExtension);
		for (int i = 0; i < fp_stArgs.length; i++)
			m_Form.addRequestArgument("arg" + i, fp_stArgs[i]);
		// A transport failure throws with the extension's name. An exception code from the server
		// comes back as "E" plus the code, such as "E4008".
		if (!m_Form.send(stError) || !m_Form.receive(stError))
			throw new IOException(fp_stExtension + ": " + stError);
		if (m_Form.getExceptionCode() != 0)
			return "E" + m_Form.getExceptionCode();
		// m_Doc is replaced only by an answer without an exception code, and text() reads it.
		m_Doc = (Document)m_Form.getContent(null);
		return m_Doc.getDocumentElement().getTagName();
	}

	/** Sends a request as it is written, as another HTTP client does; the answer's head and body */
	public static String raw(int fp_nPort, String fp_stRequest) throws IOException
	{
		try (Socket socket = new Socket("127.0.0.1", fp_nPort))
		{
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(fp_stRequest.getBytes(StandardCharsets.UTF_8));
			InputStream in = socket.getInputStream();
			StringBuilder answer = new StringBuilder();
			// Bytes are read one at a time up to the blank line, so none of the body is consumed
			// with the head.
			for (int c; !answer.toString().endsWith("\r\n\r\n") && (c = in.read()) != -1; )
				answer.append((char) c);
			// The match is case-insensitive, and the first one wins. With no Content-Length only
			// the head is returned.
			Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(answer);
			if (length.find())
				answer.append(new String(in.readNBytes(Integer.parseInt(length.group(1))), StandardCharsets.UTF_8));
			return answer.toString();
		}
	}

	/** Logs on with a user name and password */
	public String logon(String fp_stUser, String fp_stPassword) throws IOException
	{
		// Both are Base64 encoded, as ManagePassword decodes them.
		return call("Logon", encode(fp_stUser), encode(fp_stPassword));
	}

	/** The text of the whole answer */
	public String text()
	{
		// All nested text of the answer is concatenated, then trimmed.
		return m_Doc.getDocumentElement().getTextContent().trim();
	}

	public void close()
	{
		m_Form.disconnect();
	}
}
