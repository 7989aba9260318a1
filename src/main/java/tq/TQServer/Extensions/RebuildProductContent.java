/*
 * Handles a request that rebuilds the course tables in the shared database held in sm_db and
 * reports the outcome as XML. initRequest checks the logged-on header and calls
 * rebuildProductContent. It then appends either a RebuildSuccessful root listing course titles or
 * a RebuildFailed root carrying the text left in m_stRes. rebuildProductContent runs init,
 * CreateCourseTables, UpdateProductsAndCoursesTable and commit in that order, stopping at the
 * first failure, and calls Close in a finally block. Both processRequest overloads write nothing.
 */
package tq.TQServer.Extensions;

import static tq.TQServer.Httpd.sm_db;
import static tq.TQServer.Httpd.sm_stAppCodeBase;
import static tq.TQServer.Httpd.sm_stResourcesBase;
import static tq.utils.StringConverter.unicodeToAscii;
import static tq.utils.TQDebug.TQLogger;
import static tq.utils.TQDebug.bLogging;

import java.io.IOException;
import java.util.logging.Level;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tq.TQServer.HttpClassProcessor;
import tq.TQServer.HttpException;
import tq.TQServer.HttpInputStream;
import tq.TQServer.HttpOutputStream;
import tq.utils.RES;

public class RebuildProductContent implements HttpClassProcessor
{
   /**
    * Set during initRequest; m_stRes is filled on every failing path of rebuildProductContent, so
    * the RebuildFailed branch can read it back as its message.
    */
   private boolean m_bRebuildSucceeded = false;
   private String m_stRes;

   public void initRequest( Document fp_DOC, HttpInputStream fp_In ) throws HttpException
   {
      if( bLogging && TQLogger.isLoggable(Level.FINE) )
         TQLogger.fine("!!!!!!!!!!!!!!!!!!!!! RebuildProductContent !!!!!!!!!!!!!!!!");

      // Boolean.valueOf on a String is true only for "true" in any letter case, so a missing or
      // other header value falls through to HttpException 4008.
      if( Boolean.valueOf(fp_In.getHeader("logged-on")) )
      {
         m_bRebuildSucceeded = rebuildProductContent();
         Element root = null;

         if( true == m_bRebuildSucceeded )
         {
            root = fp_DOC.createElement("RebuildSuccessful");
            // NumCourses is read after rebuildProductContent has already called Close. Success
            // requires NumCourses above zero, so at least one course element is emitted.
            for( int i=0; i<sm_db.NumCourses; i++ )
            {
               Element next_course = fp_DOC.createElement("course");
               root.appendChild(next_course);
               CDATASection cdata = fp_DOC.createCDATASection(unicodeToAscii( sm_db.ProductCourseTitle[i] ).toString());
               next_course.appendChild(cdata);
            }
         }
         else
         {
            root = fp_DOC.createElement("RebuildFailed");
            Element msg = fp_DOC.createElement("msg");
            root.appendChild(msg);
            CDATASection res = fp_DOC.createCDATASection(m_stRes);
            msg.appendChild(res);
         }
         // The root is appended straight to the document node, and DOM allows only one document
         // element, so fp_DOC must arrive without one.
         fp_DOC.appendChild(root);
      }
      else
         throw new HttpException(4008, "Not Logged on");
   }



   public void processRequest( Document fp_DOC, HttpOutputStream fp_HttpOut ) throws IOException
   {
   }

   public void processRequest( HttpOutputStream fp_HttpOut ) throws IOException
   {
   }




   /****************************************************************************
    Description: Rebuild the course tables in TQDB and commit the changes
    Returns:     true if success, false otherwise
   ****************************************************************************/
   private boolean rebuildProductContent()
           throws HttpException
   {
      boolean bOK = false;

      // With no database object no step is attempted and the message names sm_stAppCodeBase
      // instead.
      if( sm_db != null )
      {
         try
         {
            // This one buffer collects init, commit and rollback error text, so a later message
            // can carry detail from an earlier call.
            StringBuffer stErrorString = new StringBuffer();
            if( !sm_db.init(stErrorString) )
            {
               m_stRes = stErrorString.toString();
            }
            else if( !sm_db.CreateCourseTables(sm_stAppCodeBase, sm_stResourcesBase, new StringBuffer()) )
            {
               m_stRes = RES.s("Failed to rebuild TQDB course tables on a Rebuild of Product Content");
               if( bLogging && TQLogger.isLoggable(Level.SEVERE) )
                  TQLogger.severe("Failed to rebuild TQDB course tables on a Rebuild of Product Content");

               // A failed rollback is only logged; m_stRes keeps the table failure text, which is
               // what the client sees.
               if( !sm_db.rollback(stErrorString) && bLogging && TQLogger.isLoggable(Level.SEVERE) )
                  TQLogger.severe("Failed to rollback changes to TQDB");
            }
            else if( !sm_db.UpdateProductsAndCoursesTable(new StringBuffer()) )
            {
               m_stRes = RES.s("Failed to update Products and Courses tables on a Rebuild of Product Content");
               if( bLogging && TQLogger.isLoggable(Level.SEVERE) )
                  TQLogger.severe("Failed to update Products and Courses tables on a Rebuild of Product Content");

               if( !sm_db.rollback(stErrorString) && bLogging && TQLogger.isLoggable(Level.SEVERE) )
                  TQLogger.severe("Failed to rollback changes to TQDB");
            }
            else if( !sm_db.commit(stErrorString) )
            {
               // The commit error detail from stErrorString is appended to the localized text so
               // the client sees the cause.
               m_stRes = RES.s("Failed to commit TQDB changes on a Rebuild of Product Content - ") + stErrorString.toString();
               if( bLogging && TQLogger.isLoggable(Level.SEVERE) )
                  TQLogger.severe("Failed to commit TQDB changes on a Rebuild of Product Content - " + stErrorString.toString());

               if( !sm_db.rollback(stErrorString) && bLogging && TQLogger.isLoggable(Level.SEVERE))
                  TQLogger.severe("Failed to rollback changes to TQDB");
            }
            else if( sm_db.NumCourses <= 0 )
            {
               m_stRes = RES.s("No courses found at ") + sm_stResourcesBase;
               if( bLogging && TQLogger.isLoggable(Level.SEVERE) )
                  TQLogger.severe("No courses found at " + sm_stResourcesBase);
            }
            else
            {
               m_stRes = RES.s("Rebuild succeeded");
               // Logged at SEVERE, so the success line appears whenever severe logging is enabled.
               if( bLogging && TQLogger.isLoggable(Level.SEVERE) )
                  TQLogger.severe("Rebuild succeeded");
               bOK = true;
            }
         }
         finally
         {
            // Runs on every path past the null check, including when an exception escapes from a
            // database call.
            sm_db.Close();
         }
      }
      else
         m_stRes = RES.s("Unable to start processing at ") + sm_stAppCodeBase;

      return bOK;
   }

}
