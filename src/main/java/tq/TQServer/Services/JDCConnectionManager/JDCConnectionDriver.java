package tq.TQServer.Services.JDCConnectionManager;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;

import tq.TQServer.Extensions.Utils;
import tq.TQServer.HttpException;
import tq.TQServer.Httpd;
import tq.utils.TQDebug;

/**
	This is a simple JDBC Driver implementation that leases Connections
	from a JDCConnectionPool.
	You must construct this driver once; it registers itself with
	DriverManager and initializes its connection pool.
*/
public class JDCConnectionDriver implements java.sql.Driver
{
	/** The prefix that starts a pooled database JDBC URL. */
	public static final String URL_PREFIX="jdbc:jdc:";

	// Our connection pool
	private JDCConnectionPool	m_Pool;

	//DB driver name
	private String				m_stDriver="";

	// The driver's connection information saved as instance vars for maintenance
	private String				m_stURL;
	private String				m_stUser;
	private String				m_stPassword;

	/* The drivers version info */
	private static final int MAJOR_VERSION=1;
	private static final int MINOR_VERSION=0;

	/** For DriverManager registration. PLEASE NOTE: This driver
	*	must be registered with DriverManager before any connection
	*	requests arrive.
	*/
	public JDCConnectionDriver( String fp_stDriver,
								String fp_stURL,
								String fp_stUser,
								String fp_stPassword,
								int fp_nInitialPoolSize,
								int fp_nMaximumPoolSize,
								int fp_nConnectionReapInterval,
								boolean fp_bUseStatementCaching,
								int fp_nMaxCacheSize,
								int fp_nCacheStaleInterval,
								int fp_nMaxNumberOfConnectionRetryAttempts,
								int fp_nConnectionRetryInterval,
								int fp_nDeadDBConnectionTimeout )
									throws SQLException, IllegalAccessException, InstantiationException, ClassNotFoundException
	{
		m_stDriver=fp_stDriver;
		m_stURL = fp_stURL;
		m_stUser = fp_stUser;
		m_stPassword = fp_stPassword;

		// Register with DriverManager
		DriverManager.registerDriver( this );

		// Set the login timeout from the DatabaseLoginTimeout property (milliseconds)
		DriverManager.setLoginTimeout( Httpd.sm_TQProperties.getInt("DatabaseLoginTimeout") / 1000 );

		// Load the real JDBC driver; it registers itself with DriverManager
		Class.forName( fp_stDriver ).newInstance( );

		//debug : list JDBC drivers present
		Enumeration drivers=DriverManager.getDrivers();
		while(drivers.hasMoreElements()){
			Driver d=(Driver)drivers.nextElement();
			if(TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.INFO))
				TQDebug.TQLogger.info("JDBC Driver "+d.toString()+" is resident");
		}

		// Create the pool of database connections
		if(TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.INFO))
			TQDebug.TQLogger.info("Creating database connection pool of initial size "+fp_nInitialPoolSize);
		// The pool is created last, after both this driver and the real driver are registered,
		// because it opens its initial connections against fp_stURL.
		m_Pool = new JDCConnectionPool( fp_stURL, fp_stUser, fp_stPassword,
										fp_nInitialPoolSize, fp_nMaximumPoolSize, fp_nConnectionReapInterval,
										fp_bUseStatementCaching, fp_nMaxCacheSize, fp_nCacheStaleInterval,
										fp_nMaxNumberOfConnectionRetryAttempts, fp_nConnectionRetryInterval, fp_nDeadDBConnectionTimeout );
	}

	/** A connection to the real database is obtained through the pool.
	*	URLs not starting with the pool prefix yield null.
	*/
	public java.sql.Connection connect( String fp_stURL, Properties props ) throws SQLException
	{
		// Returning null for a foreign URL lets DriverManager try the other registered drivers.
		// Any suffix after the prefix is ignored.
		if( !fp_stURL.startsWith( URL_PREFIX ) )
			return null;
		return m_Pool.getConnection( );
	}

	/** Returns true when this Driver implementation handles
	* 	the given url. Currently this Driver clumsily allows all
	*	URL's prefixed with jdbc:jdc: to be honoured, whether
	*	these URL's have been used in calling the initialization
	*	method or not.
	*/
	public boolean acceptsURL( String fp_stURL )
	{
		return fp_stURL.startsWith( URL_PREFIX );
	}

	/** Retrieves the major version number of this driver.
	*/
	public int getMajorVersion( )
	{
		return MAJOR_VERSION;
	}

	/** Retrieves the minor version number of this driver.
	*/
	public int getMinorVersion( )
	{
		return MINOR_VERSION;
	}

	/** Returns an array of DriverPropertyInfo objects describing
	*	possible properties. This implementation returns an empty array.
	*/
	public DriverPropertyInfo[] getPropertyInfo(String fp_stURL, Properties props)
	{
		return new DriverPropertyInfo[0];
	}

	/* This driver does not claim JDBC compliance. */
	public boolean jdbcCompliant( )
	{
		return false;
	}

	/* This driver logs through TQDebug, not java.util.logging's parent logger. */
	public java.util.logging.Logger getParentLogger( ) throws java.sql.SQLFeatureNotSupportedException
	{
		throw new java.sql.SQLFeatureNotSupportedException( "getParentLogger" );
	}

	/** Runs HSQL database maintenance (CHECKPOINT and connection reaping)
	*  when the pool is quiet.
	*/
	public boolean DatabaseMaintenance()
	{
		boolean bOK=true;

		if(TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.SEVERE))
			TQDebug.TQLogger.severe("!!!! Enter Maintenance Module !!!!");
		// Maintenance applies only when the driver class name contains "hsql", in any case. For
		// other drivers, bOK stays true and only the gc runs.
		if(-1!=m_stDriver.toLowerCase().indexOf("hsql")){
			if(TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.SEVERE))
				TQDebug.TQLogger.severe("!!!! IS HSQL !!!!");
			// Holding the pool lock while checking allQuiet and running CHECKPOINT, assuming the
			// pool's own methods lock on the pool, keeps leases from starting in between.
			synchronized(m_Pool){
				if(m_Pool.allQuiet()){
					if(TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.SEVERE))
						TQDebug.TQLogger.severe("!!!! Running Database Maintenance !!!!");
					try {
						// Utils.ExecuteSQL appears to get its connection elsewhere. Whether that
						// re-enters the pool while this lock is held depends on code outside this
						// class.
						Utils.ExecuteSQL( "CHECKPOINT", new ArrayList(), new ArrayList(), new StringBuffer() );
					}
					catch(HttpException ex){
						bOK=false;
						if(TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.SEVERE)){
							TQDebug.TQLogger.severe("HttpException thrown while trying to compact database - "+ex.getMessage());
							TQDebug.printStackTrace(ex);
						}
					}
					//lose connections with a lifespan > x mins
					m_Pool.reapConnections();

				}
				else{
					bOK=false;
					if(TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.SEVERE))
						TQDebug.TQLogger.severe("!!!! Pool not quiet !!!!");
				}
			}
		}
		// A full gc is requested only after successful maintenance.
		if(bOK){
			System.gc();
		}
		return bOK;
	}
	public void WindUp(){
		if(-1!=m_stDriver.toLowerCase().indexOf("hsql")){
			try {
				// Shuts down the database
				Connection conn=DriverManager.getConnection(m_stURL, m_stUser, m_stPassword);
				Statement  st = conn.createStatement();
				st.execute("SHUTDOWN");
			}
			catch(SQLException e) {
				if(TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.SEVERE)){
					TQDebug.TQLogger.severe("Unable to shutdown DB - "+e.getMessage());
					TQDebug.printStackTrace(e);
				}
			}
		}
	}
}
