package tq.TQServer.Services.TQProperties;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;

import tq.utils.DateUtility;
import tq.utils.TQDebug;

/**
 * The policy is to provide a worthwhile default for every property.
 * Whenever a property is malformed in the properties file,
 * a WARNING is issued to the log at Level WARNING.
 */
public class TQProperties extends Properties {

	  /** The properties filename. */
	protected	String				m_stPropertiesFileName = null;
		/** The properties file URL. */
	protected	URL					m_PropertiesFileURL = null;
	/**
	 * The input stream is closed once a load has read it; the output stream is kept until close().
	 * The load and save methods open a new stream only while the field is null.
	 */
	protected	InputStream			inStr = null;
	protected	OutputStream		outStr = null;

	/**
	 * Constructs this TQProperties map from the
	 * properties file <code>fp_stPropertiesFileName</code>
	 * where <code>fp_stPropertiesFileName</code> can be in the
	 * form of a full path of the properties file or in the form
	 * of a relative path of the properties file whose base is the
	 * current path of the runing Java JVM.
	 *
	 * If <code>fp_stPropertiesFileName</code> is not found and does not end with ".properties",
	 * then ".properties" it will be appended to <code>fp_stPropertiesFileName</code>.
	 */
	public TQProperties( String fp_stPropertiesFileName ) throws IOException {
		m_stPropertiesFileName = fp_stPropertiesFileName;
		load( fp_stPropertiesFileName );
	}

	/**
	 * Creates an empty property list with the specified defaults,
	 * from the properties file <code>fp_stPropertiesFileName</code>
	 * where <code>fp_stPropertiesFileName</code> can be in the
	 * form of a full path of the properties file or in the form
	 * of a relative path of the properties file whose base is the
	 * current path of the runing Java JVM.
	 *
	 * If <code>fp_stPropertiesFileName</code> is not found and does not end with ".properties",
	 * then ".properties" it will be appended to <code>fp_stPropertiesFileName</code>.
	 * @param fp_stPropertiesFileName the name of the properties file.
	 * @param defProp default properties.
	 */
	public TQProperties( String fp_stPropertiesFileName, Properties defProp )
									throws IOException {
		super( defProp );
		m_stPropertiesFileName = fp_stPropertiesFileName;
		load( fp_stPropertiesFileName );
	}

	/**
	 * Creates an empty property list with the specified defaults,
	 * from the properties file <code>fp_PropertiesFileURL</code>.
	 */
	public TQProperties( URL fp_PropertiesFileURL, Properties defProp ) throws IOException
	{
	    super( defProp );
	    m_PropertiesFileURL = fp_PropertiesFileURL;
	    m_stPropertiesFileName = m_PropertiesFileURL.getPath();
	    load( m_PropertiesFileURL );
	}

	/**
	 * Creates an empty property list with no default values,
	 * from the properties file <code>fp_PropertiesFileURL</code>.
	 */
	public TQProperties( URL fp_PropertiesFileURL ) throws IOException
	{
	    m_PropertiesFileURL = fp_PropertiesFileURL;
	    m_stPropertiesFileName = m_PropertiesFileURL.getPath();
	    load( m_PropertiesFileURL );
	}

	/**
	 * Loads the property list with property values from the property resource <code>fp_PropertiesFileURL</code>.
	 * If the property resource <code>fp_PropertiesFileURL</code> cannot be opened and does not end with ".properties",
	 * then ".properties" is appended to <code>fp_PropertiesFileURL</code>.
	 */
	public void load( URL fp_PropertiesFileURL ) throws IOException
	{
		try {
			// If a stream is already held, the URL argument is not opened and the held stream is
			// read instead.
			if( inStr == null )
				inStr = new BufferedInputStream( fp_PropertiesFileURL.openStream() );
		}
		catch( IOException fnf ) {
			// The retry happens only when the path lacks the suffix. Otherwise the original
			// exception goes to the caller.
			if( fp_PropertiesFileURL.getPath().endsWith( ".properties" ) )
				throw fnf;

			// The new URL keeps protocol, host, port and query. Example: file:/etc/tq becomes
			// file:/etc/tq.properties.
			URL propertiesFileURL = new URL( fp_PropertiesFileURL.getProtocol(),
							 fp_PropertiesFileURL.getHost(), fp_PropertiesFileURL.getPort(), fp_PropertiesFileURL.getPath() + ".properties"
							 + ( fp_PropertiesFileURL.getQuery() == null ? "" : "?" + fp_PropertiesFileURL.getQuery() ) );
			inStr = new BufferedInputStream( propertiesFileURL.openStream() );
			// This keeps the name and the URL pointing at the file that was actually read.
			m_stPropertiesFileName = m_stPropertiesFileName + ".properties";
			m_PropertiesFileURL = propertiesFileURL;
		}
		try {
			load( inStr );
		}
		finally {
			inStr.close();
			inStr = null;
		}
	}

	/**
	 * Loads the property list with property values from the property file <code>fp_stPropertiesFileName</code>.
	 * <code>fp_stPropertiesFileName</code> may have the full path to the property file
	 * in which case, it is simply opened, or a relative path to the properties file
	 * in which case the path is relative to the current path of the runing JVM.
	 * If <code>fp_stPropertiesFileName</code> is not found and does not end with ".properties",
	 * then ".properties" is appended to <code>fp_stPropertiesFileName</code>.
	 */
	public void load( String fp_stPropertiesFileName ) throws IOException
	{
		try {
			// If a stream is already held, the named file is not opened.
			if( inStr == null )
				inStr = new FileInputStream( fp_stPropertiesFileName );
		}
		catch( FileNotFoundException fnf ) {
			// Only FileNotFoundException triggers the retry. Example: "server" is retried as
			// "server.properties"; "server.properties" is not retried.
			if( fp_stPropertiesFileName.endsWith( ".properties" ) )
				throw fnf;

			inStr = new FileInputStream( fp_stPropertiesFileName + ".properties" );
			m_stPropertiesFileName = m_stPropertiesFileName + ".properties";
		}
		try {
			load( inStr );
		}
		finally {
			inStr.close();
			inStr = null;
		}
	}

	/**
	 * Saves the property list with property values to the property file <code>m_stPropertiesFileName</code>.
	 */
	public void save( String fp_stAuthor ) throws IOException
	{
		// The output stream is opened once and kept. Later saves write to the same stream, after
		// what was written before.
		if( outStr == null )
			outStr = new FileOutputStream( m_stPropertiesFileName );

		// The file written is m_stPropertiesFileName, including any ".properties" suffix that was
		// added during load.
		store( outStr, "# Written by automatic save() from " + fp_stAuthor + " at " + DateUtility.Format( new DateUtility().Today() ) );
	}

	/**
	 * Closes this TQProperties map ensuring property file be closed.
	 */
	public void close()
	{
		// Errors while closing are ignored, and the fields are not reset to null.
		try {
			if( inStr != null )
				inStr.close();
			if( outStr != null )
				outStr.close();
		}
		catch( IOException e ) {
		}
	}

	/**
	 * Gets the property file's name.
	 * @return the property file's name.
	 */
	public String getPropertyFileName()
	{
	    	return m_stPropertiesFileName;
	}

	/**
	 * Gets the property file's URL.
	 * @return the property file's URL.
	 */
	public String getPropertyFileURL()
	{
	    	// m_PropertiesFileURL is set only by the URL constructors and load(URL); for instances
	    	// built from a file name the URL is made from the file's name.
	    	if( m_PropertiesFileURL == null )
	    		return new File( m_stPropertiesFileName ).toURI().toString();
	    	return m_PropertiesFileURL.toString();
	}

	/**
	 * Searches for the property with the specified key in this property list.
	 * The leading and ending white spaces are eliminated from the string.
	 * If the key is not found in this property list,
	 * the default property list, and its defaults, recursively,
	 * are then checked. The method returns null if the property is not found.
	 * @param key the property key.
	 */
	public String getString( String key )
	{
		String stResource;
	    	stResource = getProperty( key );
	    	// A missing key stays null, so callers can tell an absent key from an empty value.
	    	if( stResource != null )
	        	stResource = stResource.trim();
	    	return stResource;
	}

	/**
	 * Searches for the property with the specified key in this property list.
	 * The leading and ending white spaces are eliminated from the string.
	 * If the key is not found in this property list,
	 * the default property list, and its defaults, recursively,
	 * are then checked. The method returns the specified default value if the property is not found.
	 * @param key the property key.
	 * @param defaultValue a default value.
	 */
	public String getString( String key, String defaultValue )
	{
		String stResource;
	    	stResource = getProperty( key );
	    	if( stResource != null )
	        	stResource = stResource.trim(); // getProperty() does not discard leading and ending white spaces.
	    	else
	        	stResource = defaultValue;
	    	return stResource;
	}

    	/**
     	 * Searches for the property with the specified key in this property list.
     	 * The leading and ending white spaces are not eliminated from the string.
     	 * If the key is not found in this property list,
     	 * the default property list, and its defaults, recursively,
     	 * are then checked. The method returns null if the property is not found.
     	 * @param key the property key.
     	 */
    	public String getUnTrimedString( String key )
	{
    		return getProperty( key );
    	}

	/**
	 * Searches for the property with the specified key in this property list.
	 * The leading and ending white spaces are not eliminated from the string.
	 * If the key is not found in this property list,
	 * the default property list, and its defaults, recursively,
	 * are then checked. The method returns the specified default value if the property is not found.
	 * @param key the property key.
	 * @param defaultValue a default value.
	 */
	public String getUnTrimedString( String key, String defaultValue )
	{
	    return getProperty( key, defaultValue );
	}

	/**
	 * Searches for the property, identified as a <b>string list</b>, with the specified key in this property list.
	 * The string is split into tokens separated by one or more of blank, tab or comma.
	 * If the key is not found in this property list,
	 * then the method throws an exception.
	 * @param key the property key.
	 * @return a list of <code>String</code>.
	 * @exception MissingResourceException if the key is not found in this property list.
	 */
	public List getStringList( String key ) throws MissingResourceException
	{
		String stStringList;
		// The untrimmed value is used because the tokenizer drops leading and trailing separators
		// anyway. Example: "a, b\tc" gives [a, b, c], and an empty value gives an empty list
		// rather than an exception.
		stStringList = getUnTrimedString( key );
		if( stStringList == null )
			throw new MissingResourceException(
				"Missing " + "\"" +	"String List" +	"\"" + " resource: "+ key, "String List", key);
		StringTokenizer t = new StringTokenizer( stStringList, ", \t", false );
		ArrayList list = new ArrayList();
		while( t.hasMoreTokens() )
			list.add( t.nextToken() );
		return( list );
	}

	/**
	 * Searches for the property, identified as a <b>string list</b>, with the specified key in this property list.
	 * The string is split into tokens separated by one or more of blank, tab or comma.
	 * If the key is not found in this property list,
	 * then the method returns the specified default value.
	 * @param key the property key.
	 * @param defaultValue a default value.
	 * @return a list of <code>String</code>.
	 */
	public List getStringList( String key, List defaultValue )
	{
		try {
			return getStringList( key );
		}
		catch( MissingResourceException e ) {
			return defaultValue;
		}
	}

	/**
	 * Searches for the property, identified as a <b>boolean</b>, with the specified key in this property list.
	 * If the key is not found in this property list
	 * or if the property is not a <b>boolean</b>,
	 * then the method throws an exception.
	 * @param key the property key.
	 * @return a <code>boolean</code>.
	 * @exception MissingResourceException if the key is not found in this property list.
	 * @exception MalformedResourceException if the value is not a <code>boolean</code>.
	 */
	public boolean getBoolean( String key ) throws MissingResourceException
	{
		String stBoolean;
		stBoolean = getString( key );
		if( stBoolean == null )
			throw new MissingResourceException(
				"Missing " + "\"" +	"boolean" +	"\"" + " resource: "+ key, "boolean", key);
		// The value is already trimmed, so " Yes " gives true. Accepted words are true/false,
		// yes/no and on/off. Only the exact strings "1" and "0" are accepted as digits; "01" is
		// malformed.
		stBoolean = stBoolean.toLowerCase();
	    	if( stBoolean.equalsIgnoreCase( "true" ) )
				return( true );
	    	else if( stBoolean.equalsIgnoreCase( "false" ) )
	    		return( false );
	    	else if( stBoolean.equalsIgnoreCase( "yes" ) )
				return( true );
	    	else if( stBoolean.equalsIgnoreCase( "no" ) )
	    		return( false );
	    	else if( stBoolean.equalsIgnoreCase( "on" ) )
				return( true );
	    	else if( stBoolean.equalsIgnoreCase( "off" ) )
	    		return( false );
	    	else if( stBoolean.equals( "1" ) )
				return( true );
	    	else if( stBoolean.equals( "0" ) )
	    		return( false );
	    	else
	    		throw new MalformedResourceException( "boolean", key );
	}

	/**
	 * Searches for the property, identified as a <b>boolean</b>, with the specified key in this property list.
	 * If the key is not found in this property list
	 * or if the property is not a <b>boolean</b>,
	 * then the method returns the specified default value.
	 * @param key the property key.
	 * @param defaultValue a default value.
	 * @return a <code>boolean</code>.
	 */
	public boolean getBoolean( String key, boolean defaultValue )
	{
		try {
			return getBoolean( key );
		}
		catch( MissingResourceException e ) {
			// A missing key falls back to the default silently. Only a malformed value is logged.
			if( e instanceof MalformedResourceException  ) {
				if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
					TQDebug.TQLogger.warning( "WARNING: " + e.getMessage() );
			}
			return defaultValue;
		}
	}

	/**
	 * Searches for the property, identified as an <b>integer</b>, with the specified key in this property list.
	 * If the key is not found in this property list
	 * or if the property is not an <b>integer</b>,
	 * then the method throws an exception.
	 * @param key the property key.
	 * @return an <code>int</code>.
	 * @exception MissingResourceException if the key is not found in this property list.
	 * @exception MalformedResourceException if the value is not an <code>int</code>.
	 */
	public int getInt( String key ) throws MissingResourceException
	{
	    String stInteger = getString( key );
	    if( stInteger == null )
			throw new MissingResourceException(
			    "Missing " + "\"" + "int" + "\"" + " resource: "+ key, "int", key);
	    try {
	    	// Integer.decode accepts hex and octal prefixes: "0x1F" and "#1F" give 31, and "010"
	    	// gives 8. A value outside the int range is reported as malformed.
	    	return Integer.decode( stInteger ).intValue();
	    }
	    catch( NumberFormatException e ) {
	    	throw new MalformedResourceException( "int", key );
	    }
	}

	/**
	 * Searches for the property, identified as an <b>integer</b>, with the specified key in this property list.
	 * If the key is not found in this property list
	 * or if the property is not an <b>integer</b>,
	 * then the method returns the specified default value.
	 * @param key the property key.
	 * @param defaultValue a default value.
	 * @return an <code>int</code>.
	 */
	public int getInt( String key, int defaultValue )
	{
		try {
			return getInt( key );
		}
		catch( MissingResourceException e ) {
			if( e instanceof MalformedResourceException  ) {
				if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
					TQDebug.TQLogger.warning( "WARNING: " + e.getMessage() );
			}
			return defaultValue;
		}
	}

	/**
	 * Searches for the property, identified as a <b>long</b>, with the specified key in this property list.
	 * If the key is not found in this property list
	 * or if the property is not a <b>long</b>,
	 * then the method throws an exception.
	 * @param key the property key.
	 * @return a <code>long</code>.
	 * @exception MissingResourceException if the key is not found in this property list.
	 * @exception MalformedResourceException if the value is not a <code>long</code>.
	 */
	public long getLong( String key ) throws MissingResourceException
	{
	    String stLong = getString( key );
	    if( stLong == null )
			throw new MissingResourceException(
			    "Missing " + "\"" + "long" + "\"" + " resource: "+ key, "long", key);
	    try {
	    	// This uses the same prefix rules as getInt, e.g. "0x10" gives 16, checked against the
	    	// long range.
	    	return Long.decode( stLong ).longValue();
	    }
	    catch( NumberFormatException e ) {
	    	throw new MalformedResourceException( "long", key );
	    }
	}

	/**
	 * Searches for the property, identified as a <b>long</b>, with the specified key in this property list.
	 * If the key is not found in this property list
	 * or if the property is not a <b>long</b>,
	 * then the method returns the specified default value.
	 * @param key the property key.
	 * @param defaultValue a default value.
	 * @return a <code>long</code>.
	 */
	public long getLong( String key, long defaultValue )
	{
		try {
			return getLong( key );
		}
		catch( MissingResourceException e ) {
			if( e instanceof MalformedResourceException  ) {
				if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
					TQDebug.TQLogger.warning( "WARNING: " + e.getMessage() );
			}
			return defaultValue;
		}
	}

	/**
	 * Searches for the property, identified as a <b>double</b>, with the specified key in this property list.
	 * If the key is not found in this property list
	 * or if the property is not a <b>double</b>,
	 * then the method throws an exception.
	 * @param key the property key.
	 * @return a <code>double</code>.
	 * @exception MissingResourceException if the key is not found in this property list.
	 * @exception MalformedResourceException if the value is not a <code>double</code>.
	 */
	public double getDouble( String key ) throws MissingResourceException
	{
	    String stDouble = getString( key );
	    if( stDouble == null )
			throw new MissingResourceException(
			    "Missing " + "\"" + "double" + "\"" + " resource: "+ key, "double", key);
	    try {
	    	// Surrounding whitespace was removed by getString(), so " 1.5 " parses as 1.5.
	    	return Double.parseDouble( stDouble );
	    }
	    catch( NumberFormatException e ) {
	    	throw new MalformedResourceException( "double", key );
	    }
	}

	/**
	 * Searches for the property, identified as a <b>double</b>, with the specified key in this property list.
	 * If the key is not found in this property list
	 * or if the property is not a <b>double</b>,
	 * then the method returns the specified default value.
	 * @param key the property key.
	 * @param defaultValue a default value.
	 * @return a <code>double</code>.
	 */
	public double getDouble( String key, double defaultValue )
	{
		try {
			return getDouble( key );
		}
		catch( MissingResourceException e ) {
			if( e instanceof MalformedResourceException  ) {
				if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
					TQDebug.TQLogger.warning( "WARNING: " + e.getMessage() );
			}
			return defaultValue;
		}
	}

	/**
	 * Searches for the property, identified as a <b>Font</b>, with the specified key in this property list.
	 * If the key is not found in this property list,
	 * then the method throws an exception.
	 * @param key the property key.
	 * @return a <code>Font</code>.
	 * @exception MissingResourceException if the key is not found in this property list.
	 */
	public Font getFont( String key ) throws MissingResourceException
	{
	    String stFont = getString( key );
	    if( stFont == null )
			throw new MissingResourceException(
			    "Missing " + "\"" + "Font" + "\"" + " resource: "+ key, "Font", key);
		// Font.decode does not reject unknown names; it falls back to a default font. So only a
		// missing key causes the default to be used.
		return Font.decode( stFont );
	}

	/**
	 * Searches for the property, identified as a <b>Font</b>, with the specified key in this property list.
	 * If the key is not found in this property list,
	 * then the method returns the specified default value.
	 * @param key the property key.
	 * @param defaultValue a default value.
	 * @return a <code>Font</code>.
	 */
	public Font getFont( String key, Font defaultValue )
	{
		try {
			return getFont( key );
		}
		catch( MissingResourceException e ) {
			if( e instanceof MalformedResourceException  ) {
				if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
					TQDebug.TQLogger.warning( "WARNING: " + e.getMessage() );
			}
			return defaultValue;
		}
	}

	/**
	 * Searches for the property, identified as a <b>Color</b>, with the specified key in this property list.
	 * If the key is not found in this property list
	 * or if the property is not a <b>Color</b>,
	 * then the method throws an exception.
	 * @param key the property key.
	 * @return a <code>Color</code>.
	 * @exception MissingResourceException if the key is not found in this property list.
	 * @exception MalformedResourceException if the value is not a <code>Color</code>.
	 */
	public Color getColor( String key ) throws MissingResourceException
	{
	    String stColor = getString( key );
	    if( stColor == null )
			throw new MissingResourceException(
			    "Missing " + "\"" + "Color" + "\"" + " resource: "+ key, "Color", key);
	    try {
	    	// Color.decode reads the value as an integer RGB value, e.g. "#FF0000" or "0xFF0000"
	    	// gives red.
	    	return Color.decode( stColor );
	    }
	    catch( NumberFormatException e ) {
	    	throw new MalformedResourceException( "Color", key );
	    }
	}

	/**
	 * Searches for the property, identified as a <b>Color</b>, with the specified key in this property list.
	 * If the key is not found in this property list
	 * or if the property is not a <b>Color</b>,
	 * then the method returns the specified default value.
	 * @param key the property key.
	 * @param defaultValue a default value.
	 * @return a <code>Color</code>.
	 */
	public Color getColor( String key, Color defaultValue )
	{
		try {
			return getColor( key );
		}
		catch( MissingResourceException e ) {
				// Unlike the other getters, this one logs both a missing key and a malformed
				// value.
				if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
					TQDebug.TQLogger.warning( "WARNING: " + e.getMessage() );
			return defaultValue;
		}
	}

	/**
	 * Displays all the properties, if logging level is INFO, in the log window or file.
	 */
	public void listAllPropertiesToDebug() {
		if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO))
		{	TQDebug.TQLogger.info("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			TQDebug.TQLogger.info("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			TQDebug.TQLogger.info("RUNTIME PROPERTIES");
		}
		String stKey;
		// propertyNames() includes keys from the default lists. The values are logged trimmed.
		if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO))
		{
			Enumeration e = propertyNames();
			while( e.hasMoreElements() ) {
				stKey = e.nextElement().toString();
				TQDebug.TQLogger.info( stKey + "=" + getString(stKey) );
			}
		}
	}
}
