/*
 * Holds Cacheable objects by identifier in a bounded, access-ordered map, with every read and
 * write done under one lock. Putting past the maximum drops the least recently used entry.
 * getCache refreshes an entry's expiry on each hit, and purge sweeps out entries that report
 * themselves expired.
 */
package tq.TQServer.Services.JDCConnectionManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import tq.utils.DateUtility;
import tq.utils.TQDebug;

public	class  CacheManager
{
      /**
       * Static, so it reaches the size limit through the owner reference passed to each
       * constructor.
       */
      @SuppressWarnings	({"serial"})
      private static class Cache
		extends LinkedHashMap
      {
	private final				CacheManager		owner;

       public Cache(CacheManager owner)
       {
            super();
            this.owner = owner;
        }

       public Cache(CacheManager owner, int fp_nInitialCapacity)
       {
            super(fp_nInitialCapacity);
            this.owner = owner;
        }

       public Cache(CacheManager owner, int fp_nInitialCapacity, float fp_fLoadFactor)
       {
            super(fp_nInitialCapacity, fp_fLoadFactor);
            this.owner = owner;
        }

       public Cache(CacheManager owner, int fp_nInitialCapacity, float fp_fLoadFactor, boolean fp_bAccessOrder)
       {
            super(fp_nInitialCapacity, fp_fLoadFactor, fp_bAccessOrder);
            this.owner = owner;
        }

       public Cache(CacheManager owner, Map fp_Map)
       {
            super(fp_Map);
            this.owner = owner;
        }

        // Drops the eldest entry once the cache grows beyond its maximum size.
        @Override
	protected boolean removeEldestEntry(Map.Entry fp_Eldest)
        {
            // Called after each put; with a limit of 3, the fourth distinct put returns true and
            // evicts the least recently read or written entry.
            return size() > owner.m_nMaxCacheSize;
        }
      }

      private		CacheManager.Cache	m_Cache = null;
      private		int			m_nMaxCacheSize = 1;
      private		Object			m_Lock = new Object();

  public CacheManager(int fp_nMaxCacheSize)
  {
        m_nMaxCacheSize = fp_nMaxCacheSize;
	// The initial capacity is the smaller of 20 and the limit, so a limit of 5 starts at 5 and a
	// limit of 100 at 20; true selects access order.
	m_Cache = new Cache(this, 20 <= m_nMaxCacheSize ? 20 : m_nMaxCacheSize, 0.75f, true);
  }

  public boolean purge()
  {
      boolean	bOK = false;

	synchronized (m_Lock)
	{
	    Iterator	it = m_Cache.entrySet().iterator();

	    while (it.hasNext())
	    {
		Map.Entry	entry = (Map.Entry) it.next();
		Cacheable	value = (Cacheable) (entry.getValue());

		if (value.isExpired() == true)
		{
		   if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
		      TQDebug.TQLogger.finest("CachedObject (\"" + value.getIdentifier().toString() + "\") expired from Cache at " + (new DateUtility()).Now());

		    // Removing through the iterator lets the sweep continue without a
		    // ConcurrentModificationException.
		    it.remove();
		}
	    }
	}

      return bOK;
  }

    public void putCache(Cacheable fp_CacheableObject)
    {
	synchronized (m_Lock)
	{
	    // A put under an identifier that is already present replaces the old object and counts as
	    // an access.
	    m_Cache.put(fp_CacheableObject.getIdentifier(), fp_CacheableObject);
	}
    }

    public Cacheable getCache(Object fp_Identifier)
    {
	Cacheable cacheableObject = null;

	synchronized (m_Lock)
	{
	    // The get also moves the entry to most recent, and the refresh resets its expiry. An
	    // expired object not yet purged is still returned and given a new lifetime.
	    cacheableObject = (Cacheable) m_Cache.get(fp_Identifier);

	    if (cacheableObject != null)
	    {
		cacheableObject.refreshExpiration();
	    }
	}

	return cacheableObject;
    }
}
