/*
 * Builds the TQDB database at startup and keeps it in step with the course folders on disk. init
 * opens the shared statement wrapper m_PS and reads the JDBC metadata into m_TableDataTypes, a
 * per-table list of column names and type names that every table-file parse and insert uses.
 * CreateTQSystemTables either checks an existing database (lock signature, licences, installation
 * signature, checksum) or builds the system tables from XML files. CreateCourseTables walks each
 * product folder's courses.xml, records every course in parallel arrays and parses the table files
 * of new courses. UpdateProductsAndCoursesTable then rewrites TQPRODUCTSANDCOURSES from those
 * arrays, and commit, rollback and Close work on the same m_PS, so init must run first.
 */
package tq.TQServer.Extensions;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import tq.TQServer.HttpException;
import tq.TQServer.Httpd;
import tq.TQServer.Services.JDCConnectionManager.JDCPreparedStatement;
import tq.TQServer.Services.Startup.Startup;
import tq.utils.RES;
import tq.utils.TQDebug;

// Creates and checks the TQDB system and course tables

public class DBCreate
{
	Properties TQServerProps;
	Statement stat;
	PreparedStatement prep;

	/**
	 * Count of filled slots in the parallel course arrays below. CreateCourseTables raises it and
	 * UpdateProductsAndCoursesTable reads it, and only init sets it back to zero.
	 */
	int NumCourses = 0;
	/**
	 * Shared statement and connection wrapper for all database work here. init creates it once,
	 * and while it is non-null later init calls skip the metadata pass. Close closes it and sets
	 * it to null.
	 */
	JDCPreparedStatement m_PS = null;

	/**
	 * Parallel arrays: slot n of each holds one field of the n-th course collected. Per-product
	 * values such as ShortProduct are repeated in every slot of that product's courses.
	 */
	String[] ShortCourse = new String[100];
	String[] LongCourse = new String[100];
	String[] ShortProduct = new String[100];
	String[] LongProduct = new String[100];
	String[] CourseFolder = new String[100];
	String[] ProductFolder = new String[100];
	String[] Unit = new String[100];
	String[] ProductCourseTitle = new String[100];

	/**
	 * IsDefault and KeyResults hold "1" or "0" converted from booleans. Order, Type and Audience
	 * are copied from the parsed course data as they are.
	 */
	String[] IsDefault = new String[100];
	String[] Order = new String[100];
	String[] Type = new String[100];
	String[] Audience = new String[100];
	String[] KeyResults = new String[100];

	/**
	 * Key is the upper-cased table name. Value is an ArrayList of exactly two ArrayLists: index 0
	 * holds the upper-cased, trimmed column names and index 1 the JDBC type names, added in
	 * lockstep so entry i of both lists describes the same column.
	 */
	private Hashtable m_TableDataTypes = new Hashtable();

	class XMLFilter implements FilenameFilter 
	{
		/**
		 * Accepts only names ending in ".xml" or ".XML". A mixed-case ending such as ".Xml" is
		 * rejected.
		 */
		public boolean accept(File dir, String name) 
		{				
			if(! (name.endsWith(".xml")||name.endsWith(".XML")) )
				return false;

			return true;
		}
	}

	// In case we have any characters that aren't valid for HTTP, we reformat the entire Application and Resources strings here
	public String FixCharsForHTTP(String olds)
	{
		// Each character that is in the switch becomes '%' followed by its hex code, and all
		// others are copied unchanged. For example "a b%" becomes "a%20b%25". ':' and '/' are not
		// encoded, so a "file:" prefix survives, which is what the callers test for. '%' itself is
		// encoded, so an input already holding "%20" comes out as "%2520".
		char [] c = olds.toCharArray();
		String s = "";
		// %20 %23 %24 %25 %26 %3B %3F %3D %2C %40 %2B %5B %5D %7B %7D %5E
		for(int i = 0; i < c.length; i++) {
			switch(c[i]) {
				case ' ' : s = s + "%20"; break;
				case '$' : s = s + "%24"; break;
				case '&' : s = s + "%26"; break;
				case '+' : s = s + "%2B"; break;
				case ',' : s = s + "%2C"; break;
				case ';' : s = s + "%3B"; break;
				case '=' : s = s + "%3D"; break;
				case '?' : s = s + "%3F"; break;
				case '@' : s = s + "%40"; break;
				case '[' : s = s + "%5B"; break;
				case ']' : s = s + "%5D"; break;
				case '^' : s = s + "%5E"; break;
				case '{' : s = s + "%7B"; break;
				case '}' : s = s + "%7D"; break;
				case '#' : s = s + "%23"; break;
				case '%' : s = s + "%25"; break;
				default  : s = s + c[i];
			}
		}
		return s;
	}

	// used by CreateCourseTables()
	class DirFilter implements FilenameFilter 
	{
		/**
		 * Accepts an entry only if dir + "/" + name is a directory, so plain files in the
		 * resources folder are not treated as products.
		 */
		public boolean accept(File dir, String name) 
		{				
			File f = new File( dir + "/" + name );
			if (f.isDirectory())
				return true;
			else
				return false;
		}
	}

	/**
	 * The argument is ignored. All state comes from the field initialisers and from init.
	 */
	public DBCreate(String AppBase)
	{
	}

	/**
	 * Returns true when both metadata passes finish, or at once when m_PS already exists. On
	 * failure the buffer holds the fixed stem followed by " - " and the exception message. The
	 * stem is left in the buffer even on success.
	 */
	public boolean init( StringBuffer fp_stErrorString )
	{
		boolean bOK = false;

		// The course count and arrays are reset on every call, even when m_PS already exists, so
		// each CreateCourseTables run fills from slot 0.
		NumCourses = 0;
		ShortCourse = new String[100];
		LongCourse = new String[100];
		ShortProduct = new String[100];
		LongProduct = new String[100];
		CourseFolder = new String[100];
		ProductFolder = new String[100];
		Unit = new String[100];
		ProductCourseTitle = new String[100];
		IsDefault = new String[100];
		Order = new String[100];
		Type = new String[100];
		Audience = new String[100];
		KeyResults = new String[100];    			

		final String stErrorStringStem = "Error on startup inspection of database structure";
		fp_stErrorString.setLength( 0 );
		fp_stErrorString.append( RES.s( stErrorStringStem ) );

		if	( m_PS == null )
		{
			ResultSet rs = null;
			try	{
				m_PS = new JDCPreparedStatement( false );

				// The following section will first correctly propagate all the tables and then the columns in to m_TableDataTypes
				DatabaseMetaData dbmd = m_PS.getJDCConnection().getMetaData();

				// Populate all the hashmap entries (along with clearing out bad data)
				rs = dbmd.getTables( null, null, "%", null);
				// First pass: every table gets an entry with empty name and type lists. If a name
				// is already present, for example after Close and a second init, or when two
				// tables differ only in case, its lists are cleared instead, so the column pass
				// does not add the same columns twice.
				while(rs.next())
				{
					String stTableName = rs.getString("TABLE_NAME");
					if	( null != stTableName )
					{
						if	( false == m_TableDataTypes.containsKey( stTableName.toUpperCase() ) )
						{
							ArrayList columnNamesAndTypesForThisTable = new ArrayList( 2 );
							ArrayList columnNamesForThisTable = new ArrayList( 10 );
							ArrayList columnTypesForThisTable = new ArrayList( 10 );

							columnNamesAndTypesForThisTable.add( columnNamesForThisTable );
							columnNamesAndTypesForThisTable.add( columnTypesForThisTable );
							m_TableDataTypes.put( stTableName.toUpperCase(), columnNamesAndTypesForThisTable );
						}
						else
						{
							ArrayList columnNamesAndTypesForThisTable = (ArrayList)m_TableDataTypes.get( stTableName.toUpperCase() );
							if	( columnNamesAndTypesForThisTable != null )
							{
								if	( columnNamesAndTypesForThisTable.size() == 2 )
								{
									ArrayList columnNamesForThisTable = (ArrayList)columnNamesAndTypesForThisTable.get( 0 );
									ArrayList columnTypesForThisTable = (ArrayList)columnNamesAndTypesForThisTable.get( 1 );
	
									if	( columnNamesForThisTable != null && columnTypesForThisTable != null )
									{
										columnNamesForThisTable.clear();
										columnTypesForThisTable.clear();
									}
								}
							}
						}
					}
				}

				// Now fill in the hashtable with all the columns and their types
				rs.close();
				// Second pass: columns of every table. Columns whose table was not registered in
				// the first pass are skipped.
				rs = dbmd.getColumns( null, null, "%", "%" );
				while(rs.next())
				{
					String stTableName = rs.getString( "TABLE_NAME" );
					if	( null != stTableName && true == m_TableDataTypes.containsKey( stTableName.toUpperCase() ) )
					{
						ArrayList columnNamesAndTypesForThisTable = (ArrayList)m_TableDataTypes.get( stTableName.toUpperCase() );
						if	( columnNamesAndTypesForThisTable != null )
						{
							if	( columnNamesAndTypesForThisTable.size() == 2 )
							{
								ArrayList columnNamesForThisTable = (ArrayList)columnNamesAndTypesForThisTable.get( 0 );
								ArrayList columnTypesForThisTable = (ArrayList)columnNamesAndTypesForThisTable.get( 1 );

								if	( columnNamesForThisTable != null && columnTypesForThisTable != null )
								{
									String stColumnName = rs.getString( "COLUMN_NAME" );
									// The ordinal position is used only in the error message
									// below.
									int nColumnIndex = rs.getInt( "ORDINAL_POSITION" );
									columnNamesForThisTable.add( stColumnName.toUpperCase().trim() );
									// Maps the JDBC type code to the name of its java.sql.Types
									// constant. A code not listed throws HttpException 500, which
									// the catch below turns into a false return, and the columns
									// after it are not read.
									switch	( rs.getInt( "DATA_TYPE" ) )
									{
										case Types.ARRAY:
											columnTypesForThisTable.add( "ARRAY" );
											break;
										case Types.BIGINT:
											columnTypesForThisTable.add( "BIGINT" );
											break;
										case Types.BINARY:
											columnTypesForThisTable.add( "BINARY" );
											break;
										case Types.BIT:
											columnTypesForThisTable.add( "BIT" );
											break;
										case Types.BLOB:
											columnTypesForThisTable.add( "BLOB" );
											break;
										case Types.BOOLEAN:
											columnTypesForThisTable.add( "BOOLEAN" );
											break;
										case Types.CHAR:
											columnTypesForThisTable.add( "CHAR" );
											break;
										case Types.CLOB:
											columnTypesForThisTable.add( "CLOB" );
											break;
										case Types.DATALINK:
											columnTypesForThisTable.add( "DATALINK" );
											break;
										case Types.DATE:
											columnTypesForThisTable.add( "DATE" );
											break;
										case Types.DECIMAL:
											columnTypesForThisTable.add( "DECIMAL" );
											break;
										case Types.DISTINCT:
											columnTypesForThisTable.add( "DISTINCT" );
											break;
										case Types.DOUBLE:
											columnTypesForThisTable.add( "DOUBLE" );
											break;
										case Types.FLOAT:
											columnTypesForThisTable.add( "FLOAT" );
											break;
										case Types.INTEGER:
											columnTypesForThisTable.add( "INTEGER" );
											break;
										case Types.JAVA_OBJECT:
											columnTypesForThisTable.add( "JAVA_OBJECT" );
											break;
										case Types.LONGVARBINARY:
											columnTypesForThisTable.add( "LONGVARBINARY" );
											break;
										case Types.LONGVARCHAR:
											columnTypesForThisTable.add( "LONGVARCHAR" );
											break;
										case Types.LONGNVARCHAR:
											columnTypesForThisTable.add( "LONGNVARCHAR" );
											break;
										case Types.NCHAR:
											columnTypesForThisTable.add( "NCHAR" );
											break;
										case Types.NCLOB:
											columnTypesForThisTable.add( "NCLOB" );
											break;
										case Types.NVARCHAR:
											columnTypesForThisTable.add( "NVARCHAR" );
											break;
										case Types.REF_CURSOR:
											columnTypesForThisTable.add( "REF_CURSOR" );
											break;
										case Types.ROWID:
											columnTypesForThisTable.add( "ROWID" );
											break;
										case Types.SQLXML:
											columnTypesForThisTable.add( "SQLXML" );
											break;
										case Types.TIME_WITH_TIMEZONE:
											columnTypesForThisTable.add( "TIME_WITH_TIMEZONE" );
											break;
										case Types.TIMESTAMP_WITH_TIMEZONE:
											columnTypesForThisTable.add( "TIMESTAMP_WITH_TIMEZONE" );
											break;
										case Types.NULL:
											columnTypesForThisTable.add( "NULL" );
											break;
										case Types.NUMERIC:
											columnTypesForThisTable.add( "NUMERIC" );
											break;
										case Types.OTHER:
											columnTypesForThisTable.add( "OTHER" );
											break;
										case Types.REAL:
											columnTypesForThisTable.add( "REAL" );
											break;
										case Types.REF:
											columnTypesForThisTable.add( "REF" );
											break;
										case Types.SMALLINT:
											columnTypesForThisTable.add( "SMALLINT" );
											break;
										case Types.STRUCT:
											columnTypesForThisTable.add( "STRUCT" );
											break;
										case Types.TIME:
											columnTypesForThisTable.add( "TIME" );
											break;
										case Types.TIMESTAMP:
											columnTypesForThisTable.add( "TIMESTAMP" );
											break;
										case Types.TINYINT:
											columnTypesForThisTable.add( "TINYINT" );
											break;
										case Types.VARBINARY:
											columnTypesForThisTable.add( "VARBINARY" );
											break;
										case Types.VARCHAR:
											columnTypesForThisTable.add( "VARCHAR" );
											break;
										default:
											throw new HttpException(500, "Unknown column type (JDBC SQL type "+rs.getInt( "DATA_TYPE" )+") at column "+nColumnIndex+" in table "+stTableName);
									}
								}
							}
						}
					}
				}
				// Reached only when both passes complete without an exception.
				bOK = true;
			}
			catch	( HttpException e )
			{
				fp_stErrorString.append( " - " + e.getMessage() );
				if	( TQDebug.bLogging && TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
					TQDebug.TQLogger.severe( stErrorStringStem + " - " + e.getMessage() );
			}
			catch (SQLException e)
			{
				fp_stErrorString.append( " - " + e.getMessage() );
				if	( TQDebug.bLogging && TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
					TQDebug.TQLogger.severe( stErrorStringStem + " - " + e.getMessage() );
			}
			finally
			{
				// Closes whichever result set is still open. The table result set was already
				// closed before the column query.
				try	{
					if	( rs != null )
						rs.close();
				}
				catch (SQLException e)
				{
				}
			}
		}
		else
		{
			// Already initialised. The metadata is not read again, so tables created since then
			// are not in m_TableDataTypes.
			bOK = true;
		}

		return bOK;
	}

	/**
	 * Releases the course arrays and closes m_PS. If close throws, m_PS is not set to null. After
	 * Close the arrays are null, so init must run again before CreateCourseTables.
	 */
	public void Close()
	{
		ShortCourse = null;
		LongCourse = null;
		ShortProduct = null;
		LongProduct = null;
		CourseFolder = null;
		ProductFolder = null;
		Unit = null;
		IsDefault = null;
		Order = null;
		Type = null;
		Audience = null;
		KeyResults = null;
		if ( m_PS != null )
		{
			try {
				m_PS.close();
				m_PS = null;
			}
			catch ( HttpException e )
			{
				// Guess we don't care at this point
			}
		}
	}

	/**
	 * Returns true when there is no m_PS or the commit succeeds. A failure appends to the buffer,
	 * which is not cleared, and logs the buffer.
	 */
	public boolean commit( StringBuffer fp_stErrorString )
	{
		boolean bOK = false;

		try
		{
			if	( m_PS != null )
				m_PS.commit();
			bOK = true;
		}
		catch	( HttpException e )
		{
			fp_stErrorString.append( RES.s("Failed to commit changes to TQDB - ") + e.getMessage() );
			if ( TQDebug.bLogging && TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
				TQDebug.TQLogger.severe( fp_stErrorString.toString() );
		}

		return bOK;
	}

	/**
	 * Same shape as commit, but a failure only appends the raw exception message and does not log.
	 */
	public boolean rollback( StringBuffer fp_stErrorString )
	{
		boolean bOK = false;

		try
		{
			if	( m_PS != null )
				m_PS.rollback();
			bOK = true;
		}
		catch	( HttpException e )
		{
			fp_stErrorString.append( e.getMessage() );
		}

		return bOK;
	}

	/**
	 * Probes TQACCOUNTS for the ADMINISTRATOR login and returns true only if at least one row
	 * comes back. A failing query, for example a missing table, is logged at FINE and treated as
	 * "no database". m_PS must already be set by init.
	 */
	public boolean TQDBExists()
	{
		try {
			String s = "Select LoginID from TQACCOUNTS where LoginID='ADMINISTRATOR'";

			int nRows = Utils.ExecuteSQL( m_PS.getJDCConnection(), s, new ArrayList(10), new ArrayList(10), new StringBuffer() );
			if	( nRows <= 0 )
				{
					if ( TQDebug.bLogging && TQDebug.TQLogger.isLoggable( Level.FINE ) )
						TQDebug.TQLogger.fine( "Probe TQAccounts did not fail, but no ADMINISTRATOR entry found" );
					return false;
				}
			return true;
		}
		catch (HttpException e)
		{
			String ss = e.getMessage();
			if ( TQDebug.bLogging && TQDebug.TQLogger.isLoggable( Level.FINE ) )
				TQDebug.TQLogger.fine( "Probe TQAccounts failed: " + ss );
		}
		return false;
	}

	private boolean CreateTQTables(String AppBase, String ResBase)
	{
		boolean bOK = false;
		try
		{
			// The encoded form is used only for a file: URI; a plain path keeps the raw
			// AppBase. The table files are always parsed from the unencoded AppBase + "tables/".
			String f = FixCharsForHTTP(AppBase);
			// The path is "tables" appended to the base with no separator, so the base must end
			// with '/'.
			File table_dir;
			if (f.indexOf("file:") == 0)
				table_dir =  new File(new URI(f + "tables"));
			else 
				table_dir =  new File(AppBase + "tables");

			if (TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.FINE))
				TQDebug.TQLogger.fine(AppBase + "tables");

			// list returns null when the folder is missing or is not a directory. That case and an
			// empty listing both leave bOK false.
			String[] file_list =  table_dir.list(new XMLFilter()); 
			if( (file_list==null) || (file_list.length==0) )
			{
				if (TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.SEVERE))
					TQDebug.TQLogger.severe("The application codebase folder ("+ AppBase+") is incorrect/invalid. Check the commandline to TQServer");
			}
			else
			{
				boolean bParsed = true;
				// Every file is parsed even after a failure. The result is true only if no parse
				// failed. System tables get an empty name prefix, while course tables get
				// ShortProduct + ShortCourse.
				for (int i = 0; i < file_list.length; i++)
				{
					if (TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.FINE))
						TQDebug.TQLogger.fine(AppBase+ "tables/" + file_list[i]);

					if (new ParseTQFile(m_PS, AppBase+ "tables/" + file_list[i], "", null, false, m_TableDataTypes).m_bParseFailed)
						bParsed = false;
				}
				bOK = bParsed;
			}
		}
		catch(URISyntaxException e)
		{
			if (TQDebug.bLogging&&TQDebug.TQLogger.isLoggable(Level.SEVERE))
				TQDebug.TQLogger.severe("File name problem.\n(" + e.getMessage() +")");
		}
		return bOK;

	}
	/**
	 * Returns true unless a check or the creation step fails. The buffer is cleared first and
	 * collects the failure messages.
	 */
	public boolean CreateTQSystemTables( StringBuffer fp_stErrorString )
	{
		boolean bOK = true;
		fp_stErrorString.setLength( 0 );

		if	( TQDBExists() )
		{
			// Reset the system properties for webtrain mode
			if	( Startup.WEBTRAIN )
			{
				// In webtrain mode these three properties are forced on every startup of an
				// existing database.
				Utils.SetTableProperty( m_PS, "TQServerProperties", "StudentAdded", "true"  );
				Utils.SetTableProperty( m_PS, "TQServerProperties", "AllowCreate",  "false" );
				Utils.SetTableProperty( m_PS, "TQServerProperties", "AutoAssignPBU", "false" );

			}
			// Lock signature states: absent, so it is set to "1" and the checks go on; "1", so a
			// fresh Signature and Checksum are written and the method returns true at once,
			// skipping the licence, signature and checksum checks; any other value is logged and
			// the checks go on.
			String locksignature = Utils.GetTableProperty(m_PS, "TQServerProperties", "locksignature");
			if( locksignature == null )
			{
				Utils.SetTableProperty( m_PS, "TQServerProperties", "locksignature","1"  );
			}
			else if(locksignature.equals("1"))
			{
				TQDebug.TQLogger.severe( "Locksignature value is currently set to : " + locksignature);
				TQDebug.TQLogger.severe( "TQServer has only restarted once, set new signature and checksum to PC" );
				Utils.SetTableProperty( m_PS, "TQServerProperties", "Signature", Utils.GetSignature() );
				Utils.SetTableProperty( m_PS, "TQServerProperties", "Checksum", Utils.CalculateChecksum(m_PS) );
				bOK = true;
				return bOK;
			}
			else 
				TQDebug.TQLogger.severe( "Locksignature value is currently set to : " + locksignature);
			// Only an empty licence list resets the signature and checksum. A failing query sets
			// bOK false, but the signature check below still runs.
			String stCommand = "Select Licence from TQLicences";
			ArrayList data = new ArrayList(10);
			ArrayList columnNames = new ArrayList(10);
			try
			{
				Utils.ExecutePreparedQuery(m_PS, stCommand, null, data, columnNames);
				if( data.isEmpty() )
				{
					if( TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE) )
						TQDebug.TQLogger.severe("Empty licence list. Reset signature.");
					Utils.SetTableProperty( m_PS, "TQServerProperties", "Signature", Utils.GetSignature() );
					Httpd.sm_bIsInstallationMoved = false ;
					Utils.SetTableProperty( m_PS, "TQServerProperties", "Checksum", Utils.CalculateChecksum(m_PS) );
					bOK = true;
				}
			}
			catch( HttpException e )
			{
				fp_stErrorString.append("Access TQLicence for checksum failed." );
				if(  TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE) )
					TQDebug.TQLogger.severe( fp_stErrorString.toString() );
				bOK = false;
			}
			// A stored Signature that CheckSignature rejects marks the installation as moved. In
			// USB mode the flag is cleared and the startup goes on. Otherwise it is a failure.
			Httpd.sm_bIsInstallationMoved = !( Utils.CheckSignature(Utils.GetTableProperty(m_PS, "TQServerProperties", "Signature")));
			if	( Httpd.sm_bIsInstallationMoved )
			{
				if( Httpd.IsTQUSB )
				{
					Httpd.sm_bIsInstallationMoved = false ;
					bOK = true;
				}
				else
				{
					fp_stErrorString.append( "The installation has been moved" );
					if	( TQDebug.bLogging && TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
						TQDebug.TQLogger.severe( fp_stErrorString.toString() );
					bOK = false;
				}
			}
			// The following test determines the database hasn't been manually editted since it was created
			if	( bOK )
			{
				Utils.CalculateChecksum(m_PS) ;
				if	( !Utils.CheckChecksum(m_PS, Utils.GetTableProperty(m_PS, "TQServerProperties", "Checksum")) )
				{
					fp_stErrorString.append( "The TQDB checksum failed." );
					if	( TQDebug.bLogging && TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
						TQDebug.TQLogger.severe( fp_stErrorString.toString() );
					bOK = false;
				}
			}
		}
		else	// !TQDBExists()
		{
			// if a problem was encountered when creating the TQDB system tables, set bOK to false
			if	( !CreateTQTables( Httpd.sm_stAppCodeBase, Httpd.sm_stResourcesBase ) )
			{
				fp_stErrorString.append( "Failed to create TQDB tables on startup"	);
				if	( TQDebug.bLogging && TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
					TQDebug.TQLogger.severe( fp_stErrorString.toString() );
				bOK = false;
			}
			else
			{
				// Writing the new Signature and Checksum lets the checks on the next startup pass.
				// The Checksum is calculated after the Signature has been written.
				Utils.SetTableProperty( m_PS, "TQServerProperties", "Signature", Utils.GetSignature() );
				Utils.SetTableProperty( m_PS, "TQServerProperties", "Checksum", Utils.CalculateChecksum(m_PS) );
			}
			// TQDB doesn't exist. Set StudentAdded to true if in webtrain mode
			if	( Startup.WEBTRAIN )
			{
				Utils.SetTableProperty( m_PS, "TQServerProperties", "StudentAdded", "true"  );
				Utils.SetTableProperty( m_PS, "TQServerProperties", "AllowCreate",  "false" );
				Utils.SetTableProperty( m_PS, "TQServerProperties", "AutoAssignPBU", "false" );
			}
			if	( Httpd.IsTQUSB )
				Utils.SetTableProperty( m_PS, "TQServerProperties", "IsTQUSB",  "true"  );
			else
				Utils.SetTableProperty( m_PS, "TQServerProperties", "IsTQUSB",  "false" );
		}
		return bOK;
	}
	/**
	 * Returns false when the resources folder is unusable or any course file fails to parse.
	 * Failing courses are reported in the buffer and the remaining courses are still processed. A
	 * URISyntaxException or any other exception aborts the whole pass.
	 */
	public boolean CreateCourseTables( String AppBase, String ResBase, StringBuffer fp_stErrorString )
	{
		String unit = "";
		String s = null;
		int	nRows = 0;
		boolean bOK = true;
		// Non-administrator logins, passed to every course table parse. It is null when there are
		// none or the query fails.
		ArrayList extantStudentsTable = new ArrayList(5);
		ArrayList PandCCols = new ArrayList();
		ArrayList PandCData = new ArrayList();
		fp_stErrorString.setLength( 0 );

		try
		{
			try	{
				s = "Select LoginID from TQACCOUNTS where NOT (LoginID='ADMINISTRATOR')";
				nRows = Utils.ExecuteSQL( m_PS.getJDCConnection(), s, extantStudentsTable, new ArrayList(10), new StringBuffer() );
				if ( nRows <= 0 )
					extantStudentsTable = null;
			}
			catch	( HttpException e)
			{
				extantStudentsTable = null;
			}

			// list the product folders in the resources folder
			String f = FixCharsForHTTP( ResBase );
			File res_dir;
			// A base that starts with "file:" is percent-encoded and opened as a URI. Any other
			// base is used as a plain file path without encoding.
			if ( f.indexOf("file:") == 0 )
				res_dir = new File( new URI(f) );
			else
				res_dir = new File( ResBase );
			// Only subdirectories count as products. A missing folder gives null, which is handled
			// like an empty one.
			String[] product_list =  res_dir.list(new DirFilter());
			if ( product_list==null || product_list.length==0 )
			{
				fp_stErrorString.append( "A problem was encountered while creating the course tables. The application resourcebase folder ("+ResBase+") is incorrect/invalid. Check the \"Resources\" entry in tq.properties" );
				if ( TQDebug.bLogging && TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
					TQDebug.TQLogger.severe( fp_stErrorString.toString() );
				bOK = false;
			}
			else
			{
				// One flag per existing TQPRODUCTSANDCOURSES row, set when that course is found
				// again on disk. It stays null when the table is empty or the query fails, which
				// turns off both skipping known courses and dropping stale tables, so every
				// course's files are parsed.
				boolean[] FoundList = null;
				try {
					s = "Select ShortProduct,ShortCourse from TQPRODUCTSANDCOURSES";
					nRows = Utils.ExecuteSQL( m_PS.getJDCConnection(), s, PandCData, PandCCols, new StringBuffer() );
					if ( nRows > 0 )
						FoundList = new boolean[nRows];
				}
				catch (HttpException e)
				{
					String ss = e.getMessage();
					if ( TQDebug.bLogging && TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
						TQDebug.TQLogger.severe( "SQL command " + s + "failed - " + ss );
				}

				// create tables from the courses.xml of each product folder
				for(int i = 0; i < product_list.length; i++)
				{
					// skip the html folder
					if( product_list[i].toLowerCase().compareTo("html") != 0 )
					{
						// The URI form is used only to test that the file exists. ParseCoursesFile
						// is given the unencoded path.
						String sf = FixCharsForHTTP( ResBase );
						File nf;
						if ( sf.indexOf("file:") == 0 )
							nf = new File( new URI(sf+product_list[i]+"/courses.xml") );
						else
							nf = new File( ResBase + product_list[i]+"/courses.xml" );
						if ( TQDebug.bLogging && TQDebug.TQLogger.isLoggable( Level.FINE ) )
							TQDebug.TQLogger.fine(ResBase+product_list[i] + "/courses.xml");
	
						// A product folder without courses.xml is skipped without any message.
						if( nf.isFile() )
						{
							ParseCoursesFile pcf = new ParseCoursesFile(ResBase + product_list[i] + "/courses.xml");
							if (pcf.m_bParseFailed)
							{
								fp_stErrorString.append( "A problem was encountered while reading " + ResBase + product_list[i] + "/courses.xml. " );
								bOK = false;
							}
							else
							{
								for( int j = 0; j < pcf.CoursesData.NumCourses; j++ )
								{
									// NumCourses builds up across every product; the arrays
									// double when it reaches their length. Only init() resets it
									// and reallocates the arrays, so init() must run before each
									// call.
									if( NumCourses == ShortCourse.length )
									{
										// Example: on the 101st course NumCourses is 100, equal to
										// the length, so every array grows to 200 and the new
										// course goes into slot 100.
										ShortCourse = Arrays.copyOf( ShortCourse, NumCourses * 2 );
										LongCourse = Arrays.copyOf( LongCourse, NumCourses * 2 );
										ShortProduct = Arrays.copyOf( ShortProduct, NumCourses * 2 );
										LongProduct = Arrays.copyOf( LongProduct, NumCourses * 2 );
										CourseFolder = Arrays.copyOf( CourseFolder, NumCourses * 2 );
										ProductFolder = Arrays.copyOf( ProductFolder, NumCourses * 2 );
										Unit = Arrays.copyOf( Unit, NumCourses * 2 );
										ProductCourseTitle = Arrays.copyOf( ProductCourseTitle, NumCourses * 2 );
										IsDefault = Arrays.copyOf( IsDefault, NumCourses * 2 );
										Order = Arrays.copyOf( Order, NumCourses * 2 );
										Type = Arrays.copyOf( Type, NumCourses * 2 );
										Audience = Arrays.copyOf( Audience, NumCourses * 2 );
										KeyResults = Arrays.copyOf( KeyResults, NumCourses * 2 );
									}
									ShortCourse[NumCourses] = pcf.CoursesData.ShortCourse[j];
									ShortProduct[NumCourses] = pcf.CoursesData.ShortProduct;
									LongCourse[NumCourses] = pcf.CoursesData.LongCourse[j];
									LongProduct[NumCourses] = pcf.CoursesData.LongProduct;
									CourseFolder[NumCourses] = pcf.CoursesData.CourseFolder[j];
									ProductFolder[NumCourses] = pcf.CoursesData.ProductFolder;
									Unit[NumCourses] = pcf.CoursesData.Unit[j];

									if( pcf.CoursesData.IsDefault[j] == true )
										IsDefault[NumCourses] = "1";
									else
										IsDefault[NumCourses] = "0";

									// The unit becomes an extra path segment: null or the literal
									// "null" gives "", and a value u gives "/u", so the table
									// folder becomes ".../tables/u".
									unit = Unit[NumCourses];
									if( unit == null )
										unit = "";
									else if( unit.compareTo("null") == 0 )
										unit = "";
									else
										unit = '/' + unit;

									Order[NumCourses] = pcf.CoursesData.Order[j];
									Type[NumCourses] = pcf.CoursesData.Type[j];
									Audience[NumCourses] = pcf.CoursesData.Audience[j];

									if( pcf.CoursesData.KeyResults[j] == true )
										KeyResults[NumCourses] = "1";
									else
										KeyResults[NumCourses] = "0";

									ProductCourseTitle[NumCourses] = pcf.CoursesData.ProductCourseTitle[j];

									// The count is raised before the match below, so NumCourses-1
									// is the slot just filled.
									NumCourses++;

									// courses already listed in TQPRODUCTSANDCOURSES keep their tables
									if( FoundList != null )
									{
										boolean FoundExisting = false;
										for( int k = 0; k < PandCData.size(); k++ )
										{
											if( ((String[])PandCData.get(k))[0].compareTo( ShortProduct[NumCourses-1] )==0 &&
											     ((String[])PandCData.get(k))[1].compareTo( ShortCourse[NumCourses-1] )==0 )
											{
												FoundExisting = true;
												FoundList[k] = true;
												break;
											}
										}
										if( FoundExisting )
										{
												continue;
										}
									}

									// build the filenames correctly popping the unit in as needed
									String XMLBase = ResBase + product_list[i] + "/" + pcf.CoursesData.CourseFolder[j] + "/tables"
									                 + unit;
									String sx = FixCharsForHTTP( XMLBase );
									File x;
									if ( sx.indexOf("file:") == 0 )
										x = new File( new URI(sx) );
									else
										x = new File( XMLBase );
									// list() returns null when the folder is missing. Such a
									// course is reported, and the other courses go on.
									String[] XMLList = x.list( new XMLFilter() );
									if( XMLList == null )
									{
										fp_stErrorString.append( "The course folder " + XMLBase + " is missing. " );
										bOK = false;
									}

									for(int k = 0; XMLList != null && k < XMLList.length; k++)
									{
											// tables.xml is excluded case-insensitively. Every
											// other XML file is parsed with the table prefix
											// ShortProduct + ShortCourse, for example "P" and "C"
											// give "PC".
											if( XMLList[k].compareToIgnoreCase("tables.xml") != 0 )
											{
												ParseTQFile ptqf;
												if( XMLList[k].startsWith("TQ") )
													ptqf = new ParseTQFile(m_PS, XMLBase + "/" + XMLList[k], pcf.CoursesData.ShortProduct + pcf.CoursesData.ShortCourse[j], extantStudentsTable, true, m_TableDataTypes );
												else
													ptqf = new ParseTQFile(m_PS, XMLBase + "/" + XMLList[k], pcf.CoursesData.ShortProduct + pcf.CoursesData.ShortCourse[j], extantStudentsTable, true, m_TableDataTypes );
												// A failed file is reported and the loop goes on
												// with the next file.
												if( ptqf.m_bParseFailed )
												{
													fp_stErrorString.append( "A problem was encountered while reading " + XMLBase + "/" + XMLList[k] + ". " );
													bOK = false;
												}
											}
									}
								}
							}
						}
					} // end if not html
				} // end of each product loop

				// drop the tables of courses that are no longer present
				if( FoundList != null )
				{
					// Each existing row whose course was not found on disk has its four tables
					// dropped. For a row {"P","C"} these are PCCourseVisibility, PCKeySummary,
					// PCLessonPartSummary and PCSummary. "If Exists" lets tables that are already
					// gone pass.
					for( int k = 0; k < FoundList.length; k++ )
					{
						if( FoundList[k] == false )
						{
							s = "Drop Table If Exists " + ((String[])PandCData.get(k))[0] + ((String[])PandCData.get(k))[1] + "CourseVisibility," +
								  ((String[])PandCData.get(k))[0] + ((String[])PandCData.get(k))[1] + "KeySummary," +
											((String[])PandCData.get(k))[0] + ((String[])PandCData.get(k))[1] + "LessonPartSummary," +
											((String[])PandCData.get(k))[0] + ((String[])PandCData.get(k))[1] + "Summary";
							Utils.ExecuteSQL( m_PS.getJDCConnection(), s, new ArrayList(), new ArrayList(), new StringBuffer() );
						}
					}
				}
			}
		}
		catch (URISyntaxException pe)
		{
			fp_stErrorString.append( "A problem was encountered while creating the course tables (bad file name) - " + pe.getMessage() );
			if ( TQDebug.bLogging && TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
				TQDebug.TQLogger.severe( fp_stErrorString.toString() );
			bOK = false;
		}
		catch (Exception e2)
		{
			fp_stErrorString.append( "A problem was encountered while creating the course tables - " + e2.getMessage() );
			if ( TQDebug.bLogging && TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
				TQDebug.TQLogger.severe( fp_stErrorString.toString() );
			bOK = false;
		}
		if( bOK == false && TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE) )
		{
			TQDebug.TQLogger.severe( "Failed to create TQDB course tables on startup" );
		}
		return bOK;
	}

	/**
	 * Empties TQPRODUCTSANDCOURSES and inserts one row for each course collected by
	 * CreateCourseTables. Nothing here commits; commit and rollback are the separate calls on the
	 * same m_PS. The buffer starts with a fixed stem that is left there even on success.
	 */
	public boolean UpdateProductsAndCoursesTable( StringBuffer fp_stErrorString )
	{
		boolean bOK = true;
		String s = null;
		fp_stErrorString.setLength( 0 );
		fp_stErrorString.append( RES.s("Problems encountered while attempting to build") );

		// delete it first
		s = "Delete from TQPRODUCTSANDCOURSES";
		try
		{
			// A failed delete is logged only at FINEST and the inserts still run.
			Utils.ExecutePreparedUpdate( m_PS, s, null );
		}
		catch	( HttpException e )
		{
			String ss = e.getMessage();
			if ( TQDebug.bLogging && TQDebug.TQLogger.isLoggable( Level.FINEST ) )
				TQDebug.TQLogger.finest( "SQL command " + s + "failed - " + ss );
		}

		// Thirteen columns and thirteen placeholders, in the same order as the name and value
		// arrays below. The Title column takes ProductCourseTitle.
		s = "INSERT INTO TQPRODUCTSANDCOURSES (ShortProduct, ShortCourse, LongProduct, LongCourse, ProductFolder, CourseFolder, Unit, Title, DefaultCourseFlag, CourseOrder, CourseType, Audience, KeyResults) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		for( int i = 0; i < NumCourses; i++ )
		{
			try
			{
				// GenerateParameterList receives m_TableDataTypes with the column names and string
				// values, so init must have read this table's columns.
				ArrayList parameters = ParseTQFile.GenerateParameterList( m_TableDataTypes, "TQProductsAndCourses", new String[]{"ShortProduct", "ShortCourse", "LongProduct", "LongCourse", "ProductFolder", "CourseFolder", "Unit", "Title", "DefaultCourseFlag", "CourseOrder", "CourseType", "Audience", "KeyResults"}, new String[]{ ShortProduct[i], ShortCourse[i], LongProduct[i], LongCourse[i], ProductFolder[i], CourseFolder[i], Unit[i], ProductCourseTitle[i], IsDefault[i], Order[i], Type[i], Audience[i], KeyResults[i] } );
				Utils.ExecutePreparedUpdate(m_PS, s, parameters.toArray() );
			}
			catch (HttpException e)
			{
				String ss = e.getMessage();
				if ( TQDebug.bLogging && TQDebug.TQLogger.isLoggable( Level.SEVERE ) )
					TQDebug.TQLogger.severe( "Problem inserting in to TQProductsAndCoursesTable." + "\nPreparedStatement=" + s + "\n" + "Error=" + ss );
				fp_stErrorString.append( " TQProductsAndCoursesTable - " + ss );
				bOK = false;
				// Stops at the first failed insert. Later courses are not inserted, and rows
				// already inserted stay unless rollback is called.
				break;
			}
		}

		return bOK;
	}

	/**
	 * Runs the table creation, course scan and table rebuild in order against fixed local file
	 * URIs, then releases the arrays and statement.
	 */
	public static void main( String[] args )
	{
		DBCreate 		DBCreate1;
		DBCreate1 = new DBCreate("file:///R:/WIP/java/jbuilder/DBCreate");
		DBCreate1.CreateTQTables("file:///R:/WIP/java/jbuilder/DBCreate", "file:///R:/WIP/java/jbuilder/adminmain/resources");
		DBCreate1.CreateCourseTables("file:///R:/WIP/java/jbuilder/DBCreate", "file:///R:/WIP/java/jbuilder/adminmain/resources", new StringBuffer() );
		DBCreate1.UpdateProductsAndCoursesTable( new StringBuffer() );
		DBCreate1.Close();
	}
}
