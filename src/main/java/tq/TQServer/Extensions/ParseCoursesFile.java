/*
 * Parses an XML courses file with a SAX reader and gathers its contents into a CoursesDef made of
 * parallel arrays, one index per course. The constructor does all the work: it turns backslashes
 * into slashes, takes the product folder from the path, adds a file: scheme when needed, builds
 * and configures the reader, registers this object as its handlers and runs the parse. A tqcourses
 * element creates the arrays, each course element appends one entry, and the characters it
 * encloses become that course's long title. The HaveAttributes flag links these callbacks, and
 * m_bParseFailed is set when the parse throws.
 */
package tq.TQServer.Extensions;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Arrays;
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

import tq.utils.TQDebug;

public class ParseCoursesFile extends DefaultHandler implements ContentHandler, DTDHandler, ErrorHandler, DeclHandler, LexicalHandler, DocumentHandler 
{

   /**
    * SAX feature and property identifiers passed to setFeature and setProperty in the constructor;
    * the two schema ones are specific to Xerces.
    */
   protected static final String NAMESPACES_FEATURE_ID           = "http://xml.org/sax/features/namespaces";
   protected static final String VALIDATION_FEATURE_ID           = "http://xml.org/sax/features/validation";
   protected static final String SCHEMA_VALIDATION_FEATURE_ID    = "http://apache.org/xml/features/validation/schema";
   protected static final String SCHEMA_FULL_CHECKING_FEATURE_ID = "http://apache.org/xml/features/validation/schema-full-checking";
   protected static final String LEXICAL_HANDLER_PROPERTY_ID     = "http://xml.org/sax/properties/lexical-handler";

   /** Default parser name. */
   protected static final String  DEFAULT_PARSER_NAME              = "org.apache.xerces.parsers.SAXParser";
 
   /** Default Namespaces support (true). */
   protected static final boolean DEFAULT_NAMESPACES               = true;

   /** Default Validation support (true). */
   protected static final boolean DEFAULT_VALIDATION               = true;

   /** Default Schema support (true). */
   protected static final boolean DEFAULT_SCHEMA_VALIDATION        = true;

   /** Default schema full checking support (true). */
   protected static final boolean DEFAULT_SCHEMA_FULL_CHECKING     = true;
	
   /**
    * Reader built in the constructor and used for a single parse; it stays null if the reader
    * cannot be created.
    */
   protected XMLReader parser = null;

   /**
    * Attribute values of the course element being read; they are reset at each course start so
    * values from one course never carry into the next.
    */
   String location;
   String shortname;
   String unit;
   String ProductFolder;
   boolean isdefault = false;
   boolean HaveAttributes = false;
   String order ;
   String type ;
   String audience ;
   boolean keyresults ;

   /**
    * Parse result, created when the tqcourses element opens; it stays null until that element is
    * seen.
    */
   public CoursesDef CoursesData;

   /** Set when the courses file could not be parsed */
   public boolean m_bParseFailed = false;

   public ParseCoursesFile(String TheURI)
   {
       // Search backwards for / and get last to extract product folder
       String FileURI = BackToFront(TheURI);
       // Worked example: "C:\res\Engltt\courses.xml" becomes "C:/res/Engltt/courses.xml"; i is 13
       // (the last slash), the slash before that is at 6, so ProductFolder is "Engltt", the folder
       // that holds the file.
       int i = FileURI.lastIndexOf("/");
       int j = FileURI.substring(0,i-1).lastIndexOf("/");
       ProductFolder = FileURI.substring(j+1,i);

      // Add the file: scheme when the URI names neither http nor file:
      if(FileURI.indexOf("http") < 0 && FileURI.indexOf("file:") < 0)
      {
	  FileURI = "file:" + FileURI;
      }

      // Create the parser and set it's features
      try 
      {
	  parser = XMLReaderFactory.createXMLReader(DEFAULT_PARSER_NAME);
      } 
      catch (Exception e) 
      {
	  if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
	      TQDebug.TQLogger.severe ("error: Unable to instantiate parser (" +	 DEFAULT_PARSER_NAME + ")");
      }

      try 
      {
	  // Namespace processing must stay on, because startElement compares localName, which SAX
	  // fills in only when namespaces are enabled.
	  parser.setFeature(NAMESPACES_FEATURE_ID, DEFAULT_NAMESPACES);
      } 
      catch (SAXException e) 
      {
	  if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
	      TQDebug.TQLogger.severe ("warning: Parser does not support feature ("+NAMESPACES_FEATURE_ID+")");
      }

      try 
      {
	  parser.setFeature(VALIDATION_FEATURE_ID, DEFAULT_VALIDATION);
      } 
      catch (SAXException e) 
      {
	  if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
	      TQDebug.TQLogger.severe ("warning: Parser does not support feature ("+VALIDATION_FEATURE_ID+")");
      }

      try 
      {
	  // For the two schema features, an unrecognised feature is ignored silently and only an
	  // unsupported one is logged; in every case the parse still goes ahead.
	  parser.setFeature(SCHEMA_VALIDATION_FEATURE_ID, DEFAULT_SCHEMA_VALIDATION);
      } 
      catch (SAXNotRecognizedException e) 
      {
	  // ignore
      } 
      catch (SAXNotSupportedException e) 
      {
	  if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
	      TQDebug.TQLogger.severe ("warning: Parser does not support feature ("+SCHEMA_VALIDATION_FEATURE_ID+")");
      }

      try 
      {
	  parser.setFeature(SCHEMA_FULL_CHECKING_FEATURE_ID, DEFAULT_SCHEMA_FULL_CHECKING);
      } 
      catch (SAXNotRecognizedException e)
      {
	  // ignore
      } 
      catch (SAXNotSupportedException e) 
      {
	  if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
	      TQDebug.TQLogger.severe ("warning: Parser does not support feature ("+SCHEMA_FULL_CHECKING_FEATURE_ID+")");
      }

      // Registering as error handler routes fatal errors to fatalError, which rethrows them and so
      // ends the parse; validity errors go to error, which does nothing, so they do not stop it.
      parser.setDTDHandler(this);
      parser.setErrorHandler(this);


      if (parser instanceof XMLReader)
      {
	  // The content handler receives the startElement, characters and endElement calls that fill
	  // CoursesData.
	  parser.setContentHandler(this);
	  try 
	  {
	      // A failure to set the declaration or lexical handler property is only logged; the parse
	      // still runs without those callbacks.
	      parser.setProperty("http://xml.org/sax/properties/declaration-handler", this);
	  } 
	  catch (SAXException e) 
	  {
	      if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
		  TQDebug.printStackTrace (e);
	  }

	  try 
	  {
	      parser.setProperty(LEXICAL_HANDLER_PROPERTY_ID, this);
	  } 
	  catch (SAXException e) 
	  {
	      if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
		  TQDebug.printStackTrace (e);
	  }
      } 
      else 
      {
	  ((Parser)parser).setDocumentHandler(this);
      }


      // parse file
      try 
      {
	  // Every parse failure sets m_bParseFailed, and the object is still built, so callers must
	  // test that flag before using CoursesData.
	  parser.parse(FileURI);
      } 
      catch (SAXParseException e) 
      {
	  m_bParseFailed = true;
	  if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
	      TQDebug.TQLogger.severe ("error: Parse error occurred in " + FileURI + " - "+e.getMessage());
      } 
      catch (Exception e) 
      {
	  m_bParseFailed = true;
	  if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable (Level.SEVERE))
	  {
	      TQDebug.TQLogger.severe ("error: Parse error occurred - "+e.getMessage());
	      TQDebug.printStackTrace (e);
	  }
      }

   } // ParseCoursesFile

   public void setOutput(OutputStream stream, String encoding) throws UnsupportedEncodingException 
   {
   }

   public void setOutput(Writer writer) 
   {
   }

   public void setDocumentLocator(Locator locator)
   {}


   public void startDocument() throws SAXException 
   {
   }
   
   public void processingInstruction(String target, String data) throws SAXException 
   {
   }

   public void characters(char ch[], int start, int length) throws SAXException
   {
       if (HaveAttributes)
       {
	   // The parser may deliver one text run in several chunks, so each chunk is appended to the
	   // last course's title, not assigned.
	   String stPrevious = CoursesData.LongCourse[CoursesData.NumCourses-1];
	   CoursesData.LongCourse[CoursesData.NumCourses-1] = (stPrevious == null ? "" : stPrevious) + new String(ch, start, length);
	   // The combined title is rebuilt on every chunk so it ends up complete; for example,
	   // LongProduct "English" and the text "Grammar" give "English Grammar".
	   CoursesData.ProductCourseTitle[CoursesData.NumCourses-1] = CoursesData.LongProduct+" "+
	                                                              CoursesData.LongCourse[CoursesData.NumCourses-1];
       }
   }

   public void ignorableWhitespace(char ch[], int start, int length) throws SAXException
   {}
   

   public void endDocument() throws SAXException
   {}

   public void startPrefixMapping(String prefix,String uri) throws SAXException
   {}

   public void startElement(String namespaceURI, String localName,String qName, Attributes atts)
	   throws SAXException 
   {
       // Comparisons are exact and case-sensitive; elements other than tqcourses and course are
       // ignored here.
       if (localName.compareTo("tqcourses") == 0)
       {
	   // Each array starts with 50 slots and grows by doubling when a course element finds it
	   // full.
	   CoursesData = new CoursesDef();
	   CoursesData.CourseFolder = new String[50];
	   CoursesData.LongCourse = new String[50];
	   CoursesData.ShortCourse = new String[50];
	   CoursesData.ProductCourseTitle = new String[50];
	   CoursesData.Unit = new String[50];
	   CoursesData.IsDefault = new boolean[50];
	   CoursesData.Order = new String[50];
	   CoursesData.Type = new String[50];
	   CoursesData.Audience = new String[50];
	   CoursesData.KeyResults = new boolean[50];
	   // Product names default to empty strings when the tqcourses element lacks the product or
	   // shortname attribute.
	   CoursesData.LongProduct="";
	   CoursesData.ShortProduct="";
	   CoursesData.ProductFolder=ProductFolder;

	   int numAtts = atts.getLength ();
	   for (int i = 0; i < numAtts; i++) 
	   {
	       String theValue = atts.getLocalName(i);
	       if (theValue.compareTo("product") == 0)
	       {
		   CoursesData.LongProduct = atts.getValue(i);
	       }
	       else if (theValue.compareTo("shortname") == 0)
	       {
		   CoursesData.ShortProduct = atts.getValue(i);
	       }
	   }
       }

       else if (localName.compareTo("course") == 0)
       {
	   int numAtts = atts.getLength ();
	   location = null;
	   shortname = null;
	   unit = null;
	   isdefault = false;
	   order = null;
	   type = null;
	   audience = null;
	   // keyresults defaults to true and becomes false only for the exact value "false";
	   // isdefault, in contrast, becomes true only for the exact value "true".
	   keyresults = true;
	   // This clears only the parser's field; CoursesData.ProductFolder keeps the value copied at
	   // the tqcourses element.
	   ProductFolder = null;

	   for (int i = 0; i < numAtts; i++) 
	   {
	       String theValue = atts.getLocalName(i);

	       if (theValue.compareTo("location") == 0)
	       {
		   location = atts.getValue(i);
	       }
	       else if (theValue.compareTo("shortname") == 0)
	       {
		   shortname = atts.getValue(i);
	       }
	       else if (theValue.compareTo("unit") == 0)
	       {
		   unit = atts.getValue(i);
	       }
	       else if (theValue.compareTo("default") == 0)
	       {
		   if (atts.getValue(i).compareTo("true") == 0)
		   {
		       isdefault = true;
		   }
	       }
	       else if (theValue.compareTo("order") == 0)
	       {
		   order = atts.getValue(i);
	       }
	       else if (theValue.compareTo("type") == 0)
	       {
		   type = atts.getValue(i);
	       }
	       else if (theValue.compareTo("audience") == 0)
	       {
		   audience = atts.getValue(i);
	       }
	       else if (theValue.compareTo("keyresults") == 0)
	       {
		   if (atts.getValue(i).compareTo("false") == 0)
		   {
		       keyresults = false;
		   }
	       }
	   }

	   // Growth applies to every parallel array together so that one index stays valid across all
	   // of them; for example, the 51st course doubles the length from 50 to 100.
	   if (CoursesData.NumCourses == CoursesData.ShortCourse.length)
	   {
	       int nLength = CoursesData.NumCourses * 2;
	       CoursesData.CourseFolder = Arrays.copyOf(CoursesData.CourseFolder, nLength);
	       CoursesData.LongCourse = Arrays.copyOf(CoursesData.LongCourse, nLength);
	       CoursesData.ShortCourse = Arrays.copyOf(CoursesData.ShortCourse, nLength);
	       CoursesData.ProductCourseTitle = Arrays.copyOf(CoursesData.ProductCourseTitle, nLength);
	       CoursesData.Unit = Arrays.copyOf(CoursesData.Unit, nLength);
	       CoursesData.IsDefault = Arrays.copyOf(CoursesData.IsDefault, nLength);
	       CoursesData.Order = Arrays.copyOf(CoursesData.Order, nLength);
	       CoursesData.Type = Arrays.copyOf(CoursesData.Type, nLength);
	       CoursesData.Audience = Arrays.copyOf(CoursesData.Audience, nLength);
	       CoursesData.KeyResults = Arrays.copyOf(CoursesData.KeyResults, nLength);
	   }
	   // NumCourses is the next free index, and characters uses NumCourses-1 to find this course
	   // after the increment below.
	   CoursesData.ShortCourse[CoursesData.NumCourses] = shortname;
	   CoursesData.CourseFolder[CoursesData.NumCourses] = location;
	   CoursesData.Unit[CoursesData.NumCourses] = unit;
	   CoursesData.IsDefault[CoursesData.NumCourses] = isdefault;
	   CoursesData.Order[CoursesData.NumCourses] = order;
	   CoursesData.Type[CoursesData.NumCourses] = type;
	   CoursesData.Audience[CoursesData.NumCourses] = audience;
	   CoursesData.KeyResults[CoursesData.NumCourses] = keyresults;
	   CoursesData.NumCourses ++;

	   // From here until the next end tag, text goes into this course's title.
	   HaveAttributes = true;
       }
   }

   public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
   {
       // Any end tag stops text collection, so whitespace after a closing course tag never reaches
       // a title.
       HaveAttributes = false;
   }

   public void endPrefixMapping(String prefix) throws SAXException
   {}

   public void skippedEntity(String name) throws SAXException
   {}

   /**
    * SAX1 callbacks are kept to satisfy DocumentHandler; with a content handler registered, the
    * reader delivers events through the namespace-aware methods.
    */
   public void startElement(String name, AttributeList atts) throws SAXException 
   {
   }
   
   public void endElement(String name) throws SAXException 
   {
   }
 
   // DTDHandler methods
 
   public void notationDecl(String name, String publicId, String systemId) throws SAXException {}
   public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
      throws SAXException {}
   // LexicalHandler methods
   public void startDTD(String name, String publicId, String systemId) throws SAXException {}
    
      public void startEntity(String name) throws SAXException                     {}
    

      public void startCDATA() throws SAXException                                  {}
     

      public void endCDATA() throws SAXException                             {}
    

      public void comment(char[] text, int start, int length) throws SAXException {}
 

      public void endEntity(String name) throws SAXException {}
    

      public void endDTD() throws SAXException                      {}
    
 
     // DeclHandler methods
      public void elementDecl(String name, String model) throws SAXException      {}
      public void attributeDecl(String eName, String aName, String type,
                                String mode, String value) throws SAXException {}
      public void internalEntityDecl(String name, String value) throws SAXException {}
      public void externalEntityDecl(String name, String publicId, String systemId)
         throws SAXException {}
    
  // ErrorHandler methods
 
      public void warning(SAXParseException ex) throws SAXException              {}
    
      public void error(SAXParseException ex) throws SAXException                {}

   /**
    * Rethrowing makes parse() throw, and the constructor's catch then sets m_bParseFailed.
    */
   public void fatalError(SAXParseException ex) throws SAXException {
      throw ex;
   }


   //
   // Main
   //

   /** Main program entry point. */
   public static void main(String argv[]) 
   {
       // Building the object runs the whole parse; the result is not read afterwards.
       ParseCoursesFile tq = new ParseCoursesFile("file:///I:/make/TQ/resources/Engltt/courses.xml");
       int dummy=0;
   }

    /**
     * Replaces each backslash with a forward slash and copies all other characters unchanged, for
     * example "a\b\c.xml" becomes "a/b/c.xml", so Windows paths work with the slash searches in
     * the constructor.
     */
    private String BackToFront(String s)
     {
	String news = "";
	int l = s.length();

	for(int i=0; i<l; i++)
		{
		if (s.charAt(i) == '\\')
		    {
		    news = news+'/';
		    }
		else
		    {news = news + s.charAt(i);}
		}
	return news;
     }

}
