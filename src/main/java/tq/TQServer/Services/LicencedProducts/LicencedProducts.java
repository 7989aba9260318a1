/*
 * Keeps an in-memory table of licensed products, each holding the decoded licences loaded for it
 * and counting the users currently holding a seat. A licence string is decoded by Licence into an
 * eight-entry list whose positions carry users, issue date, days to expiry, maintenance code,
 * product code, licensing model, expiry type and expiry length. The outer addLicence either drops
 * an expired licence from the TQLicences table, adjusting the PBU server properties and summary
 * flags, or files it under the product whose short name matches, creating that product on first
 * sight. Seats are then taken and released through incrementNumberOfCurrentUsers and
 * decrementNumberOfCurrentUsers, and licences can only be removed while the remaining capacity
 * still covers the current users.
 */
package tq.TQServer.Services.LicencedProducts;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import tq.TQServer.Extensions.Utils;
import tq.TQServer.HttpException;
import tq.TQServer.Services.Identities.Identities;
import tq.TQServer.Services.JDCConnectionManager.JDCPreparedStatement;
import tq.utils.DateUtility;
import tq.utils.Licence;
import tq.utils.TQDebug;

public class LicencedProducts
{
    /**
     * Holds Product objects, one per short product name as built by addLicence; every public
     * lookup scans it in order and acts on the first product whose short name matches.
     */
    private Vector m_LicencedProductsTable = null;

    // Product class - representation of a licenced product
    private class Product
    {
        /**
         * One decoded licence; its fields are set only by the constructors, so a licence's seat
         * count and model never change after it is stored.
         */
        private class TQLicence
        {
            private int m_nLicensingModel = 0;
            private int m_nNumUsers = 0;
            private int m_nMaintenanceCode=0;
            private int m_nProductCode=0;
            private int m_nDaysToExpiry = 0;
            private String m_stLicenceString = "";
            private java.util.Date m_IssueDate = null;

            /**
             * Takes values already decoded by the caller, so no Decode call or list check happens
             * here.
             */
            private TQLicence(String fp_stLicenceString,int fp_nNumUsers,java.util.Date fp_IssueDate,int fp_nDaysToExpiry,int fp_nMaintenanceCode,int fp_nProductCode,int fp_nLicensingModel)
            {
                m_stLicenceString = fp_stLicenceString;
                m_nNumUsers = fp_nNumUsers;
                m_nLicensingModel = fp_nLicensingModel;
                m_nProductCode = fp_nProductCode;
                m_IssueDate = fp_IssueDate;
                m_nDaysToExpiry = fp_nDaysToExpiry;
                m_nMaintenanceCode=fp_nMaintenanceCode;
            }

            /**
             * Decodes the string itself and casts positions 0 to 5 directly; there is no null or
             * size check here, so the caller must pass a string that decodes to a full list.
             */
            private TQLicence(String fp_stLicenceString)
            {
                   Licence licence = new Licence();
                ArrayList licenceInfo = licence.Decode(fp_stLicenceString);

                m_stLicenceString = fp_stLicenceString;
                m_nNumUsers = ((Integer)licenceInfo.get(0)).intValue();
                m_IssueDate = (java.util.Date)licenceInfo.get(1);
                m_nDaysToExpiry =  ((Integer)licenceInfo.get(2)).intValue();
                m_nMaintenanceCode = ((Integer)licenceInfo.get(3)).intValue();
                m_nProductCode = ((Integer)licenceInfo.get(4)).intValue();
                m_nLicensingModel = ((Integer)licenceInfo.get(5)).intValue();
            }


            private String getLicenceString(){return m_stLicenceString;}
            private java.util.Date getIssueDate(){return m_IssueDate;}
            private int getLicensingModel(){return m_nLicensingModel;}
            private int getNumberOfLicencedUsers(){return m_nNumUsers;}
            private int getDaysToExpiry(){return m_nDaysToExpiry;}
            private int getProductCode(){return m_nProductCode;}
            private int getMaintenanceCode(){return m_nMaintenanceCode;}
        }

        /**
         * Several entries may share a product code; the seat maxima below are sums over this list.
         */
        private Vector m_Licences = new Vector(10); // Vector of TQLicence objects
        /**
         * Login ids are kept, not a count, so one login cannot take two PBU seats and a PBU
         * release can be matched to its login.
         */
        private Vector m_CurrentLicencedPBUUsers = new Vector(10); // loginids of current PBU users
        /**
         * Counts PBU and concurrent holders together; the concurrent figure is derived by
         * subtracting the size of the PBU login list.
         */
        private int m_nNumCurrentLicencedUsers = 0;
        private String m_stLongProductName = ""; // human readable name
        private String m_stShortProductName = "";

        /**
         * Used by the outer addLicence for the first licence of a new product. The names are
         * looked up from the product code, and the final log line runs after the add, so its
         * totals reflect this single licence.
         */
        private Product(String fp_stLicenceString,
                int fp_nNumUsers,java.util.Date fp_IssueDate,int fp_nDaysToExpiry,int fp_nMaintenanceCode,int fp_nProductCode,int fp_nLicensingModel)
        {
            Licence licence = new Licence();
            // add our TQLicence to the collection
            m_Licences.add(new TQLicence(fp_stLicenceString,fp_nNumUsers,fp_IssueDate,fp_nDaysToExpiry,fp_nMaintenanceCode,fp_nProductCode,fp_nLicensingModel));
            // find out the short and long product names
            m_stLongProductName = licence.ProductCodeToLongString(fp_nProductCode);
            m_stShortProductName = licence.ProductCodeToShortString(fp_nProductCode);
            if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO))
            {
                TQDebug.TQLogger.info("Adding new product for licence string: " + fp_stLicenceString);
                TQDebug.TQLogger.info("Short product name: " + m_stShortProductName);
                TQDebug.TQLogger.info("Long product name: " + m_stLongProductName);
                TQDebug.TQLogger.info("Max number of licenced users for this licence: " + fp_nNumUsers);
                TQDebug.TQLogger.info("Days to expiry: " + fp_nDaysToExpiry);
                TQDebug.TQLogger.info("Maintenance code: " + fp_nMaintenanceCode);
                TQDebug.TQLogger.info("Product code: " + fp_nProductCode);
                if(fp_nLicensingModel == 0)
                {
                    TQDebug.TQLogger.info("Licence Model: "+fp_nLicensingModel+" (Concurrent)");
                } else
                if(1 == fp_nLicensingModel)
                {
                    TQDebug.TQLogger.info("Licence Model: "+fp_nLicensingModel+" (Pay-By-User)");
                } else
                {
                    TQDebug.TQLogger.info("Licence Model: "+fp_nLicensingModel+" (None)");
                }
                TQDebug.TQLogger.info("Incrementing maximum number of licenced users for " + m_stLongProductName + " to " + getMaxNumberOfLicencedUsers() + " (of which " + getMaxNumberOfConcurrentLicencedUsers() + " are concurrent licences)");
            }

        }


        // the licence string is decoded here and is expected to be valid
        private Product(String fp_stLicenceString)
        {
            Licence licence = new Licence();
            // Position 4 is the product code, used both for the stored licence and for the two
            // name lookups; a failed decode is not checked for in this constructor.
            ArrayList licenceInfo = licence.Decode(fp_stLicenceString);
            {
                // add our TQLicence to the collection
                m_Licences.add(new TQLicence(fp_stLicenceString,
                        ((Integer)licenceInfo.get(0)).intValue(), // number of users
                        (Date) licenceInfo.get(1), // Issue date
                        ((Integer) licenceInfo.get(2)).intValue(), // Days to expiry
                        ((Integer) licenceInfo.get(3)).intValue(),
                        ((Integer) licenceInfo.get(4)).intValue(),
                        ((Integer)licenceInfo.get(5)).intValue())); // Licence Model
                // find out the short and long product names
                m_stLongProductName = licence.ProductCodeToLongString((Integer)licenceInfo.get(4));
                m_stShortProductName = licence.ProductCodeToShortString((Integer) licenceInfo.get(4));
                if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO))
                {
                    TQDebug.TQLogger.info("Adding new product for licence string: " + fp_stLicenceString);
                    TQDebug.TQLogger.info("Short product name: " + m_stShortProductName);
                    TQDebug.TQLogger.info("Long product name: " + m_stLongProductName);
                    TQDebug.TQLogger.info("Max number of licenced users for this licence: " + ((Integer)licenceInfo.get(0)).intValue());
                    TQDebug.TQLogger.info("Days to expiry: " + ((Integer)licenceInfo.get(2)).intValue());
                    TQDebug.TQLogger.info("Maintenance code: " + ((Integer)licenceInfo.get(3)).intValue());
                    TQDebug.TQLogger.info("Product code: " + ((Integer)licenceInfo.get(4)).intValue());
                    int nLicensingModel = ((Integer)licenceInfo.get(5)).intValue();
                    if(nLicensingModel == 0)
                    {
                        TQDebug.TQLogger.info("Licence Model: "+nLicensingModel+" (Concurrent)");
                    } else
                    if(1 == nLicensingModel)
                    {
                        TQDebug.TQLogger.info("Licence Model: "+nLicensingModel+" (Pay-By-User)");
                    } else
                    {
                        TQDebug.TQLogger.info("Licence Model: "+nLicensingModel+" (None)");
                    }
                    TQDebug.TQLogger.info("Incrementing maximum number of licenced users for " + m_stLongProductName + " to " + getMaxNumberOfLicencedUsers() + " (of which " + getMaxNumberOfConcurrentLicencedUsers() + " are concurrent licences)");
                }
            }
        }

        private String getLongProductName(){return m_stLongProductName;}
        private String getShortProductName(){return m_stShortProductName;}
        private int getNumberOfCurrentLicencedUsers(){return m_nNumCurrentLicencedUsers;}
        private int getNumberOfCurrentLicencedPBUUsers(){return m_CurrentLicencedPBUUsers.size();}
        /**
         * Example: total 5 with 2 logins in the PBU list gives 3 concurrent users.
         */
        private int getNumberOfCurrentLicencedConcurrentUsers(){return m_nNumCurrentLicencedUsers - getNumberOfCurrentLicencedPBUUsers();}

        private int getNumberOfLicences(){return m_Licences.size();}

        /**
         * Sums seats over every licence whatever its model, so a 10-seat concurrent licence plus a
         * 25-seat PBU licence gives 35; an empty list gives 0.
         */
        public int getMaxNumberOfLicencedUsers()
        {
            int nMaxNumberOfLicencedUsers = 0;
            if(false == m_Licences.isEmpty())
            {
                Iterator it = m_Licences.iterator();

                while(it.hasNext())
                {
                    TQLicence licence = (TQLicence)it.next();
                    nMaxNumberOfLicencedUsers += licence.getNumberOfLicencedUsers();
                }
            }
            return nMaxNumberOfLicencedUsers;
        }

        /**
         * Only model 0 licences count here; a licence with any model other than 0 or 1 adds to the
         * total above but to neither the concurrent nor the PBU maximum.
         */
        public int getMaxNumberOfConcurrentLicencedUsers()
        {
            int nMaxNumberOfConcurrentLicencedUsers = 0;
            if(false == m_Licences.isEmpty())
            {
                Iterator it = m_Licences.iterator();

                while(it.hasNext())
                {
                    TQLicence licence = (TQLicence)it.next();
                    if(licence.getLicensingModel() == 0)
                    {
                        nMaxNumberOfConcurrentLicencedUsers += licence.getNumberOfLicencedUsers();
                    }
                }
            }
            return nMaxNumberOfConcurrentLicencedUsers;
        }

        /**
         * Only model 1 licences count here.
         */
        public int getMaxNumberOfPBULicencedUsers()
        {
            int nMaxNumberOfPBULicencedUsers = 0;
            if(false == m_Licences.isEmpty())
            {
                Iterator it = m_Licences.iterator();

                while(it.hasNext())
                {
                    TQLicence licence = (TQLicence)it.next();
                    if(1 == licence.getLicensingModel())
                    {
                        nMaxNumberOfPBULicencedUsers += licence.getNumberOfLicencedUsers();
                    }
                }
            }
            return nMaxNumberOfPBULicencedUsers;
        }


        // returns int (-1 == failed, 0 == ConcurrentUser, 1 == PBUUser)
        private int incrementNumberOfCurrentUsers(boolean fp_bPBUUser,Identities.Identity fp_Identity)
        {
            boolean bOK = false;
            int nLicenceModel = -1;
            String stLoginID = fp_Identity.getLogonID();
            // if this is a PBU user, allocate PBU licences where possible
            if(true == fp_bPBUUser && false == m_CurrentLicencedPBUUsers.contains(stLoginID))
            {
                // Both sides are recomputed on each call: the list size against the sum over model
                // 1 licences.
                if(getNumberOfCurrentLicencedPBUUsers() < getMaxNumberOfPBULicencedUsers())
                {
                    m_CurrentLicencedPBUUsers.add(stLoginID);
                    m_nNumCurrentLicencedUsers++;
                    bOK = true;
                    nLicenceModel = 1;
                    if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO))
                    {
                        TQDebug.TQLogger.info(stLoginID + " at " + fp_Identity.getSocket().getInetAddress().getHostAddress() + ":" + fp_Identity.getSocket().getPort() + " is consuming a PBU licence for " + m_stShortProductName + " (" + getNumberOfCurrentLicencedPBUUsers() + " of a maximum " + getMaxNumberOfPBULicencedUsers() + " PBU licences)");
                        TQDebug.TQLogger.info("Incrementing number of current licenced users for " + m_stShortProductName + " to "+ m_nNumCurrentLicencedUsers + " (" + getNumberOfCurrentLicencedPBUUsers() + " of a maximum " + getMaxNumberOfPBULicencedUsers() + " licenced PBU users, " + getNumberOfCurrentLicencedConcurrentUsers() + " of a maximum " + getMaxNumberOfConcurrentLicencedUsers() + " licenced Concurrent users)");
                    }
                }
            }
            // allocate a Concurrent Licence if possible
            if(false == bOK && getNumberOfCurrentLicencedConcurrentUsers() < getMaxNumberOfConcurrentLicencedUsers())
            {
                m_nNumCurrentLicencedUsers++;
                bOK = true;
                nLicenceModel = 0;
                if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO))
                {
                    TQDebug.TQLogger.info(stLoginID + " at " + fp_Identity.getSocket().getInetAddress().getHostAddress() + ":" + fp_Identity.getSocket().getPort() + " is consuming a concurrent licence for " + m_stShortProductName + " (" + getNumberOfCurrentLicencedConcurrentUsers() + " of a maximum " + getMaxNumberOfConcurrentLicencedUsers() + " concurrent licences)");
                    TQDebug.TQLogger.info("Incrementing number of current licenced users for " + m_stShortProductName + " to "+ m_nNumCurrentLicencedUsers  + "(" + getNumberOfCurrentLicencedPBUUsers() + " PBU users, " + getNumberOfCurrentLicencedConcurrentUsers() + " Concurrent users)");
                }
            }
            // The returned model tells the caller which flag to pass when releasing the seat
            // later.
            return nLicenceModel;
        }



        /**
         * Releases one seat; nothing happens while the total is 0. A PBU release succeeds only if
         * the login is in the list, whereas a concurrent release is not tied to any login. The
         * caller must pass the same model it was granted: releasing a PBU holder as concurrent
         * lowers the total but leaves its login listed, so the derived concurrent count drops by
         * one.
         */
        private boolean decrementNumberOfCurrentUsers(boolean fp_bPBUUser, String fp_stLogonID)
        {
            boolean bOK = false;
            if(m_nNumCurrentLicencedUsers > 0)
            {
                if(true == fp_bPBUUser) // PBU User
                {
                    // Vector.remove(Object) returns false when the login is absent, and that keeps
                    // the total unchanged.
                    bOK = m_CurrentLicencedPBUUsers.remove(fp_stLogonID);
                } else // Concurrent user
                {
                    bOK = true;
                }
                if(true == bOK)
                {
                    m_nNumCurrentLicencedUsers--;
                    if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO))
                    {
                        if(true == fp_bPBUUser)
                        {
                            TQDebug.TQLogger.info(fp_stLogonID + " is releasing  a PBU licence for " + m_stShortProductName + " (" + (getMaxNumberOfPBULicencedUsers()-getNumberOfCurrentLicencedPBUUsers()) + " of a maximum " + getMaxNumberOfPBULicencedUsers()  + " PBU licences remain)");
                        } else
                        {
                            TQDebug.TQLogger.info(fp_stLogonID + " is releasing a concurrent licence for " + m_stShortProductName + " (" + (getMaxNumberOfConcurrentLicencedUsers()-getNumberOfCurrentLicencedConcurrentUsers()) + " of a maximum " + getMaxNumberOfConcurrentLicencedUsers()  + " concurrent licences remain)");
                        }
                        TQDebug.TQLogger.info("Decrementing number of current licenced users for " + m_stShortProductName + " to "+ m_nNumCurrentLicencedUsers);
                    }
                }
            }
            return bOK;
        }

        /**
         * Adds a further licence to an existing product without checking its product code; the
         * outer addLicence has already matched the product by short name. The product names are
         * not changed. Any exception from the casts is caught and gives false.
         */
        private boolean addLicence(String fp_stLicenceString)
        {
            boolean bOK = false;
            Licence licence = new Licence();
            ArrayList licenceInfo = licence.Decode(fp_stLicenceString);

            {
                try
                {
                    // A null list or a size other than 8 adds nothing and returns false.
                    if(licenceInfo != null &&
                            8 == licenceInfo.size()) // sanity check
                    {
                        if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO))
                        {
                            TQDebug.TQLogger.info("Adding licence string: " + fp_stLicenceString + " for existing product " + m_stShortProductName + "/" + m_stLongProductName);
                            TQDebug.TQLogger.info("Short product name: " + m_stShortProductName);
                            TQDebug.TQLogger.info("Long product name: " + m_stLongProductName);
                            TQDebug.TQLogger.info("Max number of licenced users for this licence: " + ((Integer)licenceInfo.get(0)).intValue());
                            TQDebug.TQLogger.info("Days to expiry: " + ((Integer)licenceInfo.get(2)).intValue());
                            TQDebug.TQLogger.info("Maintenance code: " + ((Integer)licenceInfo.get(3)).intValue());
                            TQDebug.TQLogger.info("Product code: " + ((Integer)licenceInfo.get(4)).intValue());
                            int nLicensingModel = ((Integer)licenceInfo.get(5)).intValue();
                            if(nLicensingModel == 0)
                            {
                                TQDebug.TQLogger.info("Licence Model: "+nLicensingModel+" (Concurrent)");
                            } else
                            if(1 == nLicensingModel)
                            {
                                TQDebug.TQLogger.info("Licence Model: "+nLicensingModel+" (Pay-By-User)");
                            } else
                            {
                                TQDebug.TQLogger.info("Licence Model: "+nLicensingModel+" (None)");
                            }
                        }
                        // add the licence
                        m_Licences.add(new TQLicence(fp_stLicenceString,
                                ((Integer)licenceInfo.get(0)).intValue(), // number of users
                                (Date) licenceInfo.get(1), // Issue date
                                ((Integer) licenceInfo.get(2)).intValue(), // Days to expiry
                                ((Integer) licenceInfo.get(3)).intValue(),
                                ((Integer) licenceInfo.get(4)).intValue(),
                                ((Integer)licenceInfo.get(5)).intValue())); // Licence Model

                        if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO))
                        {
                            TQDebug.TQLogger.info("Incrementing maximum number of licenced users for " + m_stLongProductName + " to " + getMaxNumberOfLicencedUsers() + " (of which " + getMaxNumberOfConcurrentLicencedUsers() + " are concurrent)");
                        }
                        bOK = true;
                    }
                } catch(Exception e)
                {
                }
            }
            return bOK;
        }

        /**
         * Removes the first licence with an identical string, but only if the users now holding
         * seats would still fit once its seats are gone. Example: licences of 20 and 10 (max 30)
         * with 15 current users allow removing the 10-seat one, since 15+10=25 is within 30; with
         * 25 users, 35 exceeds 30 and it stays. The check compares the overall total and does not
         * look at the model.
         */
        private boolean removeLicence(String fp_stLicenceString)
        {
            boolean bOK = false;
            if(false == m_Licences.isEmpty())
            {
                Iterator it = m_Licences.iterator();
                while(it.hasNext())
                {
                    TQLicence licence = (TQLicence)it.next();
                    if(licence.getLicenceString().equals(fp_stLicenceString))
                    {
                        // is it safe to remove this licence?
                        int nMaxNumberOfUsers = getMaxNumberOfLicencedUsers(); // maximum number of licenced users
                        // the maximum number of licenced users before this licence is removed
                        if(m_nNumCurrentLicencedUsers+licence.getNumberOfLicencedUsers() <= nMaxNumberOfUsers) // if this is true, it's safe to remove
                        {
                            it.remove();
                            bOK = true;
                            break;
                        }
                    }
                }
            }
            // Emptying the names means an emptied product no longer matches any short-name lookup.
            if(true == m_Licences.isEmpty())
            {
                m_stShortProductName = "";
                m_stLongProductName = "";
            }
            return bOK;
        }

        /**
         * Drops every licence at once, but only while no user holds a seat; otherwise the product
         * is left untouched and false is returned.
         */
        private boolean removeAllLicences()
        {
            boolean bOK = false;
            // is it safe to reset all the licences?
            if(m_nNumCurrentLicencedUsers == 0)
            {
                m_Licences.clear();
                m_stShortProductName = "";
                m_stLongProductName = "";
                bOK = true;
            }
            return bOK;
        }
    }





    //-------------------------------------------------------------------------
    public LicencedProducts(int fp_nInitialSize)
    {
        // Sets the initial capacity only; the table grows as products are added.
        m_LicencedProductsTable = new Vector(fp_nInitialSize);
    }
    //-------------------------------------------------------------------------
    public LicencedProducts()
    {
        m_LicencedProductsTable = new Vector(10);
    }
    public int getNumberOfLicencedProducts(){return m_LicencedProductsTable.size();}
    /**
     * Returns names in table order. Products emptied by removeAllLicences stay in the table and
     * appear here as empty strings.
     */
    public ArrayList getLicencedProductShortNames()
    {
        ArrayList licencedProducts = new ArrayList();
        Iterator it = m_LicencedProductsTable.iterator();
        while(it.hasNext())
        {
            Product licencedProduct = (Product)it.next();
            licencedProducts.add(licencedProduct.getShortProductName());
        }
        return licencedProducts;
    }
    public boolean isEmpty(){return m_LicencedProductsTable.isEmpty();}

    // doubles single quotes so the value can be placed inside a quoted SQL literal
    private static String escapeSqlLiteral(String fp_stValue)
    {
        // A null value yields an empty string rather than an exception.
        return fp_stValue == null ? "" : fp_stValue.replace("'", "''");
    }
    //-------------------------------------------------------------------------
    public boolean addLicence(JDCPreparedStatement ps,String fp_stLicenceString)
    {
        boolean bOK = false;
        if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO))
        {
            TQDebug.TQLogger.info("Attempting to add licence string " + fp_stLicenceString);
        }
        Licence licence = new Licence();
        ArrayList licenceInfo = licence.Decode(fp_stLicenceString);
        if(licenceInfo != null &&
                8 == licenceInfo.size()) // sanity check
        {
            // an expired licence is removed from the database instead of being added
            int ExpiryLength;
            
            // An expiry length of 0 skips the expiry test entirely, so such a licence is always
            // loaded.
            if ((ExpiryLength = ((Integer) licenceInfo.get(7)).intValue()) != 0 )
            {
               int ExpiryType = ((Integer) licenceInfo.get(6)).intValue();
               // Expiry type 1, 2 or 3 scales the length by 7, 31 or 365 days; any other type
               // keeps it as a number of days. Example: type 2 with length 3 gives 93 days.
               switch (ExpiryType)
               {
                  case 1: 
                  ExpiryLength *= 7;
                  break;
                  case 2: 
                  ExpiryLength *= 31;
                  break;
                  case 3: 
                  ExpiryLength *= 365;
                  break;
                  default: break;
               }
               // Position 1 is the issue date; the end date is the issue date plus the scaled
               // number of days.
               Date CreationDate = (java.util.Date)licenceInfo.get(1);
               Calendar StartDate = Calendar.getInstance();
               StartDate.setTime(CreationDate);
               StartDate.add(Calendar.DATE, ExpiryLength );
               Date Curr  = new DateUtility().Today();
               // Only an end date strictly before the value from DateUtility.Today counts as
               // expired.
               if (StartDate.getTime().compareTo(Curr) < 0)
               {
                  String s;
                  TQDebug.TQLogger.severe("The licence " + fp_stLicenceString + " has expired and will be removed");
                  // Deletes every TQLicences row whose licence column equals this string.
                  s = "Delete from TQLicences where licence='" + escapeSqlLiteral(fp_stLicenceString) + "'";
                  try
                  {
                     Utils.ExecutePreparedUpdate(ps, s, null);
                  }
                  catch(HttpException e)
                  {
                        String ss = e.getMessage();
                        if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
                        {
                          TQDebug.TQLogger.finest("SQL command " + s + "failed - " + ss);
                        }
                        // A failed delete stops here before any PBU property is touched.
                        return false;
                  }
                  // Only PBU licences (model 1) affect the PBUMax and PBUCount properties and the
                  // summary flags.
                  if (((Integer) licenceInfo.get(5)).intValue() == 1)
                  {
                      int LicenceSize = ((Integer) licenceInfo.get(0)).intValue();
                      String ShortProduct = licence.ProductCodeToShortString((Integer) licenceInfo.get(4));
                      
                      // The property name is "PBUMax" followed by the short product name. If it is
                      // absent, the PBUCount, checksum and summary steps below are all skipped,
                      // because they sit inside this branch.
                      s = Utils.GetTableProperty(ps,"TQServerProperties", "PBUMax" + ShortProduct);
                      if (s != null)
                      {
                          int PBUMax = Integer.parseInt(s);
                          // Example: PBUMax 50 and a 20-seat licence store 30; PBUMax 20 or less
                          // deletes the property instead of storing 0 or a negative value.
                          // Integer.parseInt throws NumberFormatException on a non-numeric value,
                          // and nothing here catches it.
                          if (PBUMax <= LicenceSize)
                          {
                             s = "Delete from TQServerProperties where PropertyName='PBUMax" + escapeSqlLiteral(ShortProduct) + "'";
                             try
                             {
                                Utils.ExecutePreparedUpdate(ps, s, null);
                             }
                             catch(HttpException e)
                             {
                                String ss = e.getMessage();
                                if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
                                {
                                  TQDebug.TQLogger.finest("SQL command " + s + "failed - " + ss);
                                }
                                return false;
                             }
                          }
                          else
                          {
                             PBUMax -= LicenceSize;
                             Utils.SetTableProperty(ps ,"TQServerProperties","PBUMax" + ShortProduct, Integer.toString(PBUMax));
                          }
                          //Now adjust PBUCount if necessary and turn off fields in summary table
                          s = Utils.GetTableProperty(ps,"TQServerProperties", "PBUCount" + ShortProduct);
                          if(s != null)
                          {
                              int StudentsToUpdate = 0;
                              int PBUCount = Integer.parseInt(s);
                              // Example: PBUCount 35 and 20 seats store 15 and mark 20 users to
                              // demote; PBUCount 12 deletes the property and marks 12 users to
                              // demote.
                              if (PBUCount > LicenceSize)
                              {
                                 StudentsToUpdate = LicenceSize;
                                 PBUCount -= LicenceSize;
                                 Utils.SetTableProperty(ps ,"TQServerProperties","PBUCount" + ShortProduct, Integer.toString(PBUCount));
                                 if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
                                 {
                                     TQDebug.TQLogger.finest("TQServer LicencedProducts: Set PBUCount" + ShortProduct + "=" + Integer.toString(PBUCount));
                                 }
                              }
                              else
                              {
                                 StudentsToUpdate = PBUCount;
                                 s = "Delete from TQServerProperties where PropertyName='PBUCount" + escapeSqlLiteral(ShortProduct) + "'"; 
                                 try
                                 {
                                    Utils.ExecutePreparedUpdate(ps, s, null);
                                 }
                                 catch(HttpException e)
                                 {
                                    String ss = e.getMessage();
                                    if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
                                    {
                                      TQDebug.TQLogger.finest("SQL command " + s + "failed - " + ss);
                                    }
                                    return false;
                                 }                
                              }
                              // Update the checksum in server properties
                              try
                              {
                                 // The checksum is recomputed after the properties change; a
                                 // failure here does not stop the flag updates below.
                                 String Checksum = Utils.CalculateChecksum();
                                 Utils.SetTableProperty(ps ,"TQServerProperties","Checksum", Checksum);
                              }
                              catch(HttpException e)
                              {
                              }
                              // needs to cycle through summary tables and set
                              // those whose pbu flag is set to '1' and update these to '0'
                              if (StudentsToUpdate > 0)
                              {
                                 try
                                 {
                                     ArrayList data = new ArrayList();
                                     ArrayList columnNames = new ArrayList();

                                     // Each course of the product has a summary table named short
                                     // product + course + "Summary". The quota of users to demote
                                     // is applied to each table separately, not shared among them.
                                     // Example: with 5 to demote, a table with 8 flagged rows has
                                     // its first 5 returned logins cleared, and another with 3 has
                                     // all 3 cleared.
                                     s = "Select ShortCourse from TQProductsAndCourses where ShortProduct='" + escapeSqlLiteral(ShortProduct) + "'";
                                     int nRows = Utils.ExecutePreparedQuery(ps, s, null, data, columnNames);
                                     if (nRows > 0)
                                     {
                                        for (int i = 0; i < nRows; i++)
                                        {
                                           ArrayList sdata = new ArrayList();
                                           ArrayList scolumnNames = new ArrayList();
                                           // Query rows come back as String arrays, and element 0
                                           // holds the selected column.
                                           s = "Select loginid from " + ShortProduct + ((String[])data.get(i))[0] + "Summary where PBUFlag='1'";
                                           int nStudents = Utils.ExecutePreparedQuery(ps, s, null, sdata, scolumnNames);
                                           // When the quota covers every flagged row, one bulk
                                           // update replaces the per-login updates.
                                           if (nStudents <= StudentsToUpdate)
                                           {
                                              s = "Update " + ShortProduct + ((String[])data.get(i))[0] + "Summary set PBUFlag='0' where PBUFlag='1'";
                                              Utils.ExecutePreparedUpdate(ps, s, null);
                                           }
                                           else
                                           {
                                              for (int j = 0; j < StudentsToUpdate; j++)
                                              {
                                                 // Rows are taken in the order the query returned
                                                 // them, which sets which users lose the flag.
                                                 s = "Update " + ShortProduct + ((String[])data.get(i))[0] + "Summary set PBUFlag='0' where loginid='" + escapeSqlLiteral(((String[])sdata.get(j))[0]) + "'";
                                                 Utils.ExecutePreparedUpdate(ps, s, null);
                                              }
                                           }
                                        }
                                     }
                                  }
                                  catch(HttpException e)
                                  {
                                     String ss = e.getMessage();
                                     if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
                                        {
                                            TQDebug.TQLogger.finest("SQL command " + s + "failed - " + ss);
                                        }
                                        return false;
                                  }
                              }

                           }                           
                      }
                  }

                  // The expired path reports true like a successful add, even though nothing is
                  // loaded into memory.
                  return true;
               }
            }            

            // Products are matched by the short name derived from position 4, not by the product
            // code itself.
            if(false == m_LicencedProductsTable.isEmpty())
            {
                int nProductCode = ((Integer)licenceInfo.get(4)).intValue();
                String stShortProductName = licence.ProductCodeToShortString(nProductCode);

                // if the product already exists in our vector, simply add the licence and increment
                // number of users by licences[0]
                Iterator it = m_LicencedProductsTable.iterator();
                while(it.hasNext())
                {
                    Product licencedProduct = (Product)it.next();

                    if(licencedProduct.getShortProductName().equals(stShortProductName))
                    {
                        // The size check above has already passed, so the inner add repeats the
                        // same decode and check.
                        licencedProduct.addLicence(fp_stLicenceString);
                        bOK = true;
                        break;
                    }
                }
            }
            // if the licence wasn't added, then this is the first instance of this product
            // - add a new product
            if(false == bOK)
            {
                // An exception while building the product is caught and leaves bOK false, so
                // nothing is added.
                try
                {
                    m_LicencedProductsTable.add(new Product(fp_stLicenceString,
                            ((Integer)licenceInfo.get(0)).intValue(), // number of users
                            (Date) licenceInfo.get(1), // Issue date
                            ((Integer) licenceInfo.get(2)).intValue(), // Days to expiry
                            ((Integer) licenceInfo.get(3)).intValue(),
                            ((Integer) licenceInfo.get(4)).intValue(),
                            ((Integer)licenceInfo.get(5)).intValue())); // Licence Model
                    bOK = true;
                }catch(Exception e)
                {
                }
            }
        }
        return bOK;
    }


    /**
     * Removes one licence from memory only; the database is not touched. The result is false for a
     * string that does not decode, a product not in the table, or a removal refused because the
     * current users would no longer fit.
     */
    public boolean removeLicence(String fp_stLicenceString)
    {
        boolean bOK = false;
        Licence licence = new Licence();
        ArrayList licenceInfo = licence.Decode(fp_stLicenceString);


        // do a sanity check on the licence string
        if(licenceInfo != null &&
                8 == licenceInfo.size() &&
                false == m_LicencedProductsTable.isEmpty()) // sanity check
        {
            // if the product already exists in our vector, simply remove the licence and decrement
            // number of users by licences[0]

            int nProductCode = ((Integer)licenceInfo.get(4)).intValue();
            String stShortProductName = licence.ProductCodeToShortString(nProductCode);

            Iterator it = m_LicencedProductsTable.iterator();
            while(it.hasNext())
            {
                Product licencedProduct = (Product)it.next();

                if(licencedProduct.getShortProductName().equals(stShortProductName))
                {
                    bOK = licencedProduct.removeLicence(fp_stLicenceString);
                    // When the last licence goes, the product entry itself is dropped, so
                    // isProductLicenced becomes false for it.
                    if(true == bOK && licencedProduct.getNumberOfLicences() == 0)
                    {
                        it.remove();
                    }
                    break;
                }
            }
        }
        return bOK;
    }

    // checks licences by product using the short product name
    public int getNumberOfCurrentLicencedUsers(String fp_stShortProductName)
    {
        // An unknown product gives 0, which looks the same as a known product with no current
        // users.
        int nNumCurrentLicencedUsers = 0;

        if(false == m_LicencedProductsTable.isEmpty())
        {
            Iterator it = m_LicencedProductsTable.iterator();
            while(it.hasNext())
            {
                Product licencedProduct = (Product)it.next();

                if(licencedProduct.getShortProductName().equals(fp_stShortProductName))
                {
                    nNumCurrentLicencedUsers = licencedProduct.getNumberOfCurrentLicencedUsers();
                    break;
                }
            }
        }
        return nNumCurrentLicencedUsers;
    }

    public int getNumberOfCurrentLicencedConcurrentUsers(String fp_stShortProductName)
    {
        // Computed by the product as its total minus its PBU logins; 0 when no product matches.
        int nNumCurrentLicencedConcurrentUsers = 0;

        if(false == m_LicencedProductsTable.isEmpty())
        {
            Iterator it = m_LicencedProductsTable.iterator();
            while(it.hasNext())
            {
                Product licencedProduct = (Product)it.next();

                if(licencedProduct.getShortProductName().equals(fp_stShortProductName))
                {
                    nNumCurrentLicencedConcurrentUsers = licencedProduct.getNumberOfCurrentLicencedConcurrentUsers();
                    break;
                }
            }
        }
        return nNumCurrentLicencedConcurrentUsers;
    }

    public int getNumberOfCurrentLicencedPBUUsers(String fp_stShortProductName)
    {
        // This is the size of the product's PBU login list, or 0 for an unknown name.
        int nNumCurrentLicencedPBUUsers = 0;

        if(false == m_LicencedProductsTable.isEmpty())
        {
            Iterator it = m_LicencedProductsTable.iterator();
            while(it.hasNext())
            {
                Product licencedProduct = (Product)it.next();

                if(licencedProduct.getShortProductName().equals(fp_stShortProductName))
                {
                    nNumCurrentLicencedPBUUsers = licencedProduct.getNumberOfCurrentLicencedPBUUsers();
                    break;
                }
            }
        }
        return nNumCurrentLicencedPBUUsers;
    }


    public int getMaxNumberOfLicencedUsers(String fp_stShortProductName)
    {
        // Sums seats over all of the product's licences and every model; 0 when the product is not
        // found.
        int nMaxNumberOfLicencedUsers = 0;

        if(false == m_LicencedProductsTable.isEmpty())
        {
            Iterator it = m_LicencedProductsTable.iterator();
            while(it.hasNext())
            {
                Product licencedProduct = (Product)it.next();

                if(licencedProduct.getShortProductName().equals(fp_stShortProductName))
                {
                    nMaxNumberOfLicencedUsers = licencedProduct.getMaxNumberOfLicencedUsers();
                    break;
                }
            }
        }
        return nMaxNumberOfLicencedUsers;
    }

    public int getMaxNumberOfPBULicencedUsers(String fp_stShortProductName)
    {
        // Only model 1 licence seats are counted; an unknown product gives 0.
        int nMaxNumberOfPBULicencedUsers = 0;

        if(false == m_LicencedProductsTable.isEmpty())
        {
            Iterator it = m_LicencedProductsTable.iterator();
            while(it.hasNext())
            {
                Product licencedProduct = (Product)it.next();
                if(licencedProduct.getShortProductName().equals(fp_stShortProductName))
                {
                    nMaxNumberOfPBULicencedUsers = licencedProduct.getMaxNumberOfPBULicencedUsers();
                    break;
                }
            }
        }
        return nMaxNumberOfPBULicencedUsers;
    }

    public int getMaxNumberOfConcurrentLicencedUsers(String fp_stShortProductName)
    {
        // Only model 0 licence seats are counted; an unknown product gives 0.
        int nMaxNumberOfConcurrentLicencedUsers = 0;

        if(false == m_LicencedProductsTable.isEmpty())
        {
            Iterator it = m_LicencedProductsTable.iterator();
            while(it.hasNext())
            {
                Product licencedProduct = (Product)it.next();

                if(licencedProduct.getShortProductName().equals(fp_stShortProductName))
                {
                    nMaxNumberOfConcurrentLicencedUsers = licencedProduct.getMaxNumberOfConcurrentLicencedUsers();
                    break;
                }
            }
        }

        return nMaxNumberOfConcurrentLicencedUsers;
    }

    // returns a value if successful > -1, the licence model that has been granted
    public int incrementNumberOfCurrentUsers(String fp_stShortProductName,boolean fp_bPBUUser,Identities.Identity fp_Identity)
    {
        // Stays -1 when no product has this short name, as well as when the product has no free
        // seat.
        int nLicenceModel = -1;
        if(false == m_LicencedProductsTable.isEmpty())
        {
            Iterator it = m_LicencedProductsTable.iterator();
            while(it.hasNext())
            {
                Product licencedProduct = (Product)it.next();

                if(licencedProduct.getShortProductName().equals(fp_stShortProductName))
                {
                    nLicenceModel = licencedProduct.incrementNumberOfCurrentUsers(fp_bPBUUser,fp_Identity);
                    break;
                }
            }
        }
        return nLicenceModel;
    }

    public boolean decrementNumberOfCurrentUsers(String fp_stShortProductName,boolean fp_bPBUUser, String fp_stLogonID)
    {
        // False when no product matches, as well as when the product itself refuses the release.
        boolean bOK = false;

        if(false == m_LicencedProductsTable.isEmpty())
        {
            Iterator it = m_LicencedProductsTable.iterator();
            while(it.hasNext())
            {
                Product licencedProduct = (Product)it.next();

                if(licencedProduct.getShortProductName().equals(fp_stShortProductName))
                {
                    bOK = licencedProduct.decrementNumberOfCurrentUsers(fp_bPBUUser,fp_stLogonID);
                    break;
                }
            }
        }
        return bOK;
    }

    // returns true if at least one licence of the product with the given short name is
    // loaded, false otherwise

    public boolean isProductLicenced(String fp_stShortProductName)
    {
        // A matching product exists only while it holds a licence, because removeLicence drops
        // emptied products and removeAllLicences blanks their names.
        boolean bProductIsLicenced = false;

        if(false == m_LicencedProductsTable.isEmpty())
        {
            Iterator it = m_LicencedProductsTable.iterator();
            while(it.hasNext())
            {
                Product licencedProduct = (Product)it.next();

                if(licencedProduct.getShortProductName().equals(fp_stShortProductName))
                {
                    bProductIsLicenced = true;
                    break;
                }
            }
        }
        return bProductIsLicenced;
    }

    // returns true if at least one licence of the product with the given short name is a pbu licence
    public boolean isProductPBULicenced(String fp_stShortProductName)
    {
        boolean bProductIsPBULicenced = false;
        if(false == m_LicencedProductsTable.isEmpty())
        {
            Iterator it = m_LicencedProductsTable.iterator();
            while(it.hasNext())
            {
                Product licencedProduct = (Product)it.next();

                if(licencedProduct.getShortProductName().equals(fp_stShortProductName))
                {
                    // Decided by the PBU seat sum, so a PBU licence carrying 0 users does not make
                    // the product PBU-licensed.
                    if(licencedProduct.getMaxNumberOfPBULicencedUsers() > 0)
                    {
                        bProductIsPBULicenced = true;
                    }
                    break;
                }
            }
        }
        return bProductIsPBULicenced;
    }
    // returns true if at least one licence of the product with the given short name is a concurrent licence
    public boolean isProductConcurrentLicenced(String fp_stShortProductName)
    {
        boolean bProductIsConcurrentLicenced = false;
        if(false == m_LicencedProductsTable.isEmpty())
        {
            Iterator it = m_LicencedProductsTable.iterator();
            while(it.hasNext())
            {
                Product licencedProduct = (Product)it.next();

                if(licencedProduct.getShortProductName().equals(fp_stShortProductName))
                {
                    // Decided by the model 0 seat sum, so a licence with any other model does not
                    // count here.
                    if(licencedProduct.getMaxNumberOfConcurrentLicencedUsers() > 0)
                    {
                        bProductIsConcurrentLicenced = true;
                    }
                    break;
                }
            }
        }
        return bProductIsConcurrentLicenced;
    }


    // stops at the first product that still has current users
    public boolean removeAllLicences()
    {
        // An empty table returns true.
        boolean bOK = true;

        if(false == m_LicencedProductsTable.isEmpty())
        {
            Iterator it = m_LicencedProductsTable.iterator();
            while(it.hasNext())
            {
                Product licencedProduct = (Product)it.next();
                // Products earlier in the table have already been cleared when a busy product
                // stops the loop, and the rest are left untouched. Cleared entries stay in the
                // table with empty names, so getNumberOfLicencedProducts still counts them.
                bOK = licencedProduct.removeAllLicences();
                if(false == bOK)
                {
                    break;
                }
            }
        }
        return bOK;
    }
}
