/*
 * Each instance holds one connection taken from JDCConnection.getConnection and one prepared
 * statement on it, and turns each SQLException into an HttpException with code 4002. A
 * NullPointerException from use before a connection or statement exists becomes code 4008. The
 * usual call order is: construct or init, prepareStatement, then execute, executeQuery or
 * executeUpdate with an Object[] of parameters bound by runtime class name. After that come
 * getResultSet or getUpdateCount to copy results into lists or an XML document through Utils, then
 * commit or rollback, and close. The three fields are the shared state, and m_ResultSet is a
 * lazily fetched cache that every prepare, execute, getMoreResults and close resets.
 */
package tq.TQServer.Services.JDCConnectionManager;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tq.TQServer.Extensions.Utils;
import tq.TQServer.HttpException;

public class JDCPreparedStatement
{

// Instance Variables...
private JDCConnection m_JDCConnection = null;
/**
 * The statement prepared on m_JDCConnection; it is null until prepareStatement succeeds and again
 * after close, and while the connection caches statements this object never closes it.
 */
private PreparedStatement m_RealPreparedStatement = null;
/**
 * The current result of the last execution, fetched lazily by getResultSet and set to null
 * whenever the statement is re-prepared, re-executed or advanced, so a stale set is never read.
 */
private ResultSet m_ResultSet = null;

// Constructors...
  public JDCPreparedStatement()
  throws HttpException
  {
    try
    {
      // The connection's auto-commit setting is left as getConnection returns it; if getConnection
      // throws, m_JDCConnection stays null, so nothing needs releasing.
      m_JDCConnection = JDCConnection.getConnection();
    } catch (SQLException e) {
             throw new HttpException( 4002, "SQLException: " + e.getMessage() );
           }
  }

  public JDCPreparedStatement( boolean fp_bAutoCommit )
  throws HttpException
  {
    try
    {
      m_JDCConnection = JDCConnection.getConnection();
      // The connection is already held when setAutoCommit fails, which is why this catch calls
      // close before rethrowing.
      m_JDCConnection.setAutoCommit( fp_bAutoCommit );
    } catch (SQLException e) {
             // gives back the connection if one was taken
             this.close();
             throw new HttpException( 4002, "SQLException: " + e.getMessage() );
           }
  }

// Instance Methods...
  public JDCPreparedStatement init( boolean fp_bAutoCommit )
  throws HttpException
  {

    // Releasing any earlier connection first, with its uncommitted work rolled back, lets one
    // instance be reused for a new unit of work; returning this allows chained calls.
    this.close();

    try
    {
      m_JDCConnection = JDCConnection.getConnection();
      m_JDCConnection.setAutoCommit( fp_bAutoCommit );
    } catch (SQLException e) {
             // gives back the connection if one was taken
             this.close();
             throw new HttpException( 4002, "SQLException: " + e.getMessage() );
           }

    return this;

  } // init( boolean )

  public void close()
  throws HttpException
  {
    try
    {
      // Close...
      if ( m_ResultSet != null )
      { // Pending...
        m_ResultSet.close();
      }

      // Drains every pending result: per JDBC, no more results means getMoreResults is false and
      // getUpdateCount is -1, so the loop ends exactly then. With no statement the two calls
      // return false and -1 and the loop ends at once. An HttpException from them is not caught by
      // the SQLException catch, but still runs the finally block.
      while ( true == getMoreResults() || ( -1 != getUpdateCount() ) )
      {
        //Do nothing. Just loop through...
      }

      // If not using Statement Caching, delete the PreparedStatement.
      if ( m_JDCConnection != null && m_RealPreparedStatement != null && true != m_JDCConnection.getIsUsingStatementCaching() )
      {
        m_RealPreparedStatement.close();
      }

      if ( m_JDCConnection != null )
      {
        // In manual-commit mode anything not committed is rolled back here, so callers must call
        // commit before close to keep changes. Auto-commit is then set back to true before the
        // connection is closed.
        if ( false == m_JDCConnection.getAutoCommit() )
        {
          m_JDCConnection.rollback();
        }
        m_JDCConnection.setAutoCommit( true );
      }
    } catch (SQLException e)
      {
        // Do NOT Propagate this exception...
      }
      finally
      {
        // The pooled connection goes back to the pool here, once, also when a step above failed.
        try
        {
          if ( m_JDCConnection != null )
          {
            m_JDCConnection.close();
          }
        } catch (SQLException e)
          {
          }
        // Clearing all three fields makes a second close a no-op, and makes later prepare or
        // execute calls fail with code 4008 until init takes a new connection.
        m_JDCConnection = null;
        m_RealPreparedStatement = null;
        m_ResultSet = null;
      }
  }

  public JDCConnection getJDCConnection()
  {
    // Null after close, or after a failed init.
    return ( m_JDCConnection );
  }

  public void commit()
  throws HttpException
  {
    try
    {
      // Does nothing without a connection or in auto-commit mode, where each statement is already
      // committed on its own; rollback below follows the same rule.
      if ( null != m_JDCConnection && false == m_JDCConnection.getAutoCommit() )
      {
        m_JDCConnection.commit();
      }
    } catch (SQLException e) {
             throw new HttpException( 4002, "SQLException: " + e.getMessage() );
           }
  }

  public void rollback()
  throws HttpException
  {
    try
    {
      if ( null != m_JDCConnection && false == m_JDCConnection.getAutoCommit() )
      {
        m_JDCConnection.rollback();
      }
    } catch (SQLException e) {
             throw new HttpException( 4002, "SQLException: " + e.getMessage() );
           }
  }

  public void prepareStatement( String fp_stSQLCommand )
  throws HttpException
  {
    try
    {
      // Clearing the cached result set keeps the previous statement's rows from being read as if
      // they came from the new one.
      m_ResultSet = null;
      // Without statement caching the statement prepared before is this object's own to close.
      if ( m_RealPreparedStatement != null && true != m_JDCConnection.getIsUsingStatementCaching() )
      {
        m_RealPreparedStatement.close();
      }
      m_RealPreparedStatement = null;
      // If preparing throws, the field stays null from the line above, so a later execute reports
      // code 4008 rather than running the old SQL.
      m_RealPreparedStatement = m_JDCConnection.prepareStatement( fp_stSQLCommand );
      m_ResultSet = null;
    } catch (SQLException e) {
             throw new HttpException( 4002, "SQLException: " + e.getMessage() );
           } catch ( NullPointerException e ) { //Thrown if the PreparedStatement was not initialized!
             throw new HttpException( 4008, "TQPreparedStatement not initialized - " + e.getMessage() );
           }
  }

  public void executeQuery( Object[] fp_Parameters )
  throws HttpException
  {
    try
    {
      // Parameters are bound before executing. The ResultSet that executeQuery returns is dropped;
      // getResultSet later asks the statement for its current result set instead.
      unpackParameters( m_RealPreparedStatement, fp_Parameters );
      m_ResultSet = null;
      m_RealPreparedStatement.executeQuery();
    } catch (SQLException e) {
             throw new HttpException( 4002, "SQLException: " + e.getMessage() );
           } catch ( NullPointerException e ) { //Thrown if the PreparedStatement was not initialized!
             throw new HttpException( 4008, "TQPreparedStatement not initialized - " + e.getMessage() );
           }
  }

  public int executeUpdate( Object[] fp_Parameters )
  throws HttpException
  {
    try
    {
      unpackParameters( m_RealPreparedStatement, fp_Parameters );
      m_ResultSet = null;
      // Returns the driver's affected-row count.
      return ( m_RealPreparedStatement.executeUpdate() );
    } catch (SQLException e) {
             throw new HttpException( 4002, "SQLException: " + e.getMessage() );
           } catch ( NullPointerException e ) { //Thrown if the PreparedStatement was not initialized!
             throw new HttpException( 4008, "TQPreparedStatement not initialized - " + e.getMessage() );
           }
  }

  public boolean execute( Object[] fp_Parameters )
  throws HttpException
  {
    try
    {
      unpackParameters( m_RealPreparedStatement, fp_Parameters );
      m_ResultSet = null;
      // True means the first result is a result set, read with getResultSet; false means an update
      // count or no result, read with getUpdateCount.
      return ( m_RealPreparedStatement.execute() );
    } catch (SQLException e) {
             throw new HttpException( 4002, "SQLException: " + e.getMessage() );
           } catch ( NullPointerException e ) { //Thrown if the PreparedStatement was not initialized!
             throw new HttpException( 4008, "TQPreparedStatement not initialized - " + e.getMessage() );
           }
  }

  public int getResultSet( ArrayList fp_RowSet, ArrayList fp_ColumnNames )
  throws HttpException
  {
    try
    {
      // Stays -1 when there is no statement or no current result set; otherwise it is whatever
      // Utils.GenerateRowSet returns.
      int nRows = -1;

      if ( null != m_RealPreparedStatement )
      {
        if ( null == m_ResultSet )
        {
          // Fetched once per result and then cached, so a second call passes the same ResultSet
          // object to Utils again.
          m_ResultSet = m_RealPreparedStatement.getResultSet();
        }
        if ( null != m_ResultSet )
        {
          nRows = Utils.GenerateRowSet( m_ResultSet, fp_RowSet, fp_ColumnNames );
        }
      }

      return ( nRows );
    } catch (SQLException e) {
           throw new HttpException( 4002, "SQLException: " + e.getMessage() );
           }
  } // getResultSet

  public int getResultSet( Document fp_Doc, Element fp_Root, String fp_stQueryString )
  throws HttpException
  {
    try
    {
      int nRows = -1;

      if ( null != m_RealPreparedStatement )
      {
        if ( null == m_ResultSet )
        {
          m_ResultSet = m_RealPreparedStatement.getResultSet();
        }
        if ( null != m_ResultSet )
        {
          // Unlike the list variant, the XML variant also hands the connection, the statement and
          // the query text to Utils.GenerateWebRowSet.
          nRows = Utils.GenerateWebRowSet( fp_stQueryString, fp_Doc, fp_Root, m_JDCConnection, m_RealPreparedStatement, m_ResultSet );
        }
      }

      return ( nRows );
    } catch (SQLException e) {
           throw new HttpException( 4002, "SQLException: " + e.getMessage() );
           }
  } // getResultSet( Object )

  public boolean getMoreResults()
  throws HttpException
  {
    try
    {
      boolean bIsResultSet = false;

      if ( null != m_RealPreparedStatement )
      {
        // Moves the statement to its next result; m_ResultSet is then cleared, so the next
        // getResultSet fetches the new result rather than the old one.
        bIsResultSet = m_RealPreparedStatement.getMoreResults();
      }

      m_ResultSet = null;
      return ( bIsResultSet );
    } catch (SQLException e) {
             throw new HttpException( 4002, "SQLException: " + e.getMessage() );
          }
  }

  public int getUpdateCount()
  throws HttpException
  {
    try
    {
      int nUpdateCount = -1;

      if ( null != m_RealPreparedStatement )
      {
        // -1 when there is no statement; JDBC also returns -1 when the current result is a result
        // set or there are no more results.
        nUpdateCount = m_RealPreparedStatement.getUpdateCount();
      }

      return ( nUpdateCount );
    } catch (SQLException e) {
           throw new HttpException( 4002, "SQLException: " + e.getMessage() );
          }
  }

  public int getUpdateCount( Document fp_Doc, Element fp_Root, String fp_stUpdateString )
  throws HttpException
  {
    try
    {
      int nUpdateCount = -1;

      if ( null != m_RealPreparedStatement )
      {
        // The report is built by Utils.GenerateUpdateReport; without a statement -1 is returned
        // and Utils is not called.
        nUpdateCount = Utils.GenerateUpdateReport( fp_stUpdateString, fp_Doc, fp_Root, m_JDCConnection, m_RealPreparedStatement );
      }
      return ( nUpdateCount );
    } catch (SQLException e) {
             throw new HttpException( 4002, "SQLException: " + e.getMessage() );
           }
  }

  /**
   * Binds each array element to placeholder i + 1, since JDBC indexes start at 1, choosing the
   * setter by the element's simple class name, compared ignoring case. A null array binds nothing,
   * and a null element is bound as SQL NULL of type VARCHAR.
   */
  private void unpackParameters( PreparedStatement fp_PreparedStatement, Object[] fp_Parameters )
  throws HttpException
  {
    try
    {
      if ( null != fp_Parameters )
      {
        String stParameterType = null;
        Object parameter = null;
        int nIdx = -1;
        Character c = null;

        for ( int i = 0; i < fp_Parameters.length; i++ )
        {
          stParameterType = fp_Parameters[i] == null ? null : fp_Parameters[i].getClass().getName();
          parameter = fp_Parameters[i];

          if ( null == stParameterType || null == parameter )
          { // We allow for null values!
            fp_PreparedStatement.setNull( i + 1, java.sql.Types.VARCHAR );
            continue;
          } // if

          // Reduces the class name to its simple name: "java.lang.Integer" has its last dot at
          // index 9, ++nIdx makes 10, and substring gives "Integer".
          nIdx = stParameterType.lastIndexOf(".");
          if ( -1 != nIdx )
          {
            stParameterType = stParameterType.substring( ++nIdx );
          }
          if ( stParameterType.equalsIgnoreCase( "string" ) )
          {
            fp_PreparedStatement.setString( i + 1, (String) parameter );
          } else if ( stParameterType.equalsIgnoreCase( "integer" ) ) {
                     fp_PreparedStatement.setInt( i + 1, (Integer) parameter );
                   } else if ( stParameterType.equalsIgnoreCase( "character" ) ) {
                              c = (Character) parameter;
                              // A Character is sent as the bytes of its one-character string,
                              // encoded with the platform default charset because getBytes takes
                              // no charset.
                              fp_PreparedStatement.setBytes( i + 1, c.toString().getBytes() );
                            } else if ( stParameterType.equalsIgnoreCase( "double" ) ) {
                                       fp_PreparedStatement.setDouble( i + 1, (Double) parameter );
                                     } else if ( stParameterType.equalsIgnoreCase( "float" ) ) {
                                                fp_PreparedStatement.setFloat( i + 1, (Float) parameter );
                                              } else if ( stParameterType.equalsIgnoreCase( "long" ) ) {
                                                         fp_PreparedStatement.setLong( i + 1, (Long) parameter );
                                                       } else if ( stParameterType.equalsIgnoreCase( "short" ) ) {
                                                                  fp_PreparedStatement.setShort( i + 1, (Short) parameter );
                                                                } else if ( stParameterType.equalsIgnoreCase( "byte" ) ) {
                                                                           fp_PreparedStatement.setByte( i + 1, (Byte) parameter );
                                                                         } else if ( stParameterType.equalsIgnoreCase( "date" ) ) {
                                                                                    // Both java.sql.Date and java.util.Date have the
                                                                                    // simple name "Date"; a java.util.Date is converted
                                                                                    // through its millisecond time value.
                                                                                    // java.sql.Timestamp has the simple name "Timestamp"
                                                                                    // and so goes to its own branch.
                                                                                    fp_PreparedStatement.setDate( i + 1, parameter instanceof Date ? (Date) parameter : new Date( ((java.util.Date) parameter).getTime() ) );
                                                                                   } else if ( stParameterType.equalsIgnoreCase( "blob" ) ) {
                                                                                               fp_PreparedStatement.setBlob( i + 1, (Blob) parameter );
                                                                                             } else if ( stParameterType.equalsIgnoreCase( "array" ) ) {
                                                                                                        fp_PreparedStatement.setArray( i + 1, (Array) parameter );
                                                                                                      } else if ( stParameterType.equalsIgnoreCase( "bigdecimal" ) ) {
                                                                                                                 fp_PreparedStatement.setBigDecimal( i + 1, (BigDecimal) parameter );
                                                                                                               } else if ( stParameterType.equalsIgnoreCase( "boolean" ) ) {
                                                                                                                          fp_PreparedStatement.setBoolean( i + 1, (Boolean) parameter );
                                                                                                                        } else if ( stParameterType.equalsIgnoreCase( "object" ) ) {
                                                                                                                                   // Matched only when the runtime class is simply
                                                                                                                                   // named Object; any other class reaches the final
                                                                                                                                   // else rather than setObject.
                                                                                                                                   fp_PreparedStatement.setObject( i + 1, parameter );
                                                                                                                                 } else if ( stParameterType.equalsIgnoreCase( "time" ) ) {
                                                                                                                                            fp_PreparedStatement.setTime( i + 1, (Time) parameter );
                                                                                                                                          } else if ( stParameterType.equalsIgnoreCase( "timestamp" ) ) {
                                                                                                                                                     fp_PreparedStatement.setTimestamp( i + 1, (Timestamp) parameter );
                                                                                                                                                   } else if ( stParameterType.equalsIgnoreCase( "url" ) ) {
                                                                                                                                                              fp_PreparedStatement.setURL( i + 1, (URL) parameter );
                                                                                                                                                            } else {
                                                                                                                                                                     // Any other class, for example
                                                                                                                                                                     // java.lang.StringBuilder, is rejected with code
                                                                                                                                                                     // 4008 naming the type and the statement's toString
                                                                                                                                                                     // text. Elements before it in the array stay bound.
                                                                                                                                                                     throw new HttpException( 4008, "Parameter type \"" + stParameterType +"\" for SQL command \"" + fp_PreparedStatement.toString() + "\" is not supported." );
                                                                                                                                                                   }
        }
      }
    } catch (SQLException e) {
             // A failing setter, for example one given an index beyond the statement's placeholder
             // count, is reported as code 4002.
             throw new HttpException( 4002, "SQLException: " + e.getMessage() );
           }
  } // unpackParameters

} // JDCPreparedStatement
