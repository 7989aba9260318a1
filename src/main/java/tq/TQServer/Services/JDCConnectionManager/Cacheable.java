package tq.TQServer.Services.JDCConnectionManager;

/**
 * Contract for objects stored by CacheManager, which keys entries by getIdentifier().
 */
public interface	Cacheable
{
    /**
     * Returns <b>TRUE</b>, if this object is expired;
     * returns <b>FALSE</b>, otherwise.
     *
     * @return boolean
     */
    public boolean isExpired();

    /**
     * Returns identifier assigned to this object.
     *
     * @return Object
     */
    public Object getIdentifier();

 /**
  * Update the expiration so that is valid for the period of <i>m_nMilliSecondsToLive</i>.
  * Since the expiration is essentially reset to <i>m_nMilliSecondsToLive</i> from the Current Date.
  */
    public void refreshExpiration();

}
