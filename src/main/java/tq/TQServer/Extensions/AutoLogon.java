/*
 * Handles a logon request whose three arguments carry an encoded login ID, an encoded password and
 * a full name, and answers by appending either an AutoLogonSuccessful or an AutoLogonFailed
 * element to the reply document. initRequest splits the arguments and hands them to the private
 * AutoLogon method, which does all the work through one JDCPreparedStatement. The method looks the
 * login ID up in TQAccounts and, for a known user, checks the password when the server properties
 * require one. For an unknown user it may create the account, reading TQServerProperties and then
 * inserting rows into TQAccounts and into each product and course's Summary and CourseVisibility
 * tables. It then commits or rolls back, registers the identity in the shared Httpd.sm_Identities
 * under a lock, and sets the "logged-on" header that the Checksum extension checks. Both
 * processRequest overloads are empty, so the outcome reaches the client only through the element
 * added in initRequest.
 */
package tq.TQServer.Extensions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tq.TQServer.HttpClassProcessor;
import tq.TQServer.HttpException;
import tq.TQServer.HttpInputStream;
import tq.TQServer.HttpOutputStream;
import tq.TQServer.Httpd;
import tq.TQServer.Services.JDCConnectionManager.JDCPreparedStatement;
import tq.utils.DateUtility;
import tq.utils.ManagePassword;
import tq.utils.TQDebug;

/**
 *
 * Handles the automatic logon of users, creating the user when the
 * installation allows it.
 *
 */

public class AutoLogon implements HttpClassProcessor
{

    //	Whether the logon succeeded
    private boolean m_bAutoLogonSucceeded;

    /**
     * The flag starts true and is overwritten by initRequest with the result of the logon attempt,
     * so it only means something after initRequest has run.
     */
    public AutoLogon()
    {
        m_bAutoLogonSucceeded = true;
    }

    /**
     *
     * Called at the beginning of a request. Expects the encrypted user name,
     * the encrypted password and the full user name, attempts the logon and
     * replies with the result on an XML tree.
     *
     */
    public void initRequest(Document fp_DOC, HttpInputStream fp_In) throws HttpException
    {

        // The isLoggable test comes first so the message is only built when FINE logging is on.
        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
        {
            TQDebug.TQLogger.fine("!!!!!!!!!!!!!!!!!!!!! AutoLogon !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
        // Reused for each argument to hold the position of its first '=', or -1 when there is
        // none.
        int nQueryIdx = 0;

        // The arguments must come in a fixed order: login ID, password, full name; only the text
        // after each argument's first '=' is kept.
        ArrayList arguments = Utils.getArguments(fp_In);

        // Any count other than exactly three falls through to the HttpException at the bottom, and
        // no logon is attempted.
        if (3 == arguments.size())
        {
            // There should be three arguments: user name, password and full user name
            String stEncryptedUserName = null;
            String stEncryptedUserPassword = null;
            String stEncryptedFullUserName = null;

            String stArgument = (String) arguments.get(0);
            nQueryIdx = stArgument.indexOf('=');
            if (nQueryIdx != -1)
            {
                // For example "user=abc" has its '=' at index 4, so substring(5) yields "abc";
                // "a=b=c" yields "b=c" because only the first '=' counts.
                stEncryptedUserName = stArgument.substring(nQueryIdx + 1);

                stArgument = (String) arguments.get(1);
                nQueryIdx = stArgument.indexOf('=');
                if (nQueryIdx != -1)
                {
                    stEncryptedUserPassword = stArgument.substring(nQueryIdx + 1);

                    stArgument = (String) arguments.get(2);
                    nQueryIdx = stArgument.indexOf('=');
                    if (nQueryIdx != -1)
                    {
                        // Unlike the first two values, the private method does not decode this
                        // one; it is used as given.
                        stEncryptedFullUserName = stArgument.substring(nQueryIdx + 1);


                        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
                        {
                            TQDebug.TQLogger.fine("AutoLogon - UserName:" + stEncryptedUserName);
                            // The password value is never written to the log; only a placeholder
                            // is.
                            TQDebug.TQLogger.fine("AutoLogon - UserPassword: <hidden>");
                            TQDebug.TQLogger.fine("AutoLogon - FullUserName:" + stEncryptedFullUserName);
                        }

                        // Any HttpException thrown during the attempt passes straight out of
                        // initRequest, so in that case neither result element is appended.
                        m_bAutoLogonSucceeded = AutoLogon(fp_In, stEncryptedUserName, stEncryptedUserPassword, stEncryptedFullUserName);

                        Element root = null;
                        if (true == m_bAutoLogonSucceeded)
                        {
                            // The DOM allows a document only one element child, so fp_DOC must not
                            // already have a root when it reaches this point.
                            root = fp_DOC.createElement("AutoLogonSuccessful");
                        }
                        else
                        {
                            root = fp_DOC.createElement("AutoLogonFailed");
                        }

                        fp_DOC.appendChild(root);

                    }
                    else
                    {
                        // A missing '=' in any argument stops the request here; the message
                        // carries the argument that was being checked, which in this branch is the
                        // third one.
                        throw new HttpException(4008, "Invalid argument to AutoLogon extension class: " + stArgument);
                    }
                }
                else
                {
                    // Here the argument that failed the check is the second one.
                    throw new HttpException(4008, "Invalid argument to AutoLogon extension class: " + stArgument);
                }
            }
            else
            {
                // Here the argument that failed the check is the first one.
                throw new HttpException(4008, "Invalid argument to AutoLogon extension class: " + stArgument);
            }
        }
        else
        {
            // Reached for any argument count other than three, including none.
            throw new HttpException(4008, "AutoLogon extension class requires three parameters (user ID, password & full user name)");
        }
    }

    /**
     * Required by HttpClassProcessor; nothing is written here because the result was already
     * placed in fp_DOC by initRequest.
     */
    public void processRequest(Document fp_DOC, HttpOutputStream fp_HttpOut) throws IOException
    {
        // Empty!!!
    }

    /**
     * Also a no-op, for the same reason.
     */
    public void processRequest(HttpOutputStream fp_HttpOut) throws IOException
    {
        // Empty!!!
    }

    /**
     * Returns true only when the user is logged on. That requires the user to be found with an
     * accepted password, or created when the installation allows it, followed by a successful
     * commit and a successful addIdentity. Every refusal is logged and turns bOK false, and the
     * database work is then rolled back.
     */
    private boolean AutoLogon(HttpInputStream fp_In, String fp_stEncryptedUserName,
            String fp_stEncryptedUserPassword, String fp_stFullUserName) throws HttpException
    {
        // Starts true; each refusal sets it false, and the commit-or-rollback decision at the end
        // reads it.
        boolean bOK = true;


        ArrayList matchingPropertyNames = null;
        ArrayList matchingPropertyValues = null;


        Iterator itNames = null;// Iterator of names
        Iterator itValues = null; // Iterator of values

        // User specified details
        ManagePassword managePassword = new ManagePassword();
        // The decoded ID and password are used for the lookup and the comparison, but the inserts
        // below store the password argument still in its encoded form.
        String stUserID = managePassword.Decode(fp_stEncryptedUserName);
        String stUserPassword = managePassword.Decode(fp_stEncryptedUserPassword);
        // For an existing user this and the creation date are later replaced by the stored
        // FullName and StartDate.
        String stFullUserName = fp_stFullUserName;
        boolean bIsAdministrator = false;
        // Today's formatted date becomes StartDate for a newly created user.
        String stUserCreationDate = DateUtility.Format((new DateUtility()).Today());

        // Db Vars
        JDCPreparedStatement ps = null;
        ArrayList data = null;
        ArrayList columnNames = null;
        String stCommand = null;
        Object[] parameterValues = null;
        int nRows = 0;

        int nTableCount;
        int i;

        // Every query and insert below goes through this one ps, so the single commit or rollback
        // at the end is applied to all of them.
        ps = new JDCPreparedStatement(false);
        try
        {

            // -----------------------------------------------------------------------------------------------------
            // Are they in the TQAccounts table?
            stCommand = "SELECT Password, AdminFlag, StartDate, FullName FROM TQAccounts WHERE LoginID=?";

            // data receives one String[] per row and columnNames the column names; both lists are
            // reused and cleared before each later query.
            data = new ArrayList(10);
            columnNames = new ArrayList(10);

            parameterValues = new Object[]
            {
                stUserID
            };
            // A result of zero or less means the login ID is not in TQAccounts, which leads to the
            // account-creation path.
            nRows = Utils.ExecutePreparedQuery(ps, stCommand, parameterValues, data, columnNames);

            if (nRows <= 0)
            {
                // -----------------------------------------------------------------------------------------------------------------------
                // The user was not in the TQAccounts table. Should we create the user? Server properties determine this

                String stPropertyName = null; // Name
                String stPropertyValue = null;// Value

                boolean bAllowUserCreate = false;  // create user flag
                boolean bRequirePassword = false;  // require password flag

                // If NumberOfLevels is absent it stays 0, and any missing level name stays null.
                int nNumberOfLevels = 0;
                String stLevel1Name = null;
                String stLevel2Name = null;
                String stLevel3Name = null;

                // Get the properties
                matchingPropertyNames = new ArrayList(6);
                // Fills matchingPropertyNames with the names found and returns their values. The
                // loop below walks both lists in step, so position n in one list must pair with
                // position n in the other.
                matchingPropertyValues = Utils.GetTableProperties(ps, "TQServerProperties", new String[]
                        {
                            "AllowCreate", "RequirePassword", "NumberOfLevels", "Level1Name", "Level2Name", "Level3Name"
                        },
                        matchingPropertyNames);

                // A null or empty result means none of the six properties were found, which
                // refuses the logon.
                if (matchingPropertyValues != null && false == matchingPropertyValues.isEmpty())
                {

                    // Lists are the same size. Walk through content collecting property values
                    itNames = matchingPropertyNames.iterator();
                    itValues = matchingPropertyValues.iterator();
                    // Names match case-insensitively, and only the value "true" in any case sets a
                    // flag: "TRUE" enables it, while "yes" or "1" leave it false.
                    while (itNames.hasNext())
                    {
                        stPropertyName = (String) itNames.next();
                        stPropertyValue = (String) itValues.next();

                        if (stPropertyName.equalsIgnoreCase("AllowCreate"))
                        {
                            if (stPropertyValue.equalsIgnoreCase("true"))
                            {
                                bAllowUserCreate = true;
                            }
                        }
                        else if (stPropertyName.equalsIgnoreCase("RequirePassword"))
                        {
                            if (stPropertyValue.equalsIgnoreCase("true"))
                            {
                                bRequirePassword = true;
                            }
                        }
                        else if (stPropertyName.equalsIgnoreCase("NumberOfLevels"))
                        {
                            // A value that is not an integer makes parseInt throw
                            // NumberFormatException, which this method does not catch; the finally
                            // still closes ps.
                            nNumberOfLevels = Integer.parseInt(stPropertyValue);
                        }
                        else if (stPropertyName.equalsIgnoreCase("Level1Name"))
                        {
                            stLevel1Name = stPropertyValue;
                        }
                        else if (stPropertyName.equalsIgnoreCase("Level2Name"))
                        {
                            stLevel2Name = stPropertyValue;
                        }
                        else if (stPropertyName.equalsIgnoreCase("Level3Name"))
                        {
                            stLevel3Name = stPropertyValue;
                        }
                    } // End while

                    // Creation happens only when AllowCreate is true; otherwise the request is
                    // refused in the else branch below.
                    if (true == bAllowUserCreate)
                    {
                        // Allowed to Create user. Password check first!!!

                        if ((true == bRequirePassword) && (null == stUserPassword || 0 == stUserPassword.length()))
                        {
                            // When RequirePassword is true, a password that decodes to null or to
                            // an empty string is refused before any table is touched.
                            if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
                            {
                                TQDebug.TQLogger.severe(("AutoLogon request for "
                                        + stUserID + " at " + fp_In.getSocket().getInetAddress().getHostAddress() + ":" + fp_In.getSocket().getPort()
                                        + " refused. The installation indicates that passwords are required when creating a user however none was supplied."));
                            }
                            // Nothing has been written yet, so the rollback at the end has nothing
                            // to undo.
                            bOK = false;
                        }
                        else
                        {

                            // Now insert into TQAccounts, followed by all the other tables. If any fail, rollback
                            // ----------------------------------------------------------------------------------------
                            //  Get a list of tables we need to operate on
                            String[] productCodes = null;
                            String[] courseCodes = null;
                            String[] titles = null;

                            // The buffers still hold the TQAccounts query result. Clearing them
                            // keeps leftover rows from being read as product rows.
                            data.clear();
                            columnNames.clear();
                            parameterValues = null;
                            stCommand = null;

                            // Each row names a product code, a course code and a title; the two
                            // codes together prefix the per-course table names.
                            stCommand = "Select ShortProduct,ShortCourse,Title from TQProductsAndCourses";

                            // parameterValues is null because this query has no placeholders.
                            nRows = Utils.ExecutePreparedQuery(ps, stCommand, parameterValues, data, columnNames);

                            // Without at least one product and course row the user would have no
                            // tables to be added to, so creation is refused.
                            if (nRows > 0)
                            {
                                i = 0;
                                // Collect the table names.
                                nTableCount = nRows;
                                // The arrays are sized to the row count, and nTableCount bounds
                                // the insert loop below.
                                productCodes = new String[nRows];
                                courseCodes = new String[nRows];
                                titles = new String[nRows];
                                for (i = 0; i < nTableCount; i++)
                                {
                                    // Values are read by position, in the column order of the
                                    // SELECT: ShortProduct, ShortCourse, Title.
                                    productCodes[i] = ((String[]) data.get(i))[0];
                                    courseCodes[i] = ((String[]) data.get(i))[1];
                                    titles[i] = ((String[]) data.get(i))[2];
                                }

                                // Insert into TQAccounts. Order is important w.r.t. level names!!!
                                parameterValues = null;
                                stCommand = null;
                                // NumberOfLevels picks how many LevelN columns are written, and
                                // the values array must match the column list position by
                                // position. With 2 levels, eight columns receive ID, encoded
                                // password, full name, Level1Name, Level2Name, today's date, "0"
                                // and "NONE". The AdminFlag "0" means created users are never
                                // administrators.
                                switch (nNumberOfLevels)
                                {// LoginID,Password,FullName,StartDate,AdminFlag
                                    case 0:

                                        stCommand = "Insert into TQAccounts (LoginID,Password,FullName,StartDate,AdminFlag,LastProductUsed) values (?, ?, ?, ?, ?, ?)";
                                        parameterValues = new Object[]
                                        {
                                            stUserID,
                                            fp_stEncryptedUserPassword, // Password is already encrypted
                                            stFullUserName,
                                            stUserCreationDate,
                                            "0",
                                            "NONE"
                                        };
                                        break;
                                    // LoginID,Password,FullName,Level1,StartDate,AdminFlag

                                    case 1:
                                        // The Level1 column receives the text of the Level1Name
                                        // server property itself.
                                        stCommand = "Insert into TQAccounts (LoginID,Password,FullName,Level1,StartDate,AdminFlag,LastProductUsed) values (?, ?, ?, ?, ?, ?, ?)";
                                        parameterValues = new Object[]
                                        {
                                            stUserID,
                                            fp_stEncryptedUserPassword, // Password is already encrypted
                                            stFullUserName,
                                            stLevel1Name,
                                            stUserCreationDate,
                                            "0",
                                            "NONE"
                                        };
                                        break;
                                    // LoginID,Password,FullName,Level1,Level2,StartDate,AdminFlag
                                    case 2:

                                        stCommand = "Insert into TQAccounts (LoginID,Password,FullName,Level1,Level2,StartDate,AdminFlag,LastProductUsed) values (?, ?, ?, ?, ?, ?, ?, ?)";
                                        parameterValues = new Object[]
                                        {
                                            stUserID,
                                            fp_stEncryptedUserPassword, // Password is already encrypted
                                            stFullUserName,
                                            stLevel1Name,
                                            stLevel2Name,
                                            stUserCreationDate,
                                            "0",
                                            "NONE"
                                        };
                                        break;
                                    // LoginID,Password,FullName,Level1,Level2,Level3,StartDate,AdminFlag
                                    case 3:
                                    {

                                        stCommand = "Insert into TQAccounts (LoginID,Password,FullName,Level1,Level2,Level3,StartDate,AdminFlag,LastProductUsed) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                                        parameterValues = new Object[]
                                        {
                                            stUserID,
                                            fp_stEncryptedUserPassword, // Password is already encrypted
                                            stFullUserName,
                                            stLevel1Name,
                                            stLevel2Name,
                                            stLevel3Name,
                                            stUserCreationDate,
                                            "0",
                                            "NONE"
                                        };
                                    }
                                    break;
                                    default:
                                        break;
                                } // End of switch

                                // Only a positive count of inserted rows lets the per-table
                                // inserts go ahead; otherwise the else branch refuses.
                                nRows = Utils.ExecutePreparedUpdate(ps, stCommand, parameterValues);

                                if (nRows > 0)
                                {
                                    // Add user to all the product & course summary tables. If anything fails, rollback!!!
                                    for (i = 0; i < nTableCount; i++)
                                    {
                                        // ----------------------------------------------------------------------------------------------
                                        // Add user to the summary table.
                                        // Order is very important with regard to LoginID,Password,FullName,Level1,Level2,Level3
                                        // Get the table name to operate on.
                                        parameterValues = null;
                                        stCommand = null;
                                        // The same level choice as for TQAccounts, but the Summary
                                        // tables have no LastProductUsed column, so each list is
                                        // one value shorter.
                                        switch (nNumberOfLevels)
                                        {// LoginID,Password,FullName,StartDate,AdminFlag
                                            case 0:

                                                // The table name is built by joining the two codes
                                                // with "Summary"; product "AB" and course "CD" give
                                                // "ABCDSummary".
                                                stCommand = ("Insert into " + productCodes[i] + courseCodes[i] + "Summary (LoginID,Password,FullName,StartDate,AdminFlag) values (?, ?, ?, ?, ?)");


                                                parameterValues = new Object[]
                                                {
                                                    stUserID,
                                                    fp_stEncryptedUserPassword, // Password is already encrypted
                                                    stFullUserName,
                                                    stUserCreationDate,
                                                    "0"
                                                };
                                                break;
                                            // LoginID,Password,FullName,Level1,StartDate,AdminFlag

                                            case 1:
                                                stCommand = ("Insert into " + productCodes[i] + courseCodes[i] + "Summary (LoginID,Password,FullName,Level1,StartDate,AdminFlag) values (?, ?, ?, ?, ?, ?)");

                                                parameterValues = new Object[]
                                                {
                                                    stUserID,
                                                    fp_stEncryptedUserPassword, // Password is already encrypted
                                                    stFullUserName,
                                                    stLevel1Name,
                                                    stUserCreationDate,
                                                    "0"
                                                };
                                                break;
                                            // LoginID,Password,FullName,Level1,Level2,StartDate,AdminFlag
                                            case 2:

                                                stCommand = ("Insert into " + productCodes[i] + courseCodes[i] + "Summary (LoginID,Password,FullName,Level1,Level2,StartDate,AdminFlag) values (?, ?, ?, ?, ?, ?, ?)");

                                                parameterValues = new Object[]
                                                {
                                                    stUserID,
                                                    fp_stEncryptedUserPassword, // Password is already encrypted
                                                    stFullUserName,
                                                    stLevel1Name,
                                                    stLevel2Name,
                                                    stUserCreationDate,
                                                    "0"
                                                };
                                                break;
                                            // LoginID,Password,FullName,Level1,Level2,Level3,StartDate,AdminFlag
                                            case 3:


                                                stCommand = ("Insert into " + productCodes[i] + courseCodes[i] + "Summary (LoginID,Password,FullName,Level1,Level2,Level3,StartDate,AdminFlag) values (?, ?, ?, ?, ?, ?, ?, ?)");

                                                parameterValues = new Object[]
                                                {
                                                    stUserID,
                                                    fp_stEncryptedUserPassword, // Password is already encrypted
                                                    stFullUserName,
                                                    stLevel1Name,
                                                    stLevel2Name,
                                                    stLevel3Name,
                                                    stUserCreationDate,
                                                    "0"
                                                };
                                                break;
                                            default:
                                                break;
                                        } // End of switch
                                        // Each pass inserts into one course's Summary table and
                                        // then its CourseVisibility table, in that order.
                                        nRows = Utils.ExecutePreparedUpdate(ps, stCommand, parameterValues);

                                        // The first failed insert stops the loop, so later tables
                                        // are skipped, and the rollback at the end undoes the
                                        // TQAccounts row and any earlier inserts.
                                        if (nRows <= 0)
                                        {
                                            // Failed to insert into table, cancel
                                            // Alert user in server log
                                            if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
                                            {
                                                TQDebug.TQLogger.severe(("AutoLogon request for "
                                                        + stUserID + " at " + fp_In.getSocket().getInetAddress().getHostAddress() + ":" + fp_In.getSocket().getPort()
                                                        + " refused. Unable to insert row into table \""
                                                        + productCodes[i] + courseCodes[i] + "Summary" + "\""));
                                            }
                                            bOK = false;
                                            break; // Need to check again if bOK is true before committing!
                                        }
                                        else
                                        {
                                            // Added to summary table. Added to CourseVisibility please !!!

                                            String stCourseVisibility = "0";
                                            // data still holds the product rows; without clearing
                                            // it, data.get(0) below would read a product row
                                            // instead of the Flag row.
                                            data.clear();
                                            columnNames.clear();
                                            parameterValues = null;
                                            stCommand = null;

                                            // The new user copies the Flag of the row whose
                                            // LoginID is literally 'default'; the query has no
                                            // placeholders, so parameterValues stays null.
                                            stCommand = ("Select Flag from " + productCodes[i] + courseCodes[i] + "CourseVisibility WHERE LoginID='default'");
                                            nRows = Utils.ExecutePreparedQuery(ps, stCommand, parameterValues, data, columnNames);
                                            if (nRows > 0)
                                            {
                                                // Only the first row's Flag is used if several
                                                // match.
                                                stCourseVisibility = ((String[]) data.get(0))[0];
                                            }

                                            // Insert into pPPcCourseVisibility.
                                            parameterValues = null;
                                            stCommand = null;


                                            // Written only after the Summary insert for the same
                                            // course has succeeded.
                                            stCommand = ("Insert into " + productCodes[i] + courseCodes[i] + "CourseVisibility (LoginID, Flag) values (?, ?)");

                                            parameterValues = new Object[]
                                            {
                                                stUserID,
                                                stCourseVisibility
                                            };
                                            nRows = Utils.ExecutePreparedUpdate(ps, stCommand, parameterValues);

                                            // A failure here has the same effect as a Summary
                                            // failure: the loop stops and everything is rolled
                                            // back.
                                            if (nRows <= 0)
                                            {
                                                // Failed to insert into table, cancel
                                                // Alert user in server log
                                                if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
                                                {
                                                    TQDebug.TQLogger.severe(("AutoLogon request for "
                                                            + stUserID + " at " + fp_In.getSocket().getInetAddress().getHostAddress() + ":" + fp_In.getSocket().getPort()
                                                            + " refused. Unable to insert row into table \""
                                                            + productCodes[i] + courseCodes[i] + "CourseVisibility" + "\""));
                                                }
                                                bOK = false;
                                                break; // Need to check again if bOK is true before committing!
                                            }
                                        }

                                    } // End for loop
                                } // End if for TQAccounts insert.
                                else
                                {
                                    // Failed to insert into table, cancel
                                    // Alert user in server log
                                    if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
                                    {
                                        // Reached when the TQAccounts insert reports no rows; no
                                        // per-course table has been touched yet.
                                        TQDebug.TQLogger.severe(("AutoLogon request for "
                                                + stUserID + " at " + fp_In.getSocket().getInetAddress().getHostAddress() + ":" + fp_In.getSocket().getPort() + " refused."
                                                + " Error inserting user into the \"TQAccounts\" system table."));
                                    }
                                    bOK = false;
                                }
                            } // End if products were found.
                            else
                            {
                                // No products installed, cancel
                                // Alert user in server log
                                if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
                                {
                                    // Reached when TQProductsAndCourses returned no rows.
                                    TQDebug.TQLogger.severe(("AutoLogon request for "
                                            + stUserID + " at " + fp_In.getSocket().getInetAddress().getHostAddress() + ":" + fp_In.getSocket().getPort()
                                            + " refused. The installation does not appear to have any products installed."));
                                }
                                bOK = false;
                            }// End if no products installed

                        } // End else passwords check in
                    }
                    else
                    {
                        // Not allowed to create client
                        // Alert user in server log
                        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
                        {
                            // AllowCreate was missing or not "true", so unknown users cannot be
                            // created.
                            TQDebug.TQLogger.severe(("AutoLogon request for "
                                    + stUserID + " at " + fp_In.getSocket().getInetAddress().getHostAddress() + ":" + fp_In.getSocket().getPort()
                                    + " refused. Installation does not allow client creation of user."));
                        }
                        bOK = false;
                    }// End of allow create

                } // End if we got the values we wanted from TQServerProperties
                else
                {
                    // Something went haywire. Why couldn't we get valid values??
                    // Alert user in server log
                    if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
                    {
                        // The message says NONE of the properties exist because this branch is
                        // only reached when the lookup returned nothing at all.
                        TQDebug.TQLogger.severe(("AutoLogon request for "
                                + stUserID + " at " + fp_In.getSocket().getInetAddress().getHostAddress() + ":" + fp_In.getSocket().getPort() + " refused."
                                + " An internal consistency error has occurred in TQDB."
                                + " NONE of the following properties exist in table TQServerProperties: \"AllowCreate\", \"RequirePassword\", \"NumberOfLevels\", \"Level1Name\", \"Level2Name\", \"Level3Name\""));
                    }
                    bOK = false;
                } //End if values from TQServerProperties

            }// End if the user wasn't in the TQAccounts table.
            else
            {
                // -----------------------------------------------------------------------------------------------------------------------
                //  The user was in the TQ Accounts Table. Check the password is consistent - or no password is required by the system!

                if (Utils.GetTableProperty(ps, "TQServerProperties",
                        "RequirePassword").compareToIgnoreCase("false") != 0)
                {
                    // Passwords are required. Compare provided with stored.
                    String stStoredPassword = managePassword.Decode(((String[]) data.get(0))[0]);
                    // Reached when RequirePassword is anything but "false" in any case, so "False"
                    // skips this check and "no" enters it. The stored Password (index 0) is
                    // decoded the same way as the supplied one and compared exactly, case
                    // included.
                    if (0 != stStoredPassword.compareTo(stUserPassword))
                    {
                        // Alert user in server log
                        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
                        {
                            TQDebug.TQLogger.warning(("AutoLogon request for "
                                    + stUserID + " at " + fp_In.getSocket().getInetAddress().getHostAddress() + ":" + fp_In.getSocket().getPort()
                                    + " refused. Passwords do not match."));
                        }
                        // A mismatch leaves the user's details unread and leads to the rollback
                        // branch.
                        bOK = false;
                    }
                }

                // Account details are read from the lookup row only once the password has been
                // accepted.
                if (true == bOK)
                {
                    // We need user admin +start date + fullname
                    bIsAdministrator = (Integer.valueOf(((String[]) data.get(0))[1])).intValue() > 0;
                    // The stored StartDate and FullName replace today's date and the supplied
                    // name, so the identity reflects the account record.
                    stUserCreationDate = ((String[]) data.get(0))[2];
                    stFullUserName = ((String[]) data.get(0))[3];

                } // End if we got this far

            } // End else the user was in the TQAccounts table.

            // -----------------------------------------------------------------------------------------------------
            if (true == bOK)
            {
                // Commit table changes!
                try
                {

                    // The commit also runs for existing users, where no inserts were made. The
                    // identity is added only once the commit has succeeded.
                    ps.commit();
                    // we were sucessfull so add them to the list of identities we have

                    // Lock the identities list
                    synchronized (Httpd.sm_Identities)
                    {
                        // The lock on Httpd.sm_Identities is held only for reading this header and
                        // calling addIdentity; a request without the header is recorded as
                        // "Unknown".
                        String stClientConfiguration = fp_In.getHeader("client-configuration");
                        if (stClientConfiguration == null)
                        {
                            stClientConfiguration = "Unknown";
                        }

                        // The result of addIdentity replaces bOK. If it returns false, the logon
                        // fails even though the database changes are already committed.
                        bOK = Httpd.sm_Identities.addIdentity(stUserID, stFullUserName, stClientConfiguration, fp_In.getSocket(), bIsAdministrator, stUserCreationDate);
                    } // End of synchronize

                    if (true == bOK)
                    {
                        // Checksum.initRequest reads this header and rejects the request with 4008
                        // unless it is "true".
                        fp_In.setHeader("logged-on", String.valueOf(true));
                        // Alert user in server log
                        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
                        {
                            // Logged as info once WARNING-level logging is enabled; the user is
                            // described as administrative or normal.
                            TQDebug.TQLogger.info((((bIsAdministrator) ? "Administrative user " : "Normal user ") + stUserID
                                    + " at " + fp_In.getSocket().getInetAddress().getHostAddress() + ":" + fp_In.getSocket().getPort() + " is AutoLogging on"));
                        }

                    }
                    else
                    {
                        // The identity could not be created
                        // Alert user in server log
                        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
                        {
                            // Reached only when addIdentity returned false after a successful
                            // commit.
                            TQDebug.TQLogger.warning("AutoLogon request for "
                                    + ((bIsAdministrator) ? "Administrative user " : "Normal user ") + stUserID
                                    + " at " + fp_In.getSocket().getInetAddress().getHostAddress() + ":" + fp_In.getSocket().getPort() + " refused. Error creating identity");
                        }

                    }
                }
                catch (HttpException e)
                {
                    // Failed to commit!!!
                    if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
                    {
                        // A commit failure turns into a refusal and a rollback attempt; it is not
                        // passed on to the caller.
                        TQDebug.TQLogger.warning("AutoLogon request for "
                                + ((bIsAdministrator) ? "Administrative user " : "Normal user ") + stUserID
                                + " at " + fp_In.getSocket().getInetAddress().getHostAddress() + ":" + fp_In.getSocket().getPort() + " refused. Error commiting changes to TQDB. Attempting to rollback!");
                    }
                    try
                    {// Attempt to rollback the transaction
                        // A rollback failure is only logged, so the method still returns false
                        // rather than throwing.
                        ps.rollback();
                    }
                    catch (HttpException RollBackE)
                    {
                        // ignore any Database error for this!
                        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
                        {
                            TQDebug.TQLogger.severe("AutoLogon: Failed to rollback changes to TQDB");
                        }
                    }

                    // Set after the rollback attempt, whether or not that attempt succeeded.
                    bOK = false;

                }// End if we didn't commit
            } // End if we are good to go.
            else
            {
                try
                {// Attempt to rollback the transaction
                    // Undoes any inserts made before the refusal, for example a TQAccounts row
                    // written before a Summary insert failed.
                    ps.rollback();
                }
                catch (HttpException RollBackE)
                {
                    // ignore any Database error for this!
                    if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
                    {
                        TQDebug.TQLogger.severe("AutoLogon: Failed to rollback changes to TQDB");
                    }
                }
            }
        }
        finally
        {
            if (ps != null)
            {
                // Runs on every exit, including exceptions thrown by the queries or by parseInt,
                // so ps is always closed.
                ps.close();
            }
        }

        // initRequest stores this in m_bAutoLogonSucceeded to choose the result element.
        return (bOK);

    } // End of AutoLogon function
}
