/*
 * Returns the rows of TQProductsAndCourses that a logged-on user may see, as an XML RowSet.
 * initRequest checks the logged-on header and a single name=value argument, and passes the value
 * on as the encoded user name. getProductsAndCourses reads every product/course row, then looks up
 * a per-course visibility flag for the decoded user and, failing that, for "default". It then
 * writes properties, column metadata and only the visible rows into fp_DOC. One prepared statement
 * is reused for all these queries and closed before the method returns.
 */
package tq.TQServer.Extensions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import tq.TQServer.HttpClassProcessor;
import tq.TQServer.HttpException;
import tq.TQServer.HttpInputStream;
import tq.TQServer.HttpOutputStream;
import tq.TQServer.Services.JDCConnectionManager.JDCPreparedStatement;
import tq.utils.ManagePassword;
import tq.utils.TQDebug;

//
// class to extract data from the TQProductsAndCourses table
public class GetProductsAndCourses implements HttpClassProcessor
{
    @Override
    public void initRequest(Document fp_DOC, HttpInputStream fp_In) throws HttpException
    {
       if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
       {
           TQDebug.TQLogger.fine("!!!!!!!!!!!!!!!!!!!!! GetProductsAndCourses !!!!!!!!!!!!!!!!!!!!!!!!!");
       }
       Boolean bLoggedOn = Boolean.valueOf(fp_In.getHeader("logged-on"));
       if (true == bLoggedOn)
       {
          // Exactly one argument is accepted; its value is everything after the first '=', e.g.
          // "1=abc" gives "abc".
          final ArrayList arguments = Utils.getArguments(fp_In);
          if (1 == arguments.size())
          {
              String   stEncryptedUserName     = null;

              String stArgument = (String)arguments.get(0);
              int nQueryIdx = stArgument.indexOf('=');
              if (nQueryIdx != -1)
              {
                  //
                  // Extract the value component of the argument
                  //
                  stEncryptedUserName = stArgument.substring(nQueryIdx + 1);
                  
                  if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
                  {
                     TQDebug.TQLogger.fine("GetProductsAndCourses - UserName:"+stEncryptedUserName);
                  }
                  // The returned document is ignored here; the result is what gets appended to
                  // fp_DOC.
                  getProductsAndCourses(fp_DOC, fp_In, stEncryptedUserName);
              } 
              else
              {
                  throw new HttpException(4008, "Invalid argument to GetProductsAndCourses extension class: " + stArgument);
              }
          }
          else
          {
              throw new HttpException(4008, "GetProductsAndCourses extension class requires a single user name");
          }
       }
       else
       {
           throw new HttpException(4008,"Not Logged on");
       }
    }

    @Override
    public void processRequest(Document fp_DOC, HttpOutputStream fp_HttpOut) throws IOException
    {
    }

    @Override
    public void processRequest(HttpOutputStream fp_HttpOut) throws IOException
    {
    }
    //
    // Do the work
    //
    private Document getProductsAndCourses(Document fp_DOC, HttpInputStream fp_In, String fp_stEncryptedUserName) throws HttpException
    {
        // This single statement object is passed to every Utils.ExecutePreparedQuery call below.
        JDCPreparedStatement stmt = new JDCPreparedStatement(true);
        try
        {
            final String stCommand = "SELECT ShortProduct, ShortCourse, LongProduct, Longcourse, ProductFolder, CourseFolder, Unit, Title, DefaultCourseFlag, CourseOrder, CourseType, Audience, KeyResults from TQProductsAndCourses";
            //
            // Decode the UserName
            //
            final ManagePassword   managePassword = new ManagePassword();
            // The decoded name, not the encoded one, is the LoginID bound in every visibility
            // query.
            final String           stUserName = managePassword.Decode(fp_stEncryptedUserName);

            ArrayList   TQProductsAndCoursesData         = new ArrayList(20);
            ArrayList   TQProductsAndCoursesColumnNames  = new ArrayList(14);

            // Each entry of TQProductsAndCoursesData is read as a String[] in SELECT order, so
            // index 0 is ShortProduct and 1 is ShortCourse; the column names list feeds the
            // metadata written later.
            int nRows   = Utils.ExecutePreparedQuery(stmt, stCommand, null, TQProductsAndCoursesData, TQProductsAndCoursesColumnNames);

            // With no product rows nothing is appended and fp_DOC is returned unchanged.
            if (0 < nRows)
            {
                //
                // Now cycle through the rows of the TQProductsAndCourses table and see whether anything is disabled and, if so,
                // don't include it in the result.
                //
                int nVisibleRows = 0;
                // nTotalRows keeps the product row count because nRows is reused below for each
                // visibility query's result.
                final int nTotalRows        = nRows;
                // IsVisible[i] holds the decision for product row i, which the data loop later
                // uses to skip hidden rows.
                final boolean[] IsVisible = new boolean[nRows];
                final ArrayList data          = new ArrayList(20);
                final ArrayList columnNames   = new ArrayList(14);
                String stUser = null;
                for (int i = 0; i < nTotalRows; i++)
                {
                    //
                    // Prepare to check Visibility
                    //
                    try
                    {
                        // The table name is built from the row's short names, e.g. ShortProduct
                        // "AB" and ShortCourse "CD" give "Select Flag from ABCDCourseVisibility
                        // where LoginID=?"; only the login ID is a bound parameter.
                        final String s = new StringBuffer("Select Flag from ")
                            .append(((String[])TQProductsAndCoursesData.get(i))[0])
                            .append(((String[])TQProductsAndCoursesData.get(i))[1])
                            .append("CourseVisibility where LoginID=?")
                            .toString();

                        //
                        // This may throw an exception if no CourseVisibility table is found!
                        //
                        stUser = stUserName;

                        // Both lists are cleared before every query because they are shared across
                        // rows and across the user and default lookups.
                        data.clear();
                        columnNames.clear();
                        nRows   = Utils.ExecutePreparedQuery(stmt, s, new Object[]{stUser}, data, columnNames);

                        // Lookup order is the user's own record, then the "default" record, then
                        // visible by default; when a record exists, only its first row's Flag
                        // counts and only the exact text "1" shows the row.
                        if (nRows <= 0)
                        {
                            //
                            // Maybe this value can be found under a 'default user'
                            //
                            stUser = "default";

                            data.clear();
                            columnNames.clear();
                            nRows = Utils.ExecutePreparedQuery(stmt, s, new Object[]{stUser}, data, columnNames);

                            if (nRows <= 0)
                            {
                                //
                                // Well Nope, so we allow access to the resource
                                //
                                IsVisible[i] = true;
                                nVisibleRows++;
                            }
                            else
                            {
                                //
                                // A Visibility record was found for the 'default' user.
                                //
                                if (((String[]) data.get(0))[0].compareTo("1") == 0)
                                {
                                    IsVisible[i] = true;
                                    nVisibleRows++;
                                }
                                else
                                {
                                    // A default record whose Flag is anything but "1" hides the
                                    // row, since the user had no record of their own to override
                                    // it.
                                    IsVisible[i] = false;
                                }
                            }
                        }
                        else
                        {
                            //
                            // A Visibility record was found for the user.
                            //
                            if (((String[]) data.get(0))[0].compareTo("1") == 0)
                            {
                                IsVisible[i] = true;
                                nVisibleRows++;
                            }
                            else
                            {
                                // The user's own record decides alone; the "default" record is
                                // never consulted once a user record exists.
                                IsVisible[i] = false;
                            }
                        }
                    }
                    catch (HttpException e)
                    {
                        // A failed visibility query for any row fails the whole request with code
                        // 4002 instead of hiding or showing that row; stUser in the message tells
                        // whether the user or "default" was being tried.
                        String ss = e.getMessage();
                        ss = new StringBuffer("Attempt to get Flag from ")
                            .append(((String[])TQProductsAndCoursesData.get(i))[0])
                            .append(((String[])TQProductsAndCoursesData.get(i))[1])
                            .append("CourseVisibility where LoginID='")
                            .append(stUser).append("'")
                            .append(" returned an error (").append(ss).append(")")
                            .toString();
                        
                        if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
                        {
                            TQDebug.TQLogger.severe(ss);
                        }

                        throw new HttpException(4002, ss);
                    }
                }
                //
                // The prepared statement is no longer needed
                //
                stmt.close();
                // Setting stmt to null stops the finally block from closing it a second time.
                stmt = null;
                // If every row is hidden no RowSet is written and fp_DOC stays empty.
                if (nVisibleRows > 0)
                {
                    //
                    // Create the XML document
                    //
                    final Element    root        = fp_DOC.createElement("RowSet");
                    fp_DOC.appendChild(root);
                    //
                    // Create a place to put the properties tag
                    //
                    final Element properties = fp_DOC.createElement("properties");
                    root.appendChild(properties);
                    // The command
                    final Element command = fp_DOC.createElement("command");
                    properties.appendChild(command);
                    // The text for the command
                    final CDATASection commandText = fp_DOC.createCDATASection("GetProductsAndCourses");
                    command.appendChild(commandText);
                    
                    // The max rows
                    final Element maxRows = fp_DOC.createElement("max-rows");
                    properties.appendChild(maxRows);
                    // The text for the max rows
                    final Text maxRowsText = fp_DOC.createTextNode(Integer.toString(nVisibleRows));
                    maxRows.appendChild(maxRowsText);
                    
                    // Taken from the main query's column names, not from the visibility queries,
                    // whose lists were reused and cleared.
                    final int nColumnCount = TQProductsAndCoursesColumnNames.size();
    
                    //
                    // Create the metadata section
                    //
                    Element      column_count;
                    Element      metadata;
                    Text         colCountText;
                    Element      column_definition;
                    Element      column_name;
                    Text         colNameText;
                    Element      column_index;
                    Text         colIndexText;
                    String       stTextData = null;
                    metadata = fp_DOC.createElement("metadata");
                    root.appendChild(metadata);
    
                    column_count = fp_DOC.createElement("column-count");
                    metadata.appendChild(column_count);
    
                    colCountText = fp_DOC.createTextNode(Integer.toString(nColumnCount));
                    stTextData = colCountText.getData();
                    column_count.appendChild(colCountText);
    
                    for (int i = 0; i < nColumnCount; i++)
                    {
                        //
                        // Create document elements
                        //
                        column_definition = fp_DOC.createElement("column-definition");
                        metadata.appendChild(column_definition);
                        // Add the column index
                        stTextData = Integer.toString(i + 1);
                        column_index = fp_DOC.createElement("column-index");
                        column_definition.appendChild(column_index);
                        colIndexText = fp_DOC.createTextNode(stTextData);
                        column_index.appendChild(colIndexText);
                        // Add the column name
                        stTextData = (String) TQProductsAndCoursesColumnNames.get(i);
                        column_name = fp_DOC.createElement("column-name");
                        column_definition.appendChild(column_name);
                        colNameText = fp_DOC.createTextNode(stTextData);
                        column_name.appendChild(colNameText);
                    }
    
                    //
                    // Create the data section
                    //
                    Element      edata;
                    Element      row;
                    Element      col;
                    CDATASection col_data;
                    edata = fp_DOC.createElement("data");
                    root.appendChild(edata);
    
                    // Rows keep the order the main query returned them in, with hidden ones
                    // skipped.
                    for (int i = 0; i < nTotalRows; i++)
                    {
                        if (IsVisible[i])
                        {
                            row = fp_DOC.createElement("row");
                            edata.appendChild(row);
    
                            for (int j = 0; j < nColumnCount; j++)
                            {
                                col = fp_DOC.createElement("col");
                                row.appendChild(col);
                                stTextData = ((String[]) TQProductsAndCoursesData.get(i))[j];
                                // A null value leaves an empty col element, so every row still has
                                // nColumnCount cells; other values are trimmed of surrounding
                                // whitespace and wrapped in CDATA.
                                if (stTextData != null)
                                {
                                    col_data = fp_DOC.createCDATASection(stTextData.trim());
                                    col.appendChild(col_data);
                                }
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            // Covers the paths that skip the close above: an exception, or a main query returning
            // no rows.
            if(null != stmt)
            {
                stmt.close();
            }
        }
        return fp_DOC;
    }
}
