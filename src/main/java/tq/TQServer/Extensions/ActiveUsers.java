/*
 * Answers an active-users request by filling the given DOM document with one row per identity in
 * Httpd.sm_Identities. initRequest checks the logged-on header and calls getActiveUsers. That
 * method holds the lock on the identities object, writes the row and column counts, then turns
 * each identity's ordered map of labelled TypeAndValue pairs from getProperties into column
 * elements. The processRequest overloads write nothing, so the document is the whole result.
 */
package tq.TQServer.Extensions;

import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import tq.TQServer.HttpClassProcessor;
import tq.TQServer.HttpException;
import tq.TQServer.HttpInputStream;
import tq.TQServer.HttpOutputStream;
import tq.TQServer.Httpd;
import tq.TQServer.Services.Identities.Identities;
import tq.utils.RES;
import tq.utils.StringConverter;
import tq.utils.TQDebug;

public class ActiveUsers implements HttpClassProcessor {
  // Methods

  public void initRequest(Document fp_DOC, HttpInputStream fp_In)
      throws HttpException
  {
  	if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE)) {
		TQDebug.TQLogger.fine("!!!!!!!!!!!!!!!!!!!!! ActiveUsers !!!!!!!!!!!!!!!!!!!!!!!!!!");
	}
    // Boolean.valueOf is true only for the text "true" in any case, so a missing header or any
    // other value raises the 4008 exception and adds nothing to the document.
    if (Boolean.valueOf(fp_In.getHeader("logged-on")).booleanValue())
      getActiveUsers(fp_DOC, fp_In.getSocket());
    else
      throw new HttpException(4008, "Not Logged on");
  }

  public void processRequest(Document fp_DOC, HttpOutputStream fp_HttpOut)
      throws IOException
  {
  }

  public void processRequest(HttpOutputStream fp_HttpOut) throws IOException {
  }

  /**
   * Pairs the label written to a column's type element ("String", "Date" or "int") with the value
   * written to its data element; both are strings, so dates and numbers are already text here.
   */
  private class TypeAndValue {
    public String m_stType;
    public String m_stValue;
    public TypeAndValue(String fp_stType, String fp_stValue) {
      m_stType = fp_stType;
      m_stValue = fp_stValue;
    }
  }

  private LinkedHashMap getProperties(Identities.Identity fp_ID) {
    // A LinkedHashMap keeps insertion order, so each row's columns come out in the order of the
    // puts below.
    LinkedHashMap info = new LinkedHashMap();

    info.put(RES.s("User ID"), new TypeAndValue("String", fp_ID.getLogonID()));
    info.put(RES.s("User name"), new TypeAndValue("String", fp_ID.
        getFullUserName()));
    info.put(RES.s("Client Configuration"), new TypeAndValue("String", fp_ID.
        getClientConfiguration()));
    info.put(RES.s("Administrator"), new TypeAndValue("String",
        String.valueOf(fp_ID.getIsAdministrator())));
    info.put(RES.s("Current Product"), new TypeAndValue("String", fp_ID.
        getShortProductName()));
    info.put(RES.s("Current Course"), new TypeAndValue("String", fp_ID.
        getShortCourseName()));
    info.put(RES.s("Product Usage Mode"), new TypeAndValue("String", fp_ID.
        getProductUsageMode()));

    // Only licence models -1, 0 and 1 add an entry; any other value adds none, leaving 11 entries
    // instead of 12.
    switch (fp_ID.getLicenceModel()) {
    case -1:
      info.put(RES.s("Licence Model"), new TypeAndValue("String", "none"));
      break;
    case 0:
      info.put(RES.s("Licence Model"), new TypeAndValue("String", "Concurrent"));
      break;
    case 1:
      info.put(RES.s("Licence Model"), new TypeAndValue("String", "Pay-By-User"));
      break;
    }

    info.put(RES.s("User Creation Date"),
             new TypeAndValue("Date", fp_ID.getCreationDate()));
    info.put(RES.s("Logon Date"),
             new TypeAndValue("Date", fp_ID.getDateOfThisLogon()));

    info.put(RES.s("Client Address"),
             new TypeAndValue("String",
                              String.valueOf(fp_ID.getSocket().getInetAddress().
        getHostAddress())));
    info.put(RES.s("Client Port Number"),
             new TypeAndValue("int", String.valueOf(fp_ID.getSocket().getPort())));

    return info;
  }

  private void getActiveUsers(Document fp_DOC, Socket fp_Socket) throws
      HttpException {
    // synchronize -- Httpd.sm_Identities
    synchronized (Httpd.sm_Identities) {
    	// The lock is held across size(), getIdentity and the iteration, so the row count and the
    	// rows are all read under one lock.
    	int nRows = Httpd.sm_Identities.size();

      Element root;
      Element row_count;
      Text rowCountText;
      Element column_count;
      Text columnCountText;
      Iterator it;
      LinkedHashMap properties;

      // root element
      root = fp_DOC.createElement("ActiveUsers");
      // A DOM document takes only one document element, so this throws a DOMException if fp_DOC
      // already has one; the caller must pass an empty document.
      fp_DOC.appendChild(root);

      // Create <row_count> element and add it to root
      row_count = fp_DOC.createElement("row-count");
      root.appendChild(row_count);

      // Create <row_count> text node and add it to <row_count>
      rowCountText = fp_DOC.createTextNode(Integer.toString(nRows));
      row_count.appendChild(rowCountText);

      // Create <column_count> element and add it to root
      column_count = fp_DOC.createElement("column-count");
      root.appendChild(column_count);

      // Create <column_count> text node and add it to <column_count>
      columnCountText =
          fp_DOC.
          createTextNode(Integer.toString(getProperties(Httpd.sm_Identities.
          getIdentity(fp_Socket)).size()));
      column_count.appendChild(columnCountText);

      // Fill in the data
      for (it = Httpd.sm_Identities.getAllIdentities();
           it.hasNext(); ) {
        // Create row element and add it to root
        Element row = fp_DOC.createElement("row");
        root.appendChild(row);

        // Each identity yields one row, e.g. three identities give row-count 3 and three row
        // elements.
        properties = getProperties( (Identities.Identity) it.next());
        for (Iterator p = properties.keySet().iterator(); p.hasNext(); ) {
          String stKey = (String) p.next();

          Element column = fp_DOC.createElement("column");
          row.appendChild(column);

          Element column_name = fp_DOC.createElement("name");
          column.appendChild(column_name);

          // Names and data go in CDATA sections, so characters such as < or & in them need no
          // escaping.
          CDATASection columnNameText = fp_DOC.createCDATASection(StringConverter.
              unicodeToAscii(stKey).toString());
          column_name.appendChild(columnNameText);

          Element column_type = fp_DOC.createElement("type");
          column.appendChild(column_type);

          Text columnTypeText = fp_DOC.createTextNode( ( (TypeAndValue)
              properties.get(stKey)).m_stType);
          column_type.appendChild(columnTypeText);

          Element column_data = fp_DOC.createElement("data");
          column.appendChild(column_data);
          CDATASection columnDataText = fp_DOC.createCDATASection(
              StringConverter.
              unicodeToAscii( ( (TypeAndValue) properties.get(stKey)).m_stValue).
              toString());
          column_data.appendChild(columnDataText);
        }
      }
    } //synchronize -- Httpd.sm_Identities
  }

}
