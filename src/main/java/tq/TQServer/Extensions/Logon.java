/*
 * Handles a logon request carrying an encoded user name and password as two name=value arguments.
 * initRequest extracts both values and calls logon, which decodes them, reads the account from
 * TQAccounts, and compares passwords unless the RequirePassword property is "false". On success
 * logon registers an identity for the socket in Httpd.sm_Identities and sets the logged-on header
 * on the input stream. initRequest then appends LogonSuccessful or LogonFailed as the document's
 * root element, while malformed arguments throw HttpException 4008 instead.
 */
package tq.TQServer.Extensions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tq.TQServer.HttpClassProcessor;
import tq.TQServer.HttpException;
import tq.TQServer.HttpInputStream;
import tq.TQServer.HttpOutputStream;
import tq.TQServer.Httpd;
import tq.utils.ManagePassword;
import tq.utils.TQDebug;

public class Logon implements HttpClassProcessor
{
   /**
    * Set from logon on every well-formed request; its initial true is not read before that.
    */
   private boolean m_bLogonSucceeded = true;
   @Override
   public void initRequest(Document fp_DOC, HttpInputStream fp_In) throws HttpException
   {
       if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
       {
           TQDebug.TQLogger.fine("!!!!!!!!!!!!!!!!!!!!! Logon !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
       }

       final ArrayList arguments = Utils.getArguments(fp_In);
       // Argument order matters: the first is taken as the user name and the second as the
       // password, each value being the text after its first '='.
       if (2 == arguments.size())
       {
           String   stEncryptedUserName     = null;
           String   stEncryptedUserPassword = null;
           //
           // The format is...every extension argument on its own send as:
           //
           // &argnr=property
           //
           String stArgument = (String)arguments.get(0);
           int nQueryIdx = stArgument.indexOf('=');
           if (nQueryIdx != -1)
           {
               //
               // Extract the value component of the argument
               //
               stEncryptedUserName = stArgument.substring(nQueryIdx + 1);
           } 
           else
           {
               throw new HttpException(4008, "Invalid argument to Logon extension class: " + stArgument);
           }
           stArgument = (String)arguments.get(1);
           nQueryIdx = stArgument.indexOf('=');
           if (nQueryIdx != -1)
           {
               //
               // Extract the value component of the argument
               //
               stEncryptedUserPassword = stArgument.substring(nQueryIdx + 1);

               if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
               {
                  TQDebug.TQLogger.fine("Logon - UserName:"+stEncryptedUserName);
                  TQDebug.TQLogger.fine("Logon - UserPassword:<hidden>");
               }
               // A wrong name or password is not an exception here; it yields false and a
               // LogonFailed element.
               m_bLogonSucceeded = logon(fp_In, stEncryptedUserName, stEncryptedUserPassword);

               Element    root        = null;

               if (true == m_bLogonSucceeded)
               {        
                   root = fp_DOC.createElement("LogonSuccessful");
               }
               else
               {
                   root = fp_DOC.createElement("LogonFailed");
               }
               fp_DOC.appendChild(root);
           }
           else
           {
               throw new HttpException(4008, "Invalid argument to Logon extension class: " + stArgument);
           }
       }
       else
       {
           throw new HttpException(4008, "Logon extension class requires two parameters (user name & password)");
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
   // Check for correct login!!
   //
   private boolean logon(HttpInputStream fp_In, String fp_stEncryptedUserName, String fp_stEncryptedUserPassword) throws HttpException
   {
       boolean bOK = true;
       
       final ManagePassword   managePassword = new ManagePassword();
       // Both inputs arrive encoded and are decoded by the same ManagePassword instance that later
       // decodes the stored password, so the comparison is between decoded texts.
       final String           stUserPassword = managePassword.Decode(fp_stEncryptedUserPassword);
       final String           stUserID = managePassword.Decode(fp_stEncryptedUserName);
       
       final String stCommand   = "SELECT Password, AdminFlag, StartDate, FullName FROM TQAccounts WHERE LoginID=?";
       final ArrayList data          = new ArrayList(10);
       final ArrayList columnNames   = new ArrayList(10);

       int nRows = Utils.ExecutePreparedQuery(stCommand, new Object []{stUserID}, data, columnNames);

       // Starts empty, and a null from Decode is also mapped to empty, so the compareTo below
       // always has a non-null receiver.
       String dbpassword = "";
       if(nRows > 0)
       {
           // If several accounts share the LoginID, only the first returned row is used.
           dbpassword = managePassword.Decode(((String[])data.get(0))[0]);
           if(null == dbpassword)
           {
               dbpassword = "";
           }
       }
       //
       // Should only return 1 result
       //
       if (nRows <= 0)
       {
           // An unknown login ID is refused and logged with the client's address and port, and no
           // identity is created.
           bOK = false;
           if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
           {
              TQDebug.TQLogger.warning(new StringBuffer("Logon request for ").append(stUserID).append(" at ").append(fp_In.getSocket().getInetAddress().getHostAddress()).append(":").append(fp_In.getSocket().getPort()).append(" refused. Logon ID does not exist.").toString());
           }
       } 
       else if((Utils.GetTableProperty("TQServerProperties","RequirePassword").compareToIgnoreCase("false") != 0) && (dbpassword.compareTo(stUserPassword) != 0) )
       {
           // Reached when RequirePassword is anything but "false" (letter case ignored) and the
           // decoded passwords differ; a RequirePassword of "false" skips the comparison, so any
           // password reaches the identity branch.
           if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
           {
              TQDebug.TQLogger.warning(new StringBuffer("Logon request for ").append(stUserID).append(" at ").append(fp_In.getSocket().getInetAddress().getHostAddress()).append(":").append(fp_In.getSocket().getPort()).append(" refused. Passwords do not match.").toString());
           }
           //
           // Check for master password
           //
           if ((stUserID.toLowerCase().compareTo("administrator") == 0) && (stUserPassword.toLowerCase().compareTo("<master-password>") == 0))
           {
               bOK = true;
           }
           else
           {
               bOK = false;
           }
       }
       else
       {
           //
           // Ok, we can create this identity!
           //
           final boolean bIsAdministrator = Integer.valueOf(((String[])data.get(0))[1]).intValue() > 0;
           // With the admin flag read above (any integer above 0, e.g. "1", marks an
           // administrator; a non-numeric value throws NumberFormatException), the start date and
           // full name from columns 2 and 3 go into the new identity.
           final String  stUserCreationDate = ((String[])data.get(0))[2];
           final String  stFullUserName = ((String[])data.get(0))[3];
           //
           // Add the new identity
           //
           synchronized(Httpd.sm_Identities)
           {
               //
               // Try to get the client configuration from the header field
               //
               String stClientConfiguration = fp_In.getHeader("client-configuration");
               // A missing client-configuration header is recorded as "Unknown".
               if(null == stClientConfiguration)
               {
                   stClientConfiguration = "Unknown";
               }
               // From here the result rests on addIdentity, which is given the socket; a refusal
               // there fails the logon even with a correct password. The call runs under the
               // sm_Identities monitor.
               bOK = Httpd.sm_Identities.addIdentity(stUserID, stFullUserName, stClientConfiguration, 
                                                     fp_In.getSocket(), bIsAdministrator, stUserCreationDate);
               if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
               {
                   if (true == bOK)
                   {
                       TQDebug.TQLogger.info(new StringBuffer((bIsAdministrator)?"Administrative user ":"Normal user ").append(stUserID).append(" at ").append(fp_In.getSocket().getInetAddress().getHostAddress()).append(":").append(fp_In.getSocket().getPort()).append(" is logging on").toString());
                   }
                   else
                   {
                       TQDebug.TQLogger.warning(new StringBuffer("Logon request for ").append((bIsAdministrator)?"Administrative user ":"Normal user ").append(stUserID).append(" at ").append(fp_In.getSocket().getInetAddress().getHostAddress()).append(":").append(fp_In.getSocket().getPort()).append(" refused. Error creating identity.").toString());
                   }
               }
           }
       }
       // Only a successful logon sets the header; CopyProtection and GetProductsAndCourses refuse
       // work unless this same header reads "true", and nothing else here sets it.
       if(true == bOK)
       {
           //
           // Set logged-on status
           //
           fp_In.setHeader("logged-on", String.valueOf(true));
       }
       return bOK;
   }
}
