/*
 * Wraps an object with an identifier and a lifetime in milliseconds, recording its expiry as now
 * plus that lifetime. A lifetime of zero leaves the expiry null, so the object never expires.
 * refreshExpiration restarts the lifetime from the current time, as the constructor does.
 */
package tq.TQServer.Services.JDCConnectionManager;

import java.util.Calendar;
import java.util.Date;

import tq.utils.DateUtility;

public	class	CachedObject
	implements	Cacheable
{

  private		Date		m_DateofExpiration = null;
  private		Object		m_Identifier = null;
  private		Object		m_Object = null;
  private		int		m_nMilliSecondsToLive = 0;

  public CachedObject(Object fp_Obj, Object fp_ID, int fp_nMilliSecondsToLive)
  {
	m_Object = fp_Obj;
	m_Identifier = fp_ID;
	m_nMilliSecondsToLive = fp_nMilliSecondsToLive;
	// With 60000 the expiry falls one minute after construction; a negative value places it in the
	// past, so isExpired is true at once.
	if (fp_nMilliSecondsToLive != 0)
	{
	    m_DateofExpiration = new DateUtility().Today();
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(m_DateofExpiration);
	    cal.add(Calendar.MILLISECOND, fp_nMilliSecondsToLive);
	    m_DateofExpiration = cal.getTime();
	}
  }

    /**
     * {@inheritDoc}
     * @return boolean
     */
    public boolean isExpired()
    {
	boolean	bIsExpired	= false;

	if (m_DateofExpiration != null)
	{
	    Date now = new DateUtility().Today();
	    // before is strict, so the object counts as expired only once the current time has passed
	    // the expiry.
	    if (m_DateofExpiration.before(now))
	    {
		bIsExpired = true;
	    }
	}

	return bIsExpired;
    }

    public Object getIdentifier()
    {
	return m_Identifier;
    }

   public Object getObject()
    {
	return m_Object;
    }


   public Date getDateOfExpiration()
    {
	return m_DateofExpiration;
    }

@Override
public void refreshExpiration()
{
  // Mirrors the constructor: zero keeps the null expiry, and any other value is counted from now
  // rather than from the previous expiry.
  if (m_nMilliSecondsToLive != 0)
  {
    m_DateofExpiration = new DateUtility().Today();
    Calendar cal = Calendar.getInstance();
    cal.setTime(m_DateofExpiration);
    cal.add(Calendar.MILLISECOND, m_nMilliSecondsToLive);
    m_DateofExpiration = cal.getTime();
  }
}
}
