package tq.TQServer.Services.DocumentBuilderServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**********************************************************************************
/* Traverse the DOM tree and write the information to an output stream
/*********************************************************************************/

public class TreeToXML 
{
	/**
	 * Added once per nesting level.
	 */
	private static final String TAB = "    ";	
	private Document m_DOC = null;
	private StringBuffer m_stDTD = new StringBuffer(2048);
	/**
	 * Printed through Float.toString, so 1.0F appears as "1.0".
	 */
	private float m_fVersion = 1.0F; // defaults to 1.0
	private boolean m_bStandAlone = true; // defaults to standalone
	
	public TreeToXML(Document document, float fVersion, boolean bStandAlone)
	{
		m_DOC = document;
		m_fVersion = fVersion;
		m_bStandAlone = bStandAlone;
	}

	/**************************************************************************
	/* addLineToDTD 
	/* 	is used to add to the defined DTD for the document
	/**************************************************************************/
	
	public void addLineToDTD(String line)
	{
		// Each line gets a CRLF and is written unescaped, so the caller supplies complete DOCTYPE
		// syntax.
		m_stDTD.append(line + "\r\n");
	}
	/**************************************************************************
	/* write is the workhorse of this class
	/* . recursively walks the node tree and writes out all the elements.
	/* . The DTD is only written for a standalone document and only
	/*	if lines have been added to it.
	/**************************************************************************/
	public void write(OutputStream out) throws IOException
	{
		// UTF-8, the encoding a reader assumes when the heading names none
		PrintWriter myOut = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		// The heading comes first. The DTD follows only for a standalone document, and only if
		// lines were added.
		outputHeading(myOut, m_fVersion, m_bStandAlone);
		if (true == m_bStandAlone)
			outputDTD(myOut);	
		// A blank line separates the prolog from the root element.
		myOut.print("\r\n");
		// recurse on each child
		outputElement(myOut, m_DOC.getDocumentElement(), "");
		// The writer is flushed but not closed, so the caller's stream stays open.
		myOut.flush();
	}
	/**************************************************************************
	/* Add DTD if present
	/**************************************************************************/
	private void outputDTD(PrintWriter out)
	{
		if (0 != m_stDTD.length())
			out.print(m_stDTD.toString());
	}
	/**************************************************************************
	/* Add <?xml ... ?> heading
	/**************************************************************************/
	private void outputHeading(PrintWriter out, float fVersion, boolean bStandAlone)
	{
		// For 1.0F and true this prints <?xml version="1.0" standalone="yes"?> and a CRLF. No
		// encoding is declared, which matches the UTF-8 writer.
		out.print("<?xml version=\""+Float.toString(fVersion)+"\" standalone=\""+ (true==bStandAlone?"yes\"":"no\"")+"?>"+"\r\n");
	}
	/**************************************************************************
	/* Add non-empty Elements
	/**************************************************************************/
	private void outputElement(PrintWriter out, Element node, String indent)
	{
		// Every element gets separate open and close tags, even with no children; an empty root
		// "a" prints "<a>" and "</a>" on two lines.
		out.print(indent + "<" + node.getTagName());

		// now print the attributes
		NamedNodeMap nm = node.getAttributes();
		for ( int i = 0 ; i < nm.getLength() ; i++ )
		{
			Attr attr = (Attr)nm.item(i);
			// Attribute values are escaped; names are written as they are.
			out.print(" " + attr.getName() + "=\"" + escape(attr.getValue()) + "\"");
		}
		out.print(">\r\n");
		NodeList list = node.getChildNodes();
		for ( int i = 0 ; i < list.getLength() ; i++ )
		{
			outputloop(out, list.item(i), indent + TAB );
		}
		out.print(indent + "</" + node.getTagName() + ">\r\n");
	}
	/**************************************************************************
	/* Add non-empty Text Nodes
	/**************************************************************************/
	private void outputText(PrintWriter out, Text node, String indent)
	{
		// The indent and line break written here become part of the text if the output is parsed
		// again.
		out.print(indent + escape(node.getData()) + "\r\n");
	}
	/**************************************************************************
	/* Replace the characters that XML gives a meaning in text and attributes
	/**************************************************************************/
	private static String escape(String fp_stText)
	{
		// '&' must be replaced first, otherwise the '&' in the entities produced later would be
		// escaped again. "a<b&c" becomes "a&lt;b&amp;c". Single quotes are left as they are.
		return fp_stText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	/**************************************************************************
	/* Add non-empty CDATASection
	/**************************************************************************/
	private void outputCDATASection(PrintWriter out, CDATASection node, String indent)
	{
		// The data is written unescaped, so it must not contain "]]>".
		out.print(indent + "<![CDATA[" + node.getData() + "]]>\r\n");
	}
	/**************************************************************************
	/* Add non-empty Comment Nodes
	/**************************************************************************/
	private void outputComment(PrintWriter out, Comment node, String indent)
	{
		// The spaces added around the data become part of the comment text when it is read back.
		out.print(indent + "<!-- " + node.getData() + " -->\r\n");
	}
	/**************************************************************************
	/* Add processing Instruction Nodes
	/**************************************************************************/
	private void outputProcessingInstructionNode(PrintWriter out, ProcessingInstruction node, String indent)
	{
		out.print(indent + "<?" + node.getTarget() + " " + node.getData() + "?>\r\n");
	}
	/**************************************************************************
	/* outputloop: loops through and builds the document
	/**************************************************************************/
	private void outputloop(PrintWriter out, Node node, String indent)
	{
		// Dispatches on node type. Only the types listed here are written as XML.
		switch (node.getNodeType())
		{
			case Node.ELEMENT_NODE :
				outputElement(out, (Element)node, indent);
				break;
			case Node.TEXT_NODE :
				outputText(out, (Text)node, indent);
				break;
			case Node.CDATA_SECTION_NODE :
				outputCDATASection(out, (CDATASection)node, indent);
				break;
			case Node.COMMENT_NODE :
				outputComment(out, (Comment)node, indent);
				break;
			case Node.PROCESSING_INSTRUCTION_NODE :
			    outputProcessingInstructionNode(out, (ProcessingInstruction)node, indent);
			    break;
			default:
				// Any other node type, such as an entity reference, writes this literal line into
				// the output instead of throwing.
				out.print("Unknown node type: " + node.getNodeType() + "\r\n");
		}
	}
}
