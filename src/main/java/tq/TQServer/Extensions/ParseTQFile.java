package tq.TQServer.Extensions;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;

import org.xml.sax.AttributeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import tq.TQServer.HttpException;
import tq.TQServer.Services.JDCConnectionManager.JDCPreparedStatement;
import tq.utils.StringConverter;
import tq.utils.TQDebug;

/**
 * This will perform a series of actions on a the JDBC database connection - Generate SQL statements which will insert the
 * information from the TQ file into the database.
 * 
 */
public class ParseTQFile extends DefaultHandler 
  implements ContentHandler, DTDHandler, ErrorHandler, DeclHandler, LexicalHandler, DocumentHandler
{
  
  /** Features. */
  protected static final String NAMESPACES_FEATURE_ID = "http://xml.org/sax/features/namespaces";

  /** Features. */
  protected static final String VALIDATION_FEATURE_ID = "http://xml.org/sax/features/validation";

  /** Features. */
  protected static final String SCHEMA_VALIDATION_FEATURE_ID = 
    "http://apache.org/xml/features/validation/schema";

  /** Features. */
  protected static final String SCHEMA_FULL_CHECKING_FEATURE_ID = 
    "http://apache.org/xml/features/validation/schema-full-checking";

  /** Properties. */
  protected static final String LEXICAL_HANDLER_PROPERTY_ID = 
    "http://xml.org/sax/properties/lexical-handler";

  /** Default parser name. */
  protected static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";

  /** Default namespaces support (true). */
  protected static final boolean DEFAULT_NAMESPACES = true;

  /** Default validation support (true). */
  protected static final boolean DEFAULT_VALIDATION = true;

  /** Default Schema validation support (true). */
  protected static final boolean DEFAULT_SCHEMA_VALIDATION = true;

  /** Default Schema full checking support (true). */
  protected static final boolean DEFAULT_SCHEMA_FULL_CHECKING = true;

  //
  // Data
  //

  /** SAX parser. */
  protected XMLReader parser = null;
  
  /** The statement we are using to insert the rows. */
  private JDCPreparedStatement m_PS = null;

  /** This will store GLOBAL table column types with which we'll generate the parameters for PreparedStatements
   *  for inserting data into tables. Used by the function GenerateParameterList() */
  private Hashtable m_TableDataTypes = null;
 
  /** List to contain the (upper-case) names of tables already created */
  private static ArrayList sm_CreatedTables = new ArrayList(50);

  /** Students for whom each row of a summary table is inserted once more. */
  private ArrayList m_ExtantStudents = null;
  
  /** Name of the root section element, taken from the file name */
  String TQDefSection = "";

  /** This will be the table name */
  String table_name = "";

  /** Column names, types, sizes and values of the current table */
  String[] column_name;
  String[] column_type;
  String[] column_size;
  String[] column_value;
  
  int column_count = 0;
  boolean IsTableCreated = false;
  boolean AllowTableToExist = false;

  /** Set when the file could not be parsed or its tables not created or filled */
  public boolean m_bParseFailed = false;
  
  String table_prefix = "";

  Statement stat;

  /**
   * Creates the current table unless it has already been created.
   * 
   * @return false if the table could not be created and may not already exist.
   */
  protected boolean CreateTable()
  {
    int i = 0;
    String s = null;
    int nRows = 0;
    boolean bOK = true;
    
    if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
      TQDebug.TQLogger.fine("create=" + table_name);
    
    if((true != sm_CreatedTables.isEmpty()) && (false != sm_CreatedTables.contains(table_name.toUpperCase())))
    {
      if(AllowTableToExist)
      {
        if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
          TQDebug.TQLogger.fine("Table " + table_name + " already exists");

        // sm_CreatedTables is static, so it is shared by every parse in the JVM. A table created
        // while parsing one file counts as already existing for later files. It holds upper-case
        // names, so the match ignores case.
        IsTableCreated = true;
      }
      else
      {
        if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
          TQDebug.TQLogger.fine("Table " + table_name + " has been created but is not allowed to exist (?)");
        bOK = false;
      }
    }
    else
    {
      try
      {
        s = "CREATE TABLE " + table_name + "(";
        
        for (i = 0; i < column_count; i++)
        {
          if(i != 0)
            s += ", ";
          
          // The XML type name is written unchanged as the SQL column type. Only int and integer
          // are written without a size, so every other column needs a size attribute. For example,
          // name "Title", type "varchar" and size "40" give "Title varchar(40)".
          if(   (column_type[i].compareToIgnoreCase("int") == 0)
            ||  (column_type[i].compareToIgnoreCase("integer") == 0)
            )
          s += column_name[i] + " "
            +  column_type[i];
          else
            s += column_name[i] + " "
            +  column_type[i] + "(" + column_size[i] + ")";
        }
        s += ")";
        
        // When we create a table, we need to store the data types associated with it.
        // This map is of the form {UPPERTABLENAME, {{COLUMN1,COLUMN2,...}, {DATATYPE1, DATATYPE2...}}}
        ArrayList columnNamesAndTypesForThisTable = new ArrayList(2); // Stores the column names and types for this table ONLY
        ArrayList columnNamesForThisTable = new ArrayList(column_count);
        ArrayList columnTypesForThisTable = new ArrayList(column_count);
        
        for(int j = 0; j < column_count; j++)
        {
          columnNamesForThisTable.add(new String(column_name[j]).toUpperCase().trim());
          columnTypesForThisTable.add(new String(column_type[j]).toUpperCase().trim());
        }
        
        columnNamesAndTypesForThisTable.add(columnNamesForThisTable);
        columnNamesAndTypesForThisTable.add(columnTypesForThisTable);
        
        // We make this and add it to the GLOBAL table of table names and column types,
        // so we can generate PreparedStatement parameters for this table.
        m_TableDataTypes.put(table_name.toUpperCase(), columnNamesAndTypesForThisTable);
        
        // Now execute the SQL command which creates the table.
        nRows = Utils.ExecuteSQL(m_PS.getJDCConnection(), s, new ArrayList(10), new ArrayList(10), new StringBuffer());
        // The CREATE is committed before any row is inserted into the new table.
        m_PS.commit();
        IsTableCreated = true;
        
        // We log the fact that this table is created.
        sm_CreatedTables.add(table_name.toUpperCase());
      }
      catch (HttpException e)
      {
        String ss = e.getMessage();
        
        if(AllowTableToExist)
        {
          if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
            TQDebug.TQLogger.fine("Table " + table_name + " assumed to exist.\n(" + ss + ")");
          IsTableCreated = true;
        }
        else
        {
          if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
            TQDebug.TQLogger.severe("Table " + table_name + " could not be created.\n(" + ss + ")");
          bOK = false;
        }
      }
    }
    
    return bOK;
  }

  //
  // Constructors
  //

  // TQDefSection = file name without path and its last four characters (the extension);
  //                the element of that name carries the table name.

  /** 
   *  Constructs.an XML document handler which creates JDBC statements to generate the tables
   *  defined in the XML definition file (indicated by the FileURI)
   *  
   *  @param fp_PS - for execution of JDBC SQL commands (insertion of rows, creating tables, etc)
   *  @param FileURI - the path and name of the XML file containing the data which will be used to add rows to the tables
   *  @param tablePrefix - replaces '%%ProductCourse%%' in table names and row values.
   *  @param fp_ExtantStudents - if not null and not empty, every row inserted into a summary table whose name
   *                             starts with the table prefix is inserted once more for each of these students,
   *                             with the LoginID value replaced by the student's login.
   *  @param allowTableToExist - whether a table that already exists (or cannot be created) is acceptable
   *  @param fp_TableDataTypes - {(Uppercasetablename, {columnnames, columntypes}), ...}
   */
  public ParseTQFile(JDCPreparedStatement fp_PS, String FileURI,
                     String tablePrefix, ArrayList fp_ExtantStudents,
                     boolean allowTableToExist,
                     Hashtable fp_TableDataTypes)
  {
    AllowTableToExist = allowTableToExist;
    
    // Prefix for table names
    table_prefix = tablePrefix;
    
    m_ExtantStudents = fp_ExtantStudents;
    m_TableDataTypes = fp_TableDataTypes;
    
    m_PS = fp_PS;
    
    // For example, "/data/tq/Courses.xml" gives "Courses". A name with no '/' is used whole, since
    // lastIndexOf returns -1. The last four characters are always dropped, so a file name shorter
    // than four characters throws StringIndexOutOfBoundsException.
    TQDefSection = FileURI.substring(FileURI.lastIndexOf("/") + 1);
    TQDefSection = TQDefSection.substring(0, TQDefSection.length() - 4);
    
    if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
      TQDebug.TQLogger.fine("Parsing TQFile - " + TQDefSection);
    
    // Check to see if this is a file on the file system or a URL.
    if (FileURI.indexOf("http") < 0 && FileURI.indexOf("file:") < 0)
    {
      // This test looks for "http" or "file:" anywhere in the string, not only at the start. A
      // path that merely contains "http" is passed on without the prefix.
      FileURI = "file:" + FileURI;
    }

    // Create parser
    try
    {
      // If the reader cannot be created, parser stays null. The first setFeature below then throws
      // NullPointerException out of the constructor, because only SAXException is caught there.
      parser = XMLReaderFactory.createXMLReader(DEFAULT_PARSER_NAME);
    }
    catch (Exception e)
    {
      if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
        TQDebug.TQLogger.severe("error: Unable to instantiate parser (" + DEFAULT_PARSER_NAME + ")");
    }

    // set parser features
    try
    {
      // Validation is requested, but error() ignores what the parser reports. Only fatal errors,
      // which fatalError rethrows, stop the parse.
      parser.setFeature(NAMESPACES_FEATURE_ID, DEFAULT_NAMESPACES);
    }
    catch (SAXException e)
    {
      if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
        TQDebug.TQLogger.severe("warning: Parser does not support feature (" + NAMESPACES_FEATURE_ID + ")");
    }
    
    try
    {
      parser.setFeature(VALIDATION_FEATURE_ID, DEFAULT_VALIDATION);
      
    }
    catch (SAXException e)
    {
      if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
        TQDebug.TQLogger.severe("warning: Parser does not support feature (" + VALIDATION_FEATURE_ID + ")");
    }
    
    try
    {
      parser.setFeature(SCHEMA_VALIDATION_FEATURE_ID, DEFAULT_SCHEMA_VALIDATION);
    }
    catch (SAXNotRecognizedException e) {
      // ignore
    }
    catch (SAXNotSupportedException e)
    {
      if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
        TQDebug.TQLogger.severe("warning: Parser does not support feature (" + SCHEMA_VALIDATION_FEATURE_ID + ")");
    }
    
    try
    {
      parser.setFeature(SCHEMA_FULL_CHECKING_FEATURE_ID, DEFAULT_SCHEMA_FULL_CHECKING);
    }
    catch (SAXNotRecognizedException e) {
      // ignore
    }
    catch (SAXNotSupportedException e)
    {
      if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
        TQDebug.TQLogger.severe("warning: Parser does not support feature (" + SCHEMA_FULL_CHECKING_FEATURE_ID + ")");

    }

    try
    {
      // External general and parameter entities are turned off, so the parser does not fetch the
      // content they name.
      parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
    }
    catch (SAXException e)
    {
      if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
        TQDebug.TQLogger.severe("warning: Parser does not support feature (http://xml.org/sax/features/external-general-entities)");
    }

    try
    {
      parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (SAXException e)
    {
      if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
        TQDebug.TQLogger.severe("warning: Parser does not support feature (http://xml.org/sax/features/external-parameter-entities)");
    }

    // parse file
    parser.setDTDHandler(this);
    parser.setErrorHandler(this);
    
    if(parser instanceof XMLReader)
    {
      parser.setContentHandler(this);
      try
      {
        parser.setProperty("http://xml.org/sax/properties/declaration-handler", this);
      }
      catch (SAXException e)
      {
        if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
          TQDebug.printStackTrace(e);
      }
      
      try
      {
        parser.setProperty(LEXICAL_HANDLER_PROPERTY_ID, this);
      }
      catch (SAXException e)
      {
        if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
          TQDebug.printStackTrace(e);
      }
    }
    else
    {
      ((Parser) parser).setDocumentHandler(this);
    }
    
    try
    {
      // The whole file is parsed and its rows are inserted inside the constructor. Callers read
      // m_bParseFailed once construction returns.
      parser.parse(FileURI);
    }
        // Every failure is logged and marks the file as failed for the caller.
    catch (org.xml.sax.SAXParseException e)
    {
      // A SAXException thrown from a handler method, for example a failed insert or an unknown
      // column, ends the parse and arrives here or below. Rows inserted before that point are not
      // removed here.
      m_bParseFailed = true;
      if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
        TQDebug.TQLogger.severe("error: Parse error occurred in " + FileURI + " - " + e.getMessage());
    } 
    catch (Exception e)
    {
      m_bParseFailed = true;
      if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
      {
        TQDebug.TQLogger.severe("error: Parse error occurred - " + e.getMessage());
        TQDebug.printStackTrace(e);
      }
    }
    
  }

  //
  // DocumentHandler methods
  //
  
  /**
   * setOutput
   * 
   * @param stream Output stream.
   * @param encoding Encoding.
   * 
   *  @exception java.io.UnsupportedEncodingException The encoding is unsupported by this JVM.
   */
  public void setOutput(OutputStream stream, String encoding)
    throws UnsupportedEncodingException
  {
  }

  /**
   * setOutput
   * 
   * @param writer Writer.
   */
  public void setOutput(Writer writer)
  {
  }

  /**
   * setDocumentLocator
   * 
   * @param locator Document locator.
   */
  public void setDocumentLocator(Locator locator)
  {
  }
  
  /**
   * Start document.
   * 
   * @throws SAXException Thrown by handlers to signal an error.
   */
  public void startDocument ()
    throws SAXException
  {
  }
    
    
  public void processingInstruction (String target, String data)
    throws SAXException
  {
  }
  
  public void characters (char[] ch, int offset, int length)
    throws SAXException
  {
  }
  
  public void ignorableWhitespace (char[] ch, int offset, int length)
    throws SAXException
  {
  }
  
  public void endDocument ()
    throws org.xml.sax.SAXException
  {
  }
  
 
  public void startPrefixMapping (String prefix, String uri)
    throws SAXException
  {    
  }
  
  public void startElement (String uri, String localName, String qname, Attributes attributes)
    throws SAXException
  {
    
    // The root section element carries the table name.
    if(localName.compareTo(TQDefSection) == 0)
    {
      if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
      {
        TQDebug.TQLogger.fine("Start section");
        TQDebug.TQLogger.fine(table_prefix);
      }
      
      int length = attributes.getLength();
      
      for (int i = 0; i < length; i++) 
      {
        String attrLocalName = attributes.getLocalName(i);
        
        if(attrLocalName.compareTo("table_name") == 0)
        {
          table_name = attributes.getValue(i);
          
          // replaceFirst treats its first argument as a regular expression and its replacement as
          // a replacement pattern. A '$' or '\' in table_prefix is therefore interpreted rather
          // than copied. Only the first placeholder is replaced.
          if(table_name.indexOf("%%ProductCourse%%") >= 0)
            table_name = table_name.replaceFirst("%%ProductCourse%%", table_prefix);            
          
          column_count = 0;
          // Each table_name attribute resets the column arrays to 50 slots. A section with more
          // than 50 column elements, or a row with more than 50 attributes, indexes past the end
          // and throws ArrayIndexOutOfBoundsException.
          column_name = new String[50];
          column_type = new String[50];
          column_size = new String[50];
          column_value = new String[50];
          
        }
      }
    }
    else if(localName.compareTo("column") == 0)
    {
      int length = attributes.getLength();
      
      for (int i = 0; i < length; i++) 
      {
        String attrLocalName = attributes.getLocalName(i);
        
        if(attrLocalName.compareTo("name") == 0)
        {
          column_name[column_count] = attributes.getValue(i);
        }
        else if(attrLocalName.compareTo("type") == 0)
        {
          // The type is checked while the file is still being read. An unsupported type stops the
          // parse before any table is created.
          column_type[column_count] = attributes.getValue(i);
          
          // Reject data types that cannot be converted from XML strings.
          if(false == isSupportedDataType(column_type[column_count]))
          {            
            
            throw new SAXException("The data type '" + column_type[column_count] + "' is not currently supported by the TQ database");
          }
        }
        else if(attrLocalName.compareTo("size") == 0)
        {
          column_size[column_count] = attributes.getValue(i);
        }
      }
      
      // A column element counts even when it has none of the name, type or size attributes,
      // leaving nulls in that slot. The increment must follow the attribute loop, since the loop
      // writes to slot column_count.
      column_count++;
    }
    else if(localName.compareTo("row") == 0)
    {
      // Tables must be made before we can insert data into them.
      if(!IsTableCreated)
      {
        // The table is created lazily at the first row, once all column elements of the section
        // have been read.
        if(!CreateTable())
          throw new SAXException("Table " + table_name + " could not be created");
      }
      
      // If there is at least 1 attribute, we insert the row.
      int length = attributes.getLength();
      
      // A row needs at least one attribute, or the INSERT would list no columns.
      if(length <= 0)
      {
        throw new SAXException("Expected \"row\" tag for table \"" + table_name + "\" to have a number of attribute\\value pairs (at least one pair)");
      }
      
      ArrayList parameters = new ArrayList(length); // These are the prepared stmt parameter values.
      
      for (int i = 0; i < length; i++) 
      {
        // Row attributes overwrite column_name, which held the column definitions. This is
        // harmless only because CreateTable has already run above and copied those definitions
        // into m_TableDataTypes. Keep table creation ahead of this loop.
        column_name[i] = attributes.getLocalName(i);
        column_value[i] = attributes.getValue(i);
        
        if(column_value[i].indexOf("%%ProductCourse%%") >= 0)
          column_value[i] = column_value[i].replaceFirst("%%ProductCourse%%", table_prefix);            
      }
      
      // Insert the row
      int i = 0;
      
      
      String[] columnNames = new String[length];
      String[] columnValues = new String[length];
      
      // Create list of column names and values we can pass into a function to generate parameters
      //for this row of data to enter into a preparedstatement for this row.
      String s = "INSERT INTO " + table_name + " (";
      
      for (i=0; i < length; i++)
      {
        if(i != 0)
          s+= ", ";
        
        s += column_name[i];
        columnNames[i] = column_name[i];
        columnValues[i] = column_value[i];
      }
      
      s += ") VALUES (";
      
      for (i=0; i < length; i++)
      {
        if(i != 0)
          s+= ", ";
        
        s += "?";
      }
      
      s += ")";
      
      try
      {
        // Now we generate the list of parameters for the prepared statement.
        parameters = GenerateParameterList(m_TableDataTypes, table_name, columnNames, columnValues);
      }
      catch(HttpException e)
      {
        throw new SAXException(e.getMessage());
      }
        
      try
      {
        // Parameters follow the attribute order of the row, which is also the order of the column
        // names and placeholders in s. The row's attribute order therefore need not match the
        // column definition order.
        Utils.ExecutePreparedUpdate(m_PS, s, parameters.toArray());
      }
      catch(HttpException e)
      {
        String ss = e.getMessage();
        
        if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
          TQDebug.TQLogger.finest("SQL command \"" + s + "\" failed - " + ss);
        
        throw new SAXException(e.getMessage());
      }
      
      // For a summary table whose name starts with the table prefix, when extant students
      // were passed in, the same row is inserted once more for every extant student,
      // with that student's LoginID.
      if(   (null != table_prefix) 
         && (0 != table_prefix.length())
         && (table_name.toLowerCase().startsWith(table_prefix.toLowerCase()))
         && (table_name.toLowerCase().endsWith("summary"))
         && (null != m_ExtantStudents)
         && (false == m_ExtantStudents.isEmpty())
         )
      {
        // Find out which spot in the column_value string array has the LoginID attribute
        // value, as we will need to insert it for a single (product, course, login) triple.
        int j;
        // Stops at the first attribute named LoginID, ignoring case. j then indexes the
        // columnValues entry that is overwritten for each student. All other values are reused
        // unchanged.
        for(j=0; j < length; j++)
          if((null != columnNames[j]) && (true == columnNames[j].equalsIgnoreCase("LoginID")))
            break;
        
        if(j >= length)
        {
          throw new SAXException("Expected \"row\" tag for table \"" + table_name + "\" to have an attribute with the name "
             + "\"" + "LoginID" + "\"");
        }
        
        // Now assign LoginID for every extant student.
        for(i = 0; i < m_ExtantStudents.size(); i++)
        {
          // Each extant student entry is a String[] whose element 0 is used as the login. With
          // three students, each row of a matching summary table is inserted four times: once as
          // written and once per student.
          columnValues[j] = ((String[])(m_ExtantStudents.get(i)))[0];
          
          try
          {
            // Now we generate the list of parameters for the prepared statement.
            parameters = GenerateParameterList(m_TableDataTypes, table_name, columnNames, columnValues);
          }
          catch(HttpException e)
          {
            throw new SAXException(e.getMessage());
          }
          
          try
          {
            Utils.ExecutePreparedUpdate(m_PS, s, parameters.toArray());
          }
          catch(HttpException e)
          {
            String ss = e.getMessage();
            
            if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
              TQDebug.TQLogger.finest("SQL command \"" + s + "\" failed - " + ss);
            
            throw new SAXException(e.getMessage());
          }
        }
      }
    }
  }
  
  public void endElement (String uri, String localName, String qname)
    throws SAXException
  {
    if(localName.compareTo(TQDefSection) == 0)
    {
      // A section with columns but no rows gets its table created here at the section's end. A
      // section whose rows already created the table is skipped.
      if(!IsTableCreated)
      {
        if(!CreateTable())
          throw new SAXException("Table " + table_name + " could not be created");
      }
    }
  }
  
  public void endPrefixMapping (String prefix)
    throws SAXException
  {
    
  }
  
  public void skippedEntity (String name)
    throws SAXException
  {
  }
  
  
  //
  // DocumentHandler methods
  //
  
  /**
   * startElement
   * 
   * @param name
   * @param attributes
   * @throws SAXException
   */
  public void startElement(String name, AttributeList attributes)
    throws SAXException
  {
  }
  
  /**
   * endElement
   * 
   * @param name
   * @throws SAXException
   */
  public void endElement(String name)
    throws SAXException
  {
  }
  
  
  
  //
  // DTDHandler methods
  //
  
  /**
   * notationDecl
   * 
   * @param name
   * @param publicId
   * @param systemId
   * @throws SAXException
   */
  public void notationDecl(String name, String publicId, String systemId)
    throws SAXException
  {
    
  }
  
  /**
   * unparsedEntityDecl
   * 
   * @param name
   * @param publicId
   * @param systemId
   * @param notationName
   * @throws SAXException
   */
  public void unparsedEntityDecl(String name, String publicId, String systemId,
                                 String notationName)
    throws SAXException
  {
    
  }
  
  //
  // LexicalHandler methods
  //
  
  /**
   * startDTD
   * 
   * @param name
   * @param publicId
   * @param systemId
   * @throws SAXException
   */
  public void startDTD(String name, String publicId, String systemId)
    throws SAXException
  {
  }
  
  /**
   * startEntity
   * 
   * @param name
   * @throws SAXException
   */
  public void startEntity(String name)
    throws SAXException
  {
  }
  
  /**
   * startCDATA
   * 
   * @throws SAXException
   */
  public void startCDATA()
    throws SAXException
  {
  }
  
  /**
   * endCDATA
   * 
   * @throws SAXException
   */
  public void endCDATA()
    throws SAXException
  {
  }
  
  /**
   * comment
   * 
   * @param ch
   * @param start
   * @param length
   * @throws SAXException
   */
  public void comment(char[] ch, int start, int length)
    throws SAXException
  {
  }
  
  /**
   * endEntity
   * 
   * @param name
   * @throws SAXException
   */
  public void endEntity(String name)
    throws SAXException
  {
  }
  
  /**
   * endDTD
   * 
   * @throws SAXException
   */
  public void endDTD()
    throws SAXException
  {
  }
  
  //
  // DeclHandler methods
  //
  
  /**
   * elementDecl
   * 
   * @param name
   * @param contentModel
   * @throws SAXException
   */
  public void elementDecl(String name, String contentModel)
    throws SAXException
  {
  }
  
  /**
   * attributeDecl
   * 
   * @param eName
   * @param aName
   * @param type
   * @param valueDefault
   * @param value
   * @throws SAXException
   */
  public void attributeDecl(String eName, String aName, String type,
                            String valueDefault, String value)
    throws SAXException
  {
  }
  
  /**
   * internalEntityDecl
   * 
   * @param name
   * @param text
   * @throws SAXException
   */
  public void internalEntityDecl(String name, String text)
    throws SAXException
  {
  }
  
  /**
   * externalEntityDecl
   * 
   * @param name
   * @param publicId
   * @param systemId
   * @throws SAXException
   */
  public void externalEntityDecl(String name, String publicId, String systemId)
    throws SAXException
  {
  }
  
  //
  // ErrorHandler methods
  //
  
  /**
   * warning
   * 
   * @param ex
   * @throws SAXException
   */
  public void warning(SAXParseException ex)
    throws SAXException
  {
  }
  
  /**
   * error
   * 
   * @param ex
   * @throws SAXException
   */
  public void error(SAXParseException ex)
    throws SAXException
  {
  }
  
  /**
   * fatalError - Re-throw the error received from the parser.
   *   
   * @param ex
   * @throws SAXException
   */
  public void fatalError(SAXParseException ex)
    throws SAXException
  {
    // Rethrowing stops the parse immediately. The constructor catches it and sets m_bParseFailed.
    throw ex;
  }
  
  /** Converts a String value (representing data from an XML tqdefinition file)
   *  to a supported Java data type for insertion into the database, via a PreparedStatement.
   * 
   *  @param fp_stDataTypeName name of the data type of the string value (representing an XML attribute - a name associated with data from a TQ file)
   *  @param fp_stDataValue String value of the attribute data
   *  @return Object - Java object representing the data type best matching the stDataTypeName parameter,
   *                   or null if the value is null or the data type is not handled here.
   */
  public static Object convertToSupportedDataType(String fp_stDataTypeName, String fp_stDataValue)
  {
    // A null value becomes a null parameter whatever its type. A type name not handled below also
    // gives null, so this list must stay in step with isSupportedDataType. A null type name with a
    // non-null value throws NullPointerException.
    Object supportedTypeValue = null; // This will be the converted data value as an object of the
                                      // supported data type.
   
    if(null != fp_stDataValue) // NULL is a supported value regardless of its declared data type.
    {
      if(fp_stDataTypeName.equalsIgnoreCase("string"))
      {
        supportedTypeValue = StringConverter.unicodeToAscii(fp_stDataValue).toString();
      }

      else if(fp_stDataTypeName.equalsIgnoreCase("varchar"))
      {
        supportedTypeValue = StringConverter.unicodeToAscii(fp_stDataValue).toString();
      }
      
      else if(fp_stDataTypeName.equalsIgnoreCase("int") || fp_stDataTypeName.equalsIgnoreCase("integer"))
      {
        // A value that does not parse as the declared number type throws NumberFormatException. It
        // passes up through startElement and sets m_bParseFailed in the constructor.
        supportedTypeValue = new Integer(fp_stDataValue);
      }
      
      else if(fp_stDataTypeName.equalsIgnoreCase("long"))
      {
        supportedTypeValue = new Long(fp_stDataValue);
      }
      
      else if(fp_stDataTypeName.equalsIgnoreCase("short"))
      {
        supportedTypeValue = new Short(fp_stDataValue);
      }
      
      // Account for 'CHARACTER'
      else if(fp_stDataTypeName.equalsIgnoreCase("char") || fp_stDataTypeName.equalsIgnoreCase("character"))
      {
        supportedTypeValue = StringConverter.unicodeToAscii(fp_stDataValue).toString();
      }
      
      else if(fp_stDataTypeName.equalsIgnoreCase("boolean"))
      {
        // This gives true only for "true" in any letter case. Every other value, such as "1" or
        // "yes", gives false.
        supportedTypeValue = new Boolean(fp_stDataValue);
      }
      
      else if(fp_stDataTypeName.equalsIgnoreCase("byte"))
      {
        supportedTypeValue = new Byte(fp_stDataValue);
      }
      
      else if(fp_stDataTypeName.equalsIgnoreCase("bigdecimal"))
      {
        supportedTypeValue = new BigDecimal(fp_stDataValue);
      }
      
      else if(fp_stDataTypeName.equalsIgnoreCase("real"))
      {
        // 'real' is treated as a 'double'
        supportedTypeValue = new Double(fp_stDataValue);
      }
      
      else if(fp_stDataTypeName.equalsIgnoreCase("float"))
      {
        supportedTypeValue = new Float(fp_stDataValue);
      }
      
      else if(fp_stDataTypeName.equalsIgnoreCase("double"))
      {
        supportedTypeValue = new Double(fp_stDataValue);
      }
    }

    return supportedTypeValue;
  }
  
  /** This function will read in an XML data type name from a tq definition file and determine
   *  whether the data type is supported by TQ.  Supported data types are indicated in this
   *  function.
   *  
   *  @param fp_stDataTypeName string representation of a data type (as read in from a TQ file)
   *  @return boolean true if the data type is supported and false if this data type is not supported by TQ.
   */
  public static boolean isSupportedDataType(String fp_stDataTypeName)
  {
    boolean bIsSupportedDataType = false;
    
    // This must list exactly the types that convertToSupportedDataType converts, or accepted
    // columns would receive null parameters. A null type name throws NullPointerException.
    if
    (
           fp_stDataTypeName.equalsIgnoreCase("string")
        || fp_stDataTypeName.equalsIgnoreCase("varchar")
        || fp_stDataTypeName.equalsIgnoreCase("int")
        || fp_stDataTypeName.equalsIgnoreCase("integer")
        || fp_stDataTypeName.equalsIgnoreCase("long")
        || fp_stDataTypeName.equalsIgnoreCase("short")
        || fp_stDataTypeName.equalsIgnoreCase("char")
        || fp_stDataTypeName.equalsIgnoreCase("character")
        || fp_stDataTypeName.equalsIgnoreCase("boolean")
        || fp_stDataTypeName.equalsIgnoreCase("byte")
        || fp_stDataTypeName.equalsIgnoreCase("bigdecimal")
        || fp_stDataTypeName.equalsIgnoreCase("real")
        || fp_stDataTypeName.equalsIgnoreCase("float")
        || fp_stDataTypeName.equalsIgnoreCase("double")
    )
    {
      bIsSupportedDataType = true;
    }
    
    return bIsSupportedDataType;
  }
  
  /**
   *  @param fp_TableDataTypes - {(UPPERTABLENAME, ({COLUMN 1 NAME, COLUMN 2 NAME, ...}, {COLUMN 1 TYPE, COLUMN 2 TYPE, ...)), ...}
   */
  public static ArrayList GenerateParameterList(Hashtable fp_TableDataTypes, String fp_stTableName, String[] fp_ColumnNames, String[] fp_ColumnValues)
    throws HttpException
  {
    // Table names are looked up in upper case, matching the keys CreateTable stores, so the case
    // of the name in the file does not matter.
    ArrayList columnNamesAndTypesForThisTable = (ArrayList)fp_TableDataTypes.get(fp_stTableName.toUpperCase());
    // One parameter is added per value, in the order the values are given. fp_ColumnNames must be
    // at least as long as fp_ColumnValues.
    ArrayList parameters = new ArrayList(fp_ColumnValues.length);
    
    if(null != columnNamesAndTypesForThisTable)
    {
      ArrayList columnNamesForThisTable = (ArrayList)columnNamesAndTypesForThisTable.get(0);
      ArrayList columnTypesForThisTable = (ArrayList)columnNamesAndTypesForThisTable.get(1);
      
      // Now loop through each column value, converting it to an object of the correct data type - this will be put in the 
      // parameter list
      for(int i = 0; i < fp_ColumnValues.length; i++)
      {
        String stColumnValue = (null == fp_ColumnValues[i] ? null : fp_ColumnValues[i]);
        
        // Find this column name in our column names list, and get the corresponding type for this.
        int j = columnNamesForThisTable.indexOf(fp_ColumnNames[i].toUpperCase().trim());
        
        // Column names are compared upper-cased and trimmed. A row attribute that does not name a
        // defined column rejects the whole row.
        if(j < 0)
          throw new HttpException(500, "Unknown column name '"
                                  + fp_ColumnNames[i] + "' for table '" + fp_stTableName + "' - cannot convert parameters for "
                                  + "preparedstatement");
        
        // The types list is parallel to the names list, so index j from the names selects the
        // matching type.
        String stColumnType = ((String)(columnTypesForThisTable.get(j))).trim();

        // Convert the column value in question to a supported java data type
        // so it can be entered in for a prepared statement parameter.
        Object supportedTypeValue = convertToSupportedDataType(stColumnType, stColumnValue);
        
        // Finally, we put the converted value in the parameter list in the order in which it was read
        // in from the XML tqdefinition file
        parameters.add(supportedTypeValue);        
      }
    }
    else // there were no column names/types matching the one passed in - this is an internal error.
    {
      throw new HttpException(500, "Unknown table with name '" + fp_stTableName
                              + "' - cannot convert parameters for "
                              + "preparedstatement");
    }
    
    return parameters;
  }
  
}
