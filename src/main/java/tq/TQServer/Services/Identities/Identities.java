/*
 * Keeps a list of connected client identities, each tying a logon ID, user name, client
 * configuration, admin flag and creation date to the Socket it arrived on. Entries are added
 * through addIdentity, found and removed by Socket reference, and grouped or counted by logon ID.
 * Product, course and usage mode start as "none" and the licence model as -1 until their setters
 * are called. The logon date and last-transaction date are stamped when an Identity is built.
 */
package tq.TQServer.Services.Identities;

import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

import tq.utils.DateUtility;

public class Identities
{
    /**
     * As a non-static inner class, an Identity is created through an Identities instance, which is
     * how addIdentity builds each one.
     */
    public class Identity
    {
	private		String		m_stLogonID = "none";
	private		String		m_stFullUserName = "none";
	private		String		m_stShortProductName = "none";
	private		String		m_stShortCourseName = "none";
	private		String		m_stProductUsageMode = "none";
	private		int		m_nLicenceModel = -1;
	private		boolean		m_bIsAdministrator = false;
	private		boolean		m_bIsZombie = false;
	/**
	 * Both date fields are evaluated once, at construction, so a new Identity reports the day it
	 * was built until its setters are called.
	 */
	private		String		m_stDateOfThisLogon = DateUtility.Format(new DateUtility().Today());
	private		String		m_stCreationDate = null;
	private		Socket		m_Socket = null;
	private		String		m_stClientConfiguration = "StandAlone";
	private		String		m_stDateOfLastTransaction = DateUtility.Format(new DateUtility().Today());

	/**
	 * Overwrites the defaults for logon ID, name, configuration, socket, admin flag and creation
	 * date, so only the other fields keep their "none" or -1 values.
	 */
	public Identity(String fp_stLogonID, String fp_stFullUserName, String fp_stClientConfiguration, Socket fp_Socket, boolean fp_bIsAdministrator, String fp_stCreationDate)
	{
	    m_stLogonID = fp_stLogonID;
	    m_stFullUserName = fp_stFullUserName;
	    m_stClientConfiguration = fp_stClientConfiguration;
	    m_Socket = fp_Socket;
	    m_bIsAdministrator = fp_bIsAdministrator;
	    m_stCreationDate = fp_stCreationDate;
	}

	public String getLogonID()
	{
	    return m_stLogonID;
	}

	public void setLogonID(String fp_stLogonID)
	{
	    m_stLogonID = fp_stLogonID;
	}

	public String getFullUserName()
	{
	    return m_stFullUserName;
	}

	public void setFullUserName(String fp_stFullUserName)
	{
	    m_stFullUserName = fp_stFullUserName;
	}

	public String getClientConfiguration()
	{
	    return m_stClientConfiguration;
	}

	public void setClientConfiguration(String fp_stClientConfiguration)
	{
	    m_stClientConfiguration = fp_stClientConfiguration;
	}

	public String getShortProductName()
	{
	    return m_stShortProductName;
	}

	public void setShortProductName(String fp_stShortProductName)
	{
	    m_stShortProductName = fp_stShortProductName;
	}

	public String getShortCourseName()
	{
	    return m_stShortCourseName;
	}

	public void setShortCourseName(String fp_stShortCourseName)
	{
	    m_stShortCourseName = fp_stShortCourseName;
	}

	public String getProductUsageMode()
	{
	    return m_stProductUsageMode;
	}

	public void setProductUsageMode(String fp_stProductUsageMode)
	{
	    m_stProductUsageMode = fp_stProductUsageMode;
	}

	public boolean getIsAdministrator()
	{
	    return m_bIsAdministrator;
	}

	public void setIsAdministrator(boolean fp_bIsAdministrator)
	{
	    m_bIsAdministrator = fp_bIsAdministrator;
	}

	public boolean getIsZombie()
	{
	    return m_bIsZombie;
	}

	public void setIsZombie(boolean fp_bIsZombie)
	{
	    m_bIsZombie = fp_bIsZombie;
	}

	public String getDateOfThisLogon()
	{
	    return m_stDateOfThisLogon;
	}

	public void setDateOfThisLogon(String fp_stDateOfThisLogon)
	{
	    m_stDateOfThisLogon = fp_stDateOfThisLogon;
	}

	public String getCreationDate()
	{
	    return m_stCreationDate;
	}

	public void setCreationDate(String fp_stCreationDate)
	{
	    m_stCreationDate = fp_stCreationDate;
	}

	public String getDateOfLastTransaction()
	{
	    return m_stDateOfLastTransaction;
	}

	public void setDateOfLastTransaction(String fp_stDateOfLastTransaction)
	{
	    m_stDateOfLastTransaction = fp_stDateOfLastTransaction;
	}

	public Socket getSocket()
	{
	    return m_Socket;
	}

	public void setSocket(Socket fp_Socket)
	{
	    m_Socket = fp_Socket;
	}

	public int getLicenceModel()
	{
	    return m_nLicenceModel;
	}

	public void setLicenceModel(int fp_nLicenceModel)
	{
	    m_nLicenceModel = fp_nLicenceModel;
	}
    }
    /**
     * Each Identities object holds its own list.
     */
    private 		Vector		m_Identities = null;


   public Identities(int fp_nInitialSize)
   {
	// The size is only the starting capacity; the Vector grows as identities are added.
	m_Identities = new Vector(fp_nInitialSize);
   }

   public Identities()
   {
	m_Identities = new Vector(10);
   }

   public boolean isEmpty()
   {
       return m_Identities.isEmpty();
   }

   public int size()
   {
       return m_Identities.size();
   }

   /**
    * Matches with ==, so only the same Socket object is found, not an equal one; the first match
    * in insertion order is returned, or null if none matches.
    */
   public Identity getIdentity(Socket fp_Socket)
   {
	Identity		identity = null;

	// Reads as "the socket is not null and the list is not empty"; otherwise no scan is made and
	// null is returned.
	if ( ((fp_Socket == null) || (true == m_Identities.isEmpty())) == false )
	{
	    Iterator	Identitys = m_Identities.iterator();

	    while(Identitys.hasNext() == true)
	    {
		Identity id = (Identity) Identitys.next();
		if (id.getSocket() == fp_Socket)
		{
		    identity = id;
		    break;
		}
	    }
	}

	return identity;
   }

   /**
    * The iterator runs over the live Vector, so its remove deletes from this list, and calling add
    * or remove on the list mid-iteration makes the next step throw
    * ConcurrentModificationException.
    */
   public Iterator getAllIdentities()
   {
	return m_Identities.iterator();
   }

   /**
    * Collects into a fresh Vector, so the returned iterator is unaffected by later changes to the
    * list; a null or empty ID gives an empty iterator. With three entries, two logged on as
    * "jsmith", asking for "jsmith" yields those two in insertion order.
    */
   public Iterator getDupIdentities(String fp_stLogonID)
   {
	Vector		identities = new Vector(1);

	if ( (fp_stLogonID != null) && (fp_stLogonID.length() != 0) )
	{
	    Iterator	Identitys = m_Identities.iterator();

	    while(Identitys.hasNext() == true)
	    {
		Identity id = (Identity) Identitys.next();

		if ( id.getLogonID().equals(fp_stLogonID) )
		{
		    identities.add(id);
		}
	    }
	}

	return identities.iterator();
   }

   /**
    * Uses the same case-sensitive equals test as getDupIdentities, so the count always matches the
    * number of items that method returns.
    */
   public int getNumberOfDupIdentities(String fp_stLogonID)
   {
	int	nNumberOfDuplicateIdentities = 0;

	if ( (fp_stLogonID != null) && (fp_stLogonID.length() != 0) )
	{
	    Iterator	Identitys = m_Identities.iterator();

	    while(Identitys.hasNext() == true)
	    {
		Identity id = (Identity) Identitys.next();

		if ( id.getLogonID().equals(fp_stLogonID) )
		{
		    nNumberOfDuplicateIdentities += 1;
		}
	    }
	}

	return nNumberOfDuplicateIdentities;
   }

   /**
    * Always returns true and checks nothing, so repeated logon IDs, or the same Socket twice, can
    * be stored; getIdentity then finds the earliest one.
    */
   public boolean addIdentity(String fp_stLogonID, String fp_stFullUserName, String fp_stClientConfiguration, Socket fp_Socket, boolean fp_bIsAdministrator, String fp_stCreationDate)
   {
	boolean bOK = true;

	m_Identities.add(new Identity(fp_stLogonID, fp_stFullUserName, fp_stClientConfiguration, fp_Socket, fp_bIsAdministrator, fp_stCreationDate));

	return bOK;
   }

   /**
    * Removes only the first entry holding this exact Socket and returns true only if one was
    * removed.
    */
   public boolean removeIdentity(Socket fp_Socket)
   {
	boolean bOK = false;

	if ( ((fp_Socket == null) || (true == m_Identities.isEmpty())) == false )
	{
	    Iterator	Identitys = m_Identities.iterator();

	    while(Identitys.hasNext() == true)
	    {
		Identity identity = (Identity) Identitys.next();
		if (identity.getSocket() == fp_Socket)
		{
		    // Removing through the iterator keeps the scan valid.
		    Identitys.remove();
		    bOK = true;
		    break;
		}
	    }
	}

	return bOK;
   }
}
