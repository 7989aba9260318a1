package tq.TQServer.Services.JDCConnectionManager;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;

import tq.TQServer.GlobalData;
import tq.utils.TQDebug;

/** A JDCConnection wraps a real JDBC connection. You get a JDCConnection by
    requesting it from a JDCConnectionPool.

    <p>A JDCConnection is designed to be closed by the client who requested
    the JDCConnection from the connection pool. The closed
    JDCConnection goes back to its pool, available for new
    connection requests.
*/
public class JDCConnection implements java.sql.Connection
{
	/**
	 * Parallel lists shared by every instance: index i of ClientSockets is the client that leased
	 * the connection at index i of Connections. They must always be added to and removed from
	 * together, or the pairing shifts.
	 */
	static ArrayList ClientSockets,Connections;

	// The connection pool which owns this connection
	private JDCConnectionPool m_Pool=null;

	private boolean			m_bUseStatementCaching=true;
	private CacheManager	m_CacheManager=null;
	private String m_LeasingThreadName=null;

	// The real connection inside
	private java.sql.Connection m_RealConn=null;
	// Whether this jdcconnection is considered to have been leased from a connection pool
	private boolean m_bInUse=false;
	// Last lease timestamp
	private long m_nTimeStamp=0;
	/* our connection ID */
	private int							m_nID = 0;
	private int							m_nCacheStaleInterval=0;

	private boolean						m_bAutoCommit = true;
	/* tracks number of connections created in this VM */
	private static int					sm_nConnectionCount = 0;

	/** Creates a new JDCConnection instance from an underlying JDBC connection.
	*	@param fp_Conn A JDBC java.sql.Connection object.
	*   @param fp_Pool The pool that created this object.
	*/
	public JDCConnection( java.sql.Connection fp_Conn, JDCConnectionPool fp_Pool, boolean fp_bUseStatementCaching, int fp_nMaxCacheSize, int fp_nCacheStaleInterval )
	{
		m_RealConn = fp_Conn;
		m_Pool = fp_Pool;
		m_bUseStatementCaching = fp_bUseStatementCaching;
		m_bInUse = false;
		m_nTimeStamp = 0;
		m_nCacheStaleInterval=fp_nCacheStaleInterval;
		if ( true == m_bUseStatementCaching )
			m_CacheManager = new CacheManager( fp_nMaxCacheSize );
		// Ids start at 1 and grow by one for each connection built in this VM. The counter is
		// never decremented, so the logged count includes connections already cleaned up.
		m_nID = ++JDCConnection.sm_nConnectionCount;
		TQDebug.TQLogger.severe("DB Connections="+Integer.toString(sm_nConnectionCount));
		// The lists are created lazily by the first connection built. lease, expireLease and
		// cleanup assume a connection already exists, so they never see null lists.
		if(ClientSockets==null){
			ClientSockets=new ArrayList();
			Connections=new ArrayList();
		}
	}

	/** Tries to lease this connection from the pool. It may be leased already,
		in which case false will be returned. Otherwise it is marked as in use,
		recorded against the current client and true is returned.
	*/
	protected boolean lease( )
	{
		if ( true == m_bInUse )
			return false;

		m_bInUse = true;
		m_nTimeStamp = System.currentTimeMillis( );
		// Recorded so getLeasingThreadName can report which thread holds the lease. It is cleared
		// again when the lease expires.
		m_LeasingThreadName = Thread.currentThread( ).getName( );
		// A lease made with no current client is not tracked. forceCleanupForThisClient can never
		// reclaim such a connection.
		if(GlobalData.CurrentClient.get()!=null){
			ClientSockets.add(GlobalData.CurrentClient.get());
			Connections.add(this);
		}
		return true;
	}

	/** Attempts to check whether the underlying JDBC connection is still valid, by setting autocommit to its current value.
	*/
	protected boolean validate( )
	{
		boolean bOK = true;

		try
		{
			// Re-applies the cached autocommit value to the real connection as a liveness probe.
			m_RealConn.setAutoCommit( m_bAutoCommit );
		}
		catch( Exception e )
		{
			bOK = false;
		}
		return bOK;
	}

	/** Tests whether a JDCConnection is currently in use by the pool's client.
	@return true if it is in use, false otherwise.
	*/
	protected boolean inUse( )
	{
		return m_bInUse;
	}

	/** Retrieves the JDCConnection's last use date.
	@return the timestamp of last use.
	*/
	protected long getLastUse( )
	{
		return m_nTimeStamp;
	}

	/** Sets the JDCConnection free and clears its lease information.
	*/
	protected void expireLease( )
	{
		m_bInUse=false;
		if(GlobalData.CurrentClient.get()!=null){
			// Removes this connection's entry for the current client. Both lists lose the same
			// index so the pairing holds.
			for(int i=0;i<ClientSockets.size();i++){
				if(ClientSockets.get(i)==GlobalData.CurrentClient.get()&&Connections.get(i)==this){
					ClientSockets.remove(i);
					Connections.remove(i);
					break;
				}
			}
		}
		m_nTimeStamp = 0;
		m_LeasingThreadName = null;
		// Warning-clearing failures are ignored, so returning a connection to the pool never
		// throws.
		try{
			m_RealConn.clearWarnings( );
		}
		catch(SQLException se ){
		}
	}

	/** Closes the underlying real JDBC connection. */
	protected void cleanup()
	{
		if ( null != m_RealConn )
		{
			try
			{
				m_RealConn.close( );
			}
			catch( Exception e ) { }
			// Nulling marks the real connection as gone, so a second cleanup, for example from
			// finalize, skips the close.
			m_RealConn = null;
		}
		m_bInUse = false;
		if(GlobalData.CurrentClient.get()!=null){
			for(int i=0;i<ClientSockets.size();i++){
				if(ClientSockets.get(i)==GlobalData.CurrentClient.get()&&Connections.get(i)==this){
					ClientSockets.remove(i);
					Connections.remove(i);
					break;
				}
			}
		}
		// Resets only the cached flag. The next setAutoCommit(false) therefore always reaches the
		// real connection.
		m_bAutoCommit = true;
	}

	protected void purgeCachedObjects( )
	{
		// The cache manager exists only when caching was enabled at construction, so this guard
		// also prevents a null dereference.
		if ( true == m_bUseStatementCaching )
			m_CacheManager.purge( );
	}

	/** Returns a JDCConnection to its pool.
	*/
	public void close( ) throws SQLException
	{
		// Does not close the real connection. The pool decides whether it is reused or discarded.
		m_Pool.returnConnection( this );
	}

	/** Tells whether this JDCConnection is logically closed.
	*/
	public boolean isClosed( ) throws SQLException
	{
		/* a connection is considered logically closed when it is marked NOT in use */
		return !inUse( );
	}

	/** Returns this connection's id.
	*/
	public int getID( )
	{
		return m_nID;
	}

	public boolean getIsUsingStatementCaching( )
	{
		return m_bUseStatementCaching;
	}

	public String getLeasingThreadName( )
	{
		return m_LeasingThreadName;
	}

	/** Creates an optimized statement.
	*/
	public java.sql.PreparedStatement prepareStatement( String fp_stSQL ) throws SQLException
	{
		PreparedStatement ps = null;

		// Cache lookup is keyed on the SQL text alone here. The overloads with generated keys or
		// result-set options add those to their key.
		if ( true == m_bUseStatementCaching )
		{
			CachedObject cachedObject=(CachedObject) m_CacheManager.getCache( fp_stSQL );
			if( cachedObject != null )
			{
				// A cache hit hands back the same statement object again. Callers must not close
				// it and must not use it twice at once, because the parameter clearing below
				// resets any earlier use.
				ps = (java.sql.PreparedStatement)cachedObject.getObject();
				ps.clearParameters( );
				ps.clearWarnings( );
			}
			else
			{
				ps = m_RealConn.prepareStatement( fp_stSQL );
				// The statement is cached only after prepareStatement succeeds, so a failed
				// prepare leaves nothing in the cache.
				m_CacheManager.putCache( new CachedObject( ps, fp_stSQL, m_nCacheStaleInterval ) );
			}
		}
		else
			ps = m_RealConn.prepareStatement( fp_stSQL );

		return ps;
	}

	/** Creates an optimized statement.
	*/
	public java.sql.PreparedStatement prepareStatement( String fp_stSQL, int fp_nAutoGeneratedKeys ) throws SQLException
	{
		PreparedStatement ps = null;
		String stKey = fp_stSQL + "\n" + fp_nAutoGeneratedKeys;

		if ( true == m_bUseStatementCaching )
		{
			CachedObject cachedObject=(CachedObject) m_CacheManager.getCache( stKey );
			if( cachedObject != null )
			{
				ps = (java.sql.PreparedStatement)cachedObject.getObject();
				ps.clearParameters( );
				ps.clearWarnings( );
			}
			else
			{
				ps = m_RealConn.prepareStatement( fp_stSQL, fp_nAutoGeneratedKeys );
				m_CacheManager.putCache( new CachedObject( ps, stKey, m_nCacheStaleInterval ) );
			}
		}
		else
			ps = m_RealConn.prepareStatement( fp_stSQL, fp_nAutoGeneratedKeys );

		return ps;
	}

	public java.sql.PreparedStatement prepareStatement( String fp_stSQL, int[] fp_anColumnIndexes ) throws SQLException
	{
		PreparedStatement ps = null;
		String stKey = fp_stSQL + "\n" + java.util.Arrays.toString( fp_anColumnIndexes );

		if ( true == m_bUseStatementCaching )
		{
			CachedObject cachedObject=(CachedObject) m_CacheManager.getCache( stKey );
			if( cachedObject != null )
			{
				ps = (java.sql.PreparedStatement)cachedObject.getObject();
				ps.clearParameters( );
				ps.clearWarnings( );
			}
			else
			{
				ps = m_RealConn.prepareStatement( fp_stSQL, fp_anColumnIndexes );
				m_CacheManager.putCache( new CachedObject( ps, stKey, m_nCacheStaleInterval ) );
			}
		}
		else
			ps = m_RealConn.prepareStatement( fp_stSQL, fp_anColumnIndexes );

		return ps;
	}

	/** Creates an optimized statement.
	*/
	public java.sql.PreparedStatement prepareStatement( String fp_stSQL, int fp_nResultSetType, int fp_nResultSetConcurrency ) throws SQLException
	{
		PreparedStatement ps = null;
		String stKey = fp_stSQL + "\n" + fp_nResultSetType + "," + fp_nResultSetConcurrency;

		if ( true == m_bUseStatementCaching )
		{
			CachedObject cachedObject=(CachedObject) m_CacheManager.getCache( stKey );
			if( cachedObject != null )
			{
				ps = (java.sql.PreparedStatement)cachedObject.getObject();
				ps.clearParameters( );
				ps.clearWarnings( );
			}
			else
			{
				ps = m_RealConn.prepareStatement( fp_stSQL, fp_nResultSetType, fp_nResultSetConcurrency );
				m_CacheManager.putCache( new CachedObject( ps, stKey, m_nCacheStaleInterval ) );
			}
		}
		else
			ps = m_RealConn.prepareStatement( fp_stSQL, fp_nResultSetType, fp_nResultSetConcurrency );

		return ps;
	}

	/** Creates an optimized statement.
	*/
	public java.sql.PreparedStatement prepareStatement( String fp_stSQL, int fp_nResultSetType, int fp_nResultSetConcurrency, int fp_nResultSetHoldability ) throws SQLException
	{
		PreparedStatement ps = null;
		String stKey = fp_stSQL + "\n" + fp_nResultSetType + "," + fp_nResultSetConcurrency + "," + fp_nResultSetHoldability;

		if ( true == m_bUseStatementCaching )
		{
			CachedObject cachedObject=(CachedObject) m_CacheManager.getCache( stKey );
			if( cachedObject != null )
			{
				ps = (java.sql.PreparedStatement)cachedObject.getObject();
				ps.clearParameters( );
				ps.clearWarnings( );
			}
			else
			{
				ps = m_RealConn.prepareStatement( fp_stSQL, fp_nResultSetType, fp_nResultSetConcurrency, fp_nResultSetHoldability );
				m_CacheManager.putCache( new CachedObject( ps, stKey, m_nCacheStaleInterval ) );
			}
		}
		else
			ps = m_RealConn.prepareStatement( fp_stSQL, fp_nResultSetType, fp_nResultSetConcurrency, fp_nResultSetHoldability );

		return ps;
	}

	/** Creates an optimized statement.
	*/
	public java.sql.PreparedStatement prepareStatement( String fp_stSQL, String[] fp_astColumnNames ) throws SQLException
	{
		PreparedStatement ps = null;
		String stKey = fp_stSQL + "\n" + java.util.Arrays.toString( fp_astColumnNames );

		if ( true == m_bUseStatementCaching )
		{
			CachedObject cachedObject=(CachedObject) m_CacheManager.getCache( stKey );
			if( cachedObject != null )
			{
				ps = (java.sql.PreparedStatement)cachedObject.getObject();
				ps.clearParameters( );
				ps.clearWarnings( );
			}
			else
			{
				ps = m_RealConn.prepareStatement( fp_stSQL, fp_astColumnNames );
				m_CacheManager.putCache( new CachedObject( ps, stKey, m_nCacheStaleInterval ) );
			}
		}
		else
			ps = m_RealConn.prepareStatement( fp_stSQL, fp_astColumnNames );

		return ps;
	}

	/** Do not forget to clearParameters the CallableStatement yourself.
	*/
	public java.sql.CallableStatement prepareCall(String fp_stSql) throws java.sql.SQLException {
		// Callable statements bypass the cache and are always prepared fresh on the real
		// connection.
		return m_RealConn.prepareCall( fp_stSql );
	}

	public java.sql.CallableStatement prepareCall(String fp_stSql, int fp_nResultSetType, int fp_nResultSetConcurrency  ) throws java.sql.SQLException {
		return m_RealConn.prepareCall( fp_stSql, fp_nResultSetType, fp_nResultSetConcurrency );
	}

	public java.sql.CallableStatement prepareCall(String fp_stSql, int fp_nResultSetType, int fp_nResultSetConcurrency, int fp_nResultSetHoldability ) throws java.sql.SQLException {
		return m_RealConn.prepareCall( fp_stSql, fp_nResultSetType, fp_nResultSetConcurrency, fp_nResultSetHoldability );
	}

	/** Creates a statement on the real connection.
	*/
	public java.sql.Statement createStatement( ) throws java.sql.SQLException {
		return m_RealConn.createStatement( );
	}

	public java.sql.Statement createStatement( int fp_nResultSetType, int fp_nResultSetConcurrency ) throws java.sql.SQLException {
		return m_RealConn.createStatement( fp_nResultSetType, fp_nResultSetConcurrency );
	}

	public java.sql.Statement createStatement( int fp_nResultSetType, int fp_nResultSetConcurrency, int fp_nResultSetHoldability ) throws java.sql.SQLException {
		return m_RealConn.createStatement( fp_nResultSetType, fp_nResultSetConcurrency, fp_nResultSetHoldability );
	}

	public void releaseSavepoint(java.sql.Savepoint fp_Savepoint) throws java.sql.SQLException {
		m_RealConn.releaseSavepoint( fp_Savepoint );
	}

	public void rollback( ) throws java.sql.SQLException {
		m_RealConn.rollback( );
	}

	public void rollback(java.sql.Savepoint fp_Savepoint) throws java.sql.SQLException {
		m_RealConn.rollback( fp_Savepoint );
	}

	public String nativeSQL(String fp_stSql) throws java.sql.SQLException {
		return m_RealConn.nativeSQL( fp_stSql );
	}

	public void setAutoCommit(boolean fp_bAutoCommit) throws java.sql.SQLException
	{
		// The cached flag skips redundant driver calls. It only stays correct if autocommit is
		// never changed on m_RealConn directly.
		if ( m_bAutoCommit != fp_bAutoCommit )
		{
			m_bAutoCommit = fp_bAutoCommit;
			m_RealConn.setAutoCommit( fp_bAutoCommit );
		}
	}

	/**
	 * Returns the cached value without asking the driver.
	 */
	public boolean getAutoCommit( ) throws java.sql.SQLException {
		return m_bAutoCommit;
	}

	public void commit( ) throws java.sql.SQLException {
		m_RealConn.commit( );
	}

	public java.sql.Savepoint setSavepoint( ) throws java.sql.SQLException {
		return m_RealConn.setSavepoint( );
	}

	public java.sql.Savepoint setSavepoint(String fp_stName) throws java.sql.SQLException {
		return m_RealConn.setSavepoint( fp_stName );
	}

	public int getHoldability( ) throws java.sql.SQLException {
		return m_RealConn.getHoldability( );
	}

	public void setHoldability(int fp_nHoldability) throws java.sql.SQLException {
		m_RealConn.setHoldability( fp_nHoldability );
	}

	public void setTypeMap(java.util.Map fp_Map) throws java.sql.SQLException {
		m_RealConn.setTypeMap( fp_Map );
	}

	public java.util.Map getTypeMap( ) throws java.sql.SQLException {
		return m_RealConn.getTypeMap( );
	}

	public DatabaseMetaData getMetaData( ) throws java.sql.SQLException {
		return m_RealConn.getMetaData( );
	}

	public void setReadOnly(boolean fp_bReadOnly) throws SQLException {
		m_RealConn.setReadOnly( fp_bReadOnly );
	}

	public boolean isReadOnly( ) throws SQLException {
		return m_RealConn.isReadOnly( );
	}

	public void setCatalog(String fp_stCatalog) throws java.sql.SQLException {
		m_RealConn.setCatalog( fp_stCatalog );
	}

	public String getCatalog( ) throws java.sql.SQLException {
		return m_RealConn.getCatalog( );
	}

	public void setTransactionIsolation(int fp_nLevel) throws java.sql.SQLException {
		m_RealConn.setTransactionIsolation( fp_nLevel );
	}

	public int getTransactionIsolation( ) throws java.sql.SQLException {
		return m_RealConn.getTransactionIsolation( );
	}

	public SQLWarning getWarnings( ) throws java.sql.SQLException {
		return m_RealConn.getWarnings( );
	}

	public void clearWarnings( ) throws java.sql.SQLException {
		m_RealConn.clearWarnings( );
	}

	// The JDBC 4 methods, handed on to the real connection

	public java.sql.Clob createClob( ) throws java.sql.SQLException {
		return m_RealConn.createClob( );
	}

	public java.sql.Blob createBlob( ) throws java.sql.SQLException {
		return m_RealConn.createBlob( );
	}

	public java.sql.NClob createNClob( ) throws java.sql.SQLException {
		return m_RealConn.createNClob( );
	}

	public java.sql.SQLXML createSQLXML( ) throws java.sql.SQLException {
		return m_RealConn.createSQLXML( );
	}

	public boolean isValid(int fp_nTimeout) throws java.sql.SQLException {
		return m_RealConn.isValid( fp_nTimeout );
	}

	public void setClientInfo(String fp_stName, String fp_stValue) throws java.sql.SQLClientInfoException {
		m_RealConn.setClientInfo( fp_stName, fp_stValue );
	}

	public void setClientInfo(java.util.Properties fp_Properties) throws java.sql.SQLClientInfoException {
		m_RealConn.setClientInfo( fp_Properties );
	}

	public String getClientInfo(String fp_stName) throws java.sql.SQLException {
		return m_RealConn.getClientInfo( fp_stName );
	}

	public java.util.Properties getClientInfo( ) throws java.sql.SQLException {
		return m_RealConn.getClientInfo( );
	}

	public java.sql.Array createArrayOf(String fp_stTypeName, Object[] fp_Elements) throws java.sql.SQLException {
		return m_RealConn.createArrayOf( fp_stTypeName, fp_Elements );
	}

	public java.sql.Struct createStruct(String fp_stTypeName, Object[] fp_Attributes) throws java.sql.SQLException {
		return m_RealConn.createStruct( fp_stTypeName, fp_Attributes );
	}

	public void setSchema(String fp_stSchema) throws java.sql.SQLException {
		m_RealConn.setSchema( fp_stSchema );
	}

	public String getSchema( ) throws java.sql.SQLException {
		return m_RealConn.getSchema( );
	}

	public void abort(java.util.concurrent.Executor fp_Executor) throws java.sql.SQLException {
		m_RealConn.abort( fp_Executor );
	}

	public void setNetworkTimeout(java.util.concurrent.Executor fp_Executor, int fp_nMilliseconds) throws java.sql.SQLException {
		m_RealConn.setNetworkTimeout( fp_Executor, fp_nMilliseconds );
	}

	public int getNetworkTimeout( ) throws java.sql.SQLException {
		return m_RealConn.getNetworkTimeout( );
	}

	public <T> T unwrap(Class<T> fp_Interface) throws java.sql.SQLException {
		return m_RealConn.unwrap( fp_Interface );
	}

	public boolean isWrapperFor(Class<?> fp_Interface) throws java.sql.SQLException {
		return m_RealConn.isWrapperFor( fp_Interface );
	}

	/** Gets a pooled connection through DriverManager, already cast to JDCConnection.
	*/
	public static JDCConnection getConnection()throws SQLException {
	  JDCConnection conn = null;
	  // Goes through DriverManager, so it works only after a JDCConnectionDriver is registered.
	  // The cast holds because the pool driver answers this URL prefix.
	  conn = (JDCConnection) DriverManager.getConnection("jdbc:jdc:jdcpool");

	  return conn;
	}

	protected void finalize( ) throws Throwable
	{
		try
		{
			cleanup( );
		}
		finally
		{
			super.finalize();
		}
	}

	//clean up the connection if this thread is dedicated to the client that holds
	//a connection to our database pool
	public static void forceCleanupForThisClient( )
	{
		if(GlobalData.CurrentClient.get()!=null&&ClientSockets!=null){
			for(int i=0;i<ClientSockets.size();i++){
				if(GlobalData.CurrentClient.get()==ClientSockets.get(i)){
					JDCConnection conn = (JDCConnection)Connections.get(i);// this is our connection
					// Writes the fields directly instead of calling expireLease, which would
					// remove the list entry itself and break this loop's indexing.
					conn.m_bInUse = false;
					conn.m_nTimeStamp = 0;
					conn.m_LeasingThreadName = null;
					try
					{
						// Autocommit is restored on the real connection first. The cached flag is
						// set only if that succeeds, so a failure leaves the two in step.
						conn.m_RealConn.setAutoCommit( true );
						conn.m_bAutoCommit = true;
					}
					catch( SQLException e )
					{
					}
					// Removing at i shifts the next element into slot i, so i steps back to look
					// at it.
					ClientSockets.remove(i);
					Connections.remove(i);
					i--;
				}
			}
		}
	}
}
