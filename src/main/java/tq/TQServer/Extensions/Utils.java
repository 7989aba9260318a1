package tq.TQServer.Extensions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

import tq.TQServer.HttpException;
import tq.TQServer.HttpInputStream;
import tq.TQServer.Httpd;
import tq.TQServer.Services.DocumentBuilderServer.DocumentBuilderServer;
import tq.TQServer.Services.JDCConnectionManager.JDCConnection;
import tq.TQServer.Services.JDCConnectionManager.JDCPreparedStatement;
import tq.utils.CopyProtect;
import tq.utils.TQDebug;

public class Utils
{
	//////////////////////////////////////////////////////////////////////////
	// @mdgroup:  Database access functions

	////////////////////////////////////////////////////////////////////////////////
	// @mfunc:  Get an xml document builder
	//
	// Returns a DocumentBuilder object for the operation the user requested.
	//
	// @rdesc:  DocumentBuilder object.
	//
	public static DocumentBuilder getDocumentBuilder(HttpInputStream	inputstream
	)
	throws HttpException
	{
		String	stUserAgent;
		DocumentBuilder docBuilder = null;


		stUserAgent = inputstream.getHeader("user-agent");

		// Get a DocumentBuilderServer object (DocumentBuilder) for parsing the response body.

		try
		{
			// Every client except one whose user-agent is exactly "tqserverconnection"
			// (case-insensitive) gets a builder requested with true. That user-agent, and a
			// request with no user-agent, behave differently: a missing header gets true.
			docBuilder = DocumentBuilderServer.getDocumentBuilder(
					stUserAgent == null || !stUserAgent.equalsIgnoreCase(
							"tqserverconnection"));


		}
		catch (ParserConfigurationException e)
		{
			throw new HttpException(4001,
					"ParserConfigurationException: " + e.getMessage());
		}

		return docBuilder;

	} // public static DocumentBuilder getDocumentBuilder(HttpInputStream inputstream)

	////////////////////////////////////////////////////////////////////////////////
	// @mfunc:  Get an xml document builder
	//
	// Returns a DocumentBuilder object that does not depend on a request.
	//
	// @rdesc:  DocumentBuilder object.
	//
	public static DocumentBuilder getDocumentBuilder()
	throws HttpException
	{
		DocumentBuilder docBuilder = null;

		// Get a DocumentBuilderServer object (DocumentBuilder) for parsing the response body.

		try
		{
			// No request is available here, so the builder is always requested with false.
			docBuilder = DocumentBuilderServer.getDocumentBuilder(false);
		}
		catch (ParserConfigurationException e)
		{
			throw new HttpException(4001,
					"ParserConfigurationException: " + e.getMessage());
		}

		return docBuilder;

	} // public static DocumentBuilder getDocumentBuilder()

	//////////////////////////////////////////////////////////////////////////////////////
	// @mfunc: retrieve any arguments passed by the user to the service.
	//
	// An ArrayList object holding String objects is returned.
	//
	// For requests other than GET the arguments are passed to the service in the body of
	// the request.
	//
	// In the case of a GET operation the arguments are contained in the query_string part
	// of the request line.
	//
	// @rdesc: ArrayList object expected to provide argument String objects.
	//
	public static ArrayList getArguments(HttpInputStream inputstream
	)
	throws HttpException
	{
		ArrayList arguments = new ArrayList(10);
		Document doc = null;
		String stArgument = null,
				stCharSet;
		DocumentBuilder docBuilder;


		// The content-encoding header is used as the charset for turning the body into bytes, with
		// UTF-8 as the default. An unknown charset name is reported as error 4003.
		stCharSet = inputstream.getHeader("content-encoding");

		// Get a DocumentBuilderServer object (DocumentBuilder) for parsing the response body.

		docBuilder = getDocumentBuilder(inputstream);

		if (stCharSet == null ) {
			stCharSet = "utf-8";
		}

		try
		{
			// The method name is compared case-sensitively. For GET, the whole query string is
			// added as a single argument, even when it is null.
			if (inputstream.getMethod().equals("GET") )
			{
				stArgument = inputstream.getQueryString();

				// Add to the list of arguments.

				arguments.add(stArgument);
			}
			else
			{
				String stBodyString = inputstream.getBody();
				String stContentType = inputstream.getHeader("content-type");

				// Only text/xml and text/plain bodies produce arguments, matched
				// case-insensitively against the whole header value. Any other or missing content
				// type returns an empty list. A header that carries parameters, such as "text/xml;
				// charset=utf-8", also matches neither.
				if (stContentType != null &&
						stContentType.equalsIgnoreCase("text/xml"))
				{
					doc = docBuilder.parse(new ByteArrayInputStream( stBodyString.getBytes(stCharSet)));

					// Use the Argument-Count tag to determine the number of arguments provided.

					NodeList argumentCountTagList = doc.getElementsByTagName("Argument-Count");

					// The first Argument-Count element must be present and its first child must be
					// a text node holding an integer.
					Element argumentCountTag = (Element) argumentCountTagList.item(0);
					if (argumentCountTag == null || argumentCountTag.getFirstChild() == null )
					{
						throw new HttpException(4001, "SAXException: Argument-Count missing");
					}
					Text argumentCountText = (Text) argumentCountTag.getFirstChild();

					int nArguments = Integer.parseInt(argumentCountText.getData().trim() );

					// An Argument-Count of 0 returns an empty list without looking at any Argument
					// elements.
					if (nArguments != 0 )
					{
						// For each parameter get the data.

						NodeList argumentTagList = doc.getElementsByTagName("Argument");

						// The number of Argument elements must equal Argument-Count exactly. Any
						// difference is rejected with error 4001.
						if (argumentTagList.getLength() == nArguments )
						{
							for (int i = 0; i < nArguments; i++ )
							{
								Element argumentTag = (Element) argumentTagList.item(i);
								NodeList argumentTagChildNodes = argumentTag.getChildNodes();

								stArgument = null;

								// Only the first CDATA section of each Argument is taken, and it
								// is trimmed. Plain text children are ignored.
								for (int j = 0; j < argumentTagChildNodes.getLength(); j++ )
								{
									if ((argumentTagChildNodes.item(j)).getNodeType() == Node.CDATA_SECTION_NODE )
									{
										Text argumentText = (Text) argumentTagChildNodes.item(j);

										stArgument = argumentText.getData().trim();

										break;
									}
								} // for (int j = 0; j < argumentTagChildNodes.getLength(); j++ )

								if (stArgument != null )
								{
									// Add to the list of arguments.

									arguments.add(stArgument);
								}
							} // for (int i = 0; i < nArguments; i++ )

							// An Argument with no CDATA section adds nothing. The list then comes
							// up short and the request is rejected here.
							if (arguments.size() != nArguments )
							{
								throw new HttpException(
										4001,
										"SAXException: Argument-Count does not match actual number of " +
												"arguments provided");
							}

						} // if (argumentTagList.getLength() == nArguments)
						else
						{
							throw new HttpException(
									4001,
									"SAXException: Argument-Count does not match actual number of arguments " +
											"provided");
						}

					} // if (nArguments != 0)
				} // if (stContentType)
				else
					if (stContentType != null &&
						(stContentType.equalsIgnoreCase("text/plain")))
				{
					// A text/plain body is passed through whole as one argument.
					stArgument = stBodyString;

					// Add to the list of arguments.

					arguments.add(stArgument);
				}
			}
		}
		catch (SAXException e)
		{
			throw new HttpException(4001,
					"SAXException: " + e.getMessage());
		}
		catch (NumberFormatException e)
		{
			throw new HttpException(4001,
					"NumberFormatException: " + e.getMessage());
		}
		catch (UnsupportedEncodingException e)
		{
			throw new HttpException(4003,
					"UnsupportedEncodingException: " + e.getMessage());
		}
		catch (IOException e)
		{
			throw new HttpException(4001,
					"IOException: " + e.getMessage());
		}
		finally
		{
			// Release any objects.

			docBuilder = null;
			doc = null;
		}

		return arguments;

	} // public static ArrayList getArguments(HttpInputStream inputstream)

	//////////////////////////////////////////////////////////////////////////////////////
	// @mfunc: retrieve any arguments passed by the user to the service.
	//
	// An ArrayList object holding String objects is returned.
	//
	// For requests other than GET the arguments are passed to the service in the body of
	// the request and parsed with the given DocumentBuilder.
	//
	// In the case of a GET operation the arguments are contained in the query_string part
	// of the request line.
	//
	// @rdesc: ArrayList object expected to provide argument String objects.
	//
	public static ArrayList getArguments(HttpInputStream	inputstream,
	DocumentBuilder	fp_docBuilder
	)
	throws HttpException
	{
		ArrayList arguments = new ArrayList(10);
		String stArgument = null,
				stCharSet;


		stCharSet = inputstream.getHeader("content-encoding");

		if (stCharSet == null ) {
			stCharSet = "utf-8";
		}

		try
		{
			if (inputstream.getMethod().equals("GET") )
			{
				stArgument = inputstream.getQueryString();

				// Add to the list of arguments.

				arguments.add(stArgument);
			}
			else
			{
				String stBodyString = inputstream.getBody();
				String stContentType = inputstream.getHeader("content-type");


				if (stContentType != null &&
						stContentType.equalsIgnoreCase("text/xml"))
				{
					Document doc = null;

					// The parse rules are the same as in the overload above, but the caller's
					// builder is used.
					doc = fp_docBuilder.parse(new ByteArrayInputStream( stBodyString.getBytes(stCharSet)));

					// Use the Argument-Count tag to determine the number of arguments provided.

					NodeList argumentCountTagList = doc.getElementsByTagName("Argument-Count");

					Element argumentCountTag = (Element) argumentCountTagList.item(0);
					if (argumentCountTag == null || argumentCountTag.getFirstChild() == null )
					{
						throw new HttpException(4001, "SAXException: Argument-Count missing");
					}
					Text argumentCountText = (Text) argumentCountTag.getFirstChild();

					int nArguments = Integer.parseInt(argumentCountText.getData().trim() );

					if (nArguments != 0 )
					{
						// For each parameter get the data.

						NodeList argumentTagList = doc.getElementsByTagName("Argument");

						// The Argument element count must match Argument-Count exactly, otherwise
						// error 4001 is raised.
						if (argumentTagList.getLength() == nArguments )
						{
							for (int i = 0; i < nArguments; i++ )
							{
								Element argumentTag = (Element) argumentTagList.item(i);
								NodeList argumentTagChildNodes = argumentTag.getChildNodes();

								stArgument = null;

								for (int j = 0; j < argumentTagChildNodes.getLength(); j++ )
								{
									if ((argumentTagChildNodes.item(j)).getNodeType() == Node.CDATA_SECTION_NODE )
									{
										Text argumentText = (Text) argumentTagChildNodes.item(j);

										stArgument = argumentText.getData().trim();

										break;
									}
								} // for (int j = 0; j < argumentTagChildNodes.getLength(); j++ )

								if (stArgument != null )
								{
									// Add to the list of arguments.

									arguments.add(stArgument);
								}
							} // for (int i = 0; i < nArguments; i++ )

							if (arguments.size() != nArguments )
							{
								throw new HttpException(
										4001,
										"SAXException: Argument-Count does not match actual number of " +
												"arguments provided");
							}

						} // if (argumentTagList.getLength() == nArguments)
						else
						{
							throw new HttpException(
									4001,
									"SAXException: Argument-Count does not match actual number of arguments " +
											"provided");
						}

					} // if (nArguments != 0)
				} // if (stContentType)
				else
					if (stContentType != null &&
						(stContentType.equalsIgnoreCase("text/plain")))
				{
					stArgument = stBodyString;

					// Add to the list of arguments.

					arguments.add(stArgument);
				}
			}
		}
		catch (SAXException e)
		{
			throw new HttpException(4001,
					"SAXException: " + e.getMessage());
		}
		catch (NumberFormatException e)
		{
			throw new HttpException(4001,
					"NumberFormatException: " + e.getMessage());
		}
		catch (UnsupportedEncodingException e)
		{
			throw new HttpException(4003,
					"UnsupportedEncodingException: " + e.getMessage());
		}
		catch (IOException e)
		{
			throw new HttpException(4001,
					"IOException: " + e.getMessage());
		}

		return arguments;

	} // public static ArrayList getArguments(HttpInputStream inputstream, DocumentBuilder fp_docBuilder)

	//////////////////////////////////////////////////////////////////////////////////////
	// @mfunc: Execute an sql statement.
	//
	// A connection is taken from the pool for the statement and closed afterwards. Query
	// results are written to the row and column name lists.
	//
	// @rdesc: rows affected or read, -1 on error, -2 if warnings were reported.
	//
	public static int ExecuteSQL(String fp_stSQLString,
	ArrayList	fp_ResultSet,
	ArrayList	fp_ColumnNames,
	StringBuffer fp_stWarningString
	)
	throws HttpException
	{
		int nRows = -1;
		JDCConnection  conn = null;
		Statement statement = null;

		try
		{
			conn = JDCConnection.getConnection();

			// Auto-commit is forced on, so every statement is committed as soon as it executes.
			conn.setAutoCommit(true);

			statement = conn.createStatement();

			boolean status = statement.execute(fp_stSQLString);

			if (status == true )
			{
				ResultSet resultSet = statement.getResultSet();

				nRows = GenerateRowSet(resultSet, fp_ResultSet, fp_ColumnNames) ;

			}
			else
			{
				// For a statement that returned no result set, the update count becomes the return
				// value.
				nRows = statement.getUpdateCount();
			}
		}
		catch (SQLException e)
		{
			throw new HttpException(4002, "SQLException: " + e.getMessage());
		}
		catch (Exception e)
		{
			throw new HttpException(4008,
					"General Exception: " + e.getMessage());
		}
		finally
		{
			if (statement != null )
			{
				try
				{
					statement.close();

					statement = null;
				}
				catch (SQLException e)
				{
				}
			}

			if (conn != null )
			{
				// Report any warnings left on the connection.

				try
				{
					// Warnings are read only after a successful execution. Any warning turns the
					// result into -2, which discards the row count. Failing to read the warnings
					// gives -1.
					if (nRows >= 0 )
					{
						for(SQLWarning w = conn.getWarnings(); w != null; w = w.getNextWarning())
						{
							fp_stWarningString.append((String.valueOf(new StringBuffer(
									"SQLWarning: ")
									.append(w.getMessage()).append(":")
									.append(w.getSQLState())))) ;

							nRows = -2;
						}
					}
				}
				catch (Exception e)
				{
					nRows = -1;

					if (e instanceof SQLException )
					{
						fp_stWarningString.append(
								"SQL State: " + ((SQLException) e).getSQLState());

					}
				}

				try
				{
					// The pooled connection is always closed here. A failure while closing
					// replaces any earlier result with error 4002.
					conn.close();

					conn = null;

				}
				catch (SQLException e)
				{
					throw new HttpException(4002,
							"SQLException: " + e.getMessage());
				}
			}
		}

		return nRows;

	} // public static int ExecuteSQL( String fp_stSQLString, ArrayList fp_ResultSet,

	/**
	 * Execute an sql statement using an existing database connection.
	 * <p/>
	 * When using this method it is assumed that the caller will close the database connection.
	 *
	 * @param fp_Conn database connection
	 * @param fp_stSQLString sql statement
	 * @param fp_ResultSet resultset rows
	 * @param fp_ColumnNames resultset column names
	 * @param fp_WarningString warnings description/info
	 * @return <p/>rows updated or inserted or selected (depending on the sql statement type).
	 *         <p/>
	 *         -1  ( SqlException)
	 *         -2  ( Warning)
	 * @throws HttpException
	 */
	public static int ExecuteSQL(JDCConnection fp_Conn,
			String fp_stSQLString,
			ArrayList fp_ResultSet,
			ArrayList fp_ColumnNames,
			StringBuffer fp_WarningString)
	throws HttpException
	{
		int nRows = -1;

		Statement statement = null;


		try
		{
			statement = fp_Conn.createStatement();

			// Clear any warning left on the connection so only this statement's warnings are reported.

			fp_Conn.clearWarnings();

			long nTimeStart = System.currentTimeMillis();

			boolean status = statement.execute(fp_stSQLString);

			int nLastQueryTime = (int) (System.currentTimeMillis() - nTimeStart);

			// Log the time taken by the call to execute.

			if (TQDebug.bLogging)
			{
				if (TQDebug.TQLogger.isLoggable(Level.FINEST))
				{
					TQDebug.TQLogger.finest(String.valueOf(
									new StringBuffer("Execution time for \"")
							.append(fp_stSQLString).append("\" was - ")
							.append(nLastQueryTime).append(
									" milliseconds")));
				}
			}

			if (status == true )
			{
				ResultSet resultSet = statement.getResultSet();

				nRows = GenerateRowSet(resultSet, fp_ResultSet, fp_ColumnNames) ;

			}
			else
			{
				nRows = statement.getUpdateCount();
			}
		}
		catch (SQLException e)
		{

			throw new HttpException(4002, "SQLException: "
					+ e.getMessage());
		}
		catch (Exception e)
		{
			throw new HttpException(4008,
					"General Exception: " + e.getMessage());
		}
		finally
		{
			if (statement != null )
			{
				try
				{
					statement.close();

					statement = null;
				}
				catch (SQLException e)
				{
				}
			}

			try
			{
				if (fp_Conn != null )
				{
					// Report any warnings left on the connection.

					if (nRows >= 0 )
					{
						for(SQLWarning w = fp_Conn.getWarnings(); w != null; w = w.getNextWarning())
						{
							fp_WarningString.append((String.valueOf(
											new StringBuffer("SQLWarning: ")
									.append(w.getMessage()).append(":")
									.append(w.getSQLState()))));

							nRows = -2;
						}
					}
				}
			}
			catch (Exception e)
			{
				nRows = -1;

				if (e instanceof SQLException )
				{
					fp_WarningString.append(
							"SQL State: " + ((SQLException) e).getSQLState());
				}
			}
		}

		return nRows;
	} // public static int ExecuteSQL(JDCConnection fp_Conn, String fp_stSQLString, ArrayList
	  // fp_ResultSet,

	/**
	 * Execute an sql statement using an existing database connection pumping the data into an xml
	 * document.
	 * <p/>
	 * When using this method it is assumed that the caller will close the database connection.
	 *
	 * @param fp_Conn
	 * @param fp_Doc
	 * @param fp_Root
	 * @param fp_stSQLString
	 * @param fp_stRowCount receives the row count (-1 on error, -2 on warning)
	 * @param fp_stWarningString
	 * @return <p/>true if the statement produced a result set.
	 * @throws HttpException
	 */
	public static boolean ExecuteSQL( JDCConnection fp_Conn,
			Document fp_Doc,
			Element fp_Root,
			String fp_stSQLString,
			StringBuffer fp_stRowCount,
			StringBuffer fp_stWarningString
	)
	throws HttpException
	{
		boolean bWasQuery = true;
		Statement statement = null;
		int nRows = -1;


		// The warning buffer is reset, but the row-count buffer is not.
		fp_stWarningString.setLength(0);

		// The buffer gets "-1" before execution, so it holds -1 if execute throws. On success, the
		// final nRows takes its place.
		fp_stRowCount.append("-1");

		try
		{
			statement = fp_Conn.createStatement();

			// Clear any warning left on the connection so only this statement's warnings are reported.

			fp_Conn.clearWarnings();

			long nTimeStart = System.currentTimeMillis();

			// bWasQuery is true when execution produced a result set. It is returned unchanged,
			// even when warnings set nRows to -2.
			bWasQuery = statement.execute(fp_stSQLString);

			int nLastQueryTime = (int) (System.currentTimeMillis() - nTimeStart);

			if (TQDebug.bLogging)
			{
				if (TQDebug.TQLogger.isLoggable(Level.FINEST))
				{
					// Log the time taken by the call to execute.

					TQDebug.TQLogger.finest(String.valueOf(
									new StringBuffer("Execution time for \"")
							.append(fp_stSQLString).append("\" was - ")
							.append(nLastQueryTime).append(
									" milliseconds")));
				}
			}

			if (bWasQuery == true )
			{
				ResultSet resultSet = statement.getResultSet();

				nRows = GenerateWebRowSet(fp_stSQLString, fp_Doc, fp_Root, fp_Conn, statement,
						resultSet);
			}
			else
			{
				nRows = GenerateUpdateReport(fp_stSQLString, fp_Doc, fp_Root, fp_Conn, statement);
			}
		}
		catch (SQLException e)
		{
			throw new HttpException(4002, "SQLException: "
					+ e.getMessage());
		}
		catch (Exception e)
		{
			throw new HttpException(4008,
					"General Exception: " + e.getMessage());
		}
		finally
		{
			if (statement != null )
			{
				try
				{
					statement.close();

					statement = null;
				}
				catch (SQLException e)
				{
				}
			}

			try
			{
				if (fp_Conn != null )
				{
					// Report any warnings left on the connection.

					if (nRows >= 0 )
					{
						for(SQLWarning w = fp_Conn.getWarnings(); w != null; w = w.getNextWarning())
						{
							fp_stWarningString.append((String.valueOf(
											new StringBuffer("SQLWarning: ")
									.append(w.getMessage()).append(":")
									.append(w.getSQLState())
									.append("\n"))));

							nRows = -2;
						}
					}
				}
			}
			catch (Exception e)
			{
				nRows = -1;

				if (e instanceof SQLException )
				{
					fp_stWarningString.append(
							"SQL State: " + ((SQLException) e).getSQLState());
				}
			}
		}

		fp_stRowCount.replace(fp_stRowCount.length() - 2, fp_stRowCount.length(), String.valueOf(nRows));

		return bWasQuery;
	} // public static boolean ExecuteSQL(JDCConnection fp_Conn, Document fp_Doc, Element fp_Root

	/**
	 * Execute a sql query statement pumping the data into an xml document.
	 *
	 * @param fp_Doc
	 * @param fp_Root
	 * @param fp_stQueryString
	 * @param fp_ParameterList
	 * @return <p/>rows returned by the query.
	 * @throws HttpException
	 */
	public static int ExecutePreparedQuery(Document fp_Doc,
			Element fp_Root,
			String fp_stQueryString,
			Object fp_ParameterList[]
	)
	throws HttpException
	{
		JDCPreparedStatement ps = new JDCPreparedStatement();

		int rows_read = 0;

		try
		{
			ps.prepareStatement(fp_stQueryString);

			ps.executeQuery(fp_ParameterList);

			// Every result set produced by the query is read and their row counts are added
			// together.
			do
			{
				rows_read += ps.getResultSet(fp_Doc, fp_Root, fp_stQueryString);
			} while (ps.getMoreResults());
		}
		finally
		{
			if (ps != null ) ps.close();
			ps = null;
		}

		return rows_read;
	}

	public static int ExecutePreparedQuery(String fp_stQueryString,
	Object fp_ParameterList[],
	ArrayList fp_Rows,
	ArrayList fp_ColumnNames
	)
	throws HttpException
	{
		JDCPreparedStatement ps = new JDCPreparedStatement();

		int rows_read = 0;

		try
		{
			// The caller's lists are emptied first, so they hold only this query's rows and column
			// names.
			fp_Rows.clear();
			fp_ColumnNames.clear();

			ps.prepareStatement(fp_stQueryString);

			ps.executeQuery(fp_ParameterList);

			do
			{
				// Each result set appends to the same lists. With several result sets, column
				// names from each are appended one after another.
				rows_read += ps.getResultSet(fp_Rows, fp_ColumnNames);
			} while (ps.getMoreResults());
		}
		finally
		{
			if (ps != null ) ps.close();
			ps = null;
		}

		return rows_read;
	}

	public static int ExecutePreparedQuery(JDCPreparedStatement fp_PS,
	Document fp_Doc,
	Element fp_Root,
	String fp_stQueryString,
	Object fp_ParameterList[]
	)
	throws HttpException
	{
		int rows_read = 0;

		// The caller owns this prepared statement object and it is not closed here, unlike the
		// overloads that create their own.
		fp_PS.prepareStatement(fp_stQueryString);

		fp_PS.executeQuery(fp_ParameterList);

		do
		{
			rows_read += fp_PS.getResultSet(fp_Doc, fp_Root, fp_stQueryString);
		} while (fp_PS.getMoreResults());

		return rows_read;
	}

	/**
	 * Execute a parameterised sql query statement using the given prepared statement object writing
	 * the data to the ArrayList objects passed by the caller.
	 *
	 * @param fp_PS
	 * @param fp_stQueryString
	 * @param fp_ParameterList
	 * @param fp_Rows
	 * @param fp_ColumnNames
	 * @return <p/>the number of rows fetched.
	 * @throws HttpException
	 */
	public static int ExecutePreparedQuery(JDCPreparedStatement fp_PS,
	String fp_stQueryString,
	Object fp_ParameterList[],
	ArrayList fp_Rows,
	ArrayList fp_ColumnNames
	)
	throws HttpException
	{
		int rows_read = 0;

		// The output lists are cleared before the statement runs.
		fp_Rows.clear();
		fp_ColumnNames.clear();

		fp_PS.prepareStatement(fp_stQueryString);

		fp_PS.executeQuery(fp_ParameterList);

		do
		{
			rows_read += fp_PS.getResultSet(fp_Rows, fp_ColumnNames);
		} while (fp_PS.getMoreResults());

		return rows_read;
	}

	/**
	 * Execute a parameterised sql update statement. Any further results produced by the statement
	 * are stepped through and their update counts added. The method does not return any resultset
	 * data.
	 *
	 * @param fp_stUpdateString
	 * @param fp_ParameterList
	 * @return <p/>the number of rows updated.
	 * @throws HttpException
	 */
	public static int ExecutePreparedUpdate(String fp_stUpdateString,
	Object fp_ParameterList[]
	)
	throws HttpException
	{
		JDCPreparedStatement ps = new JDCPreparedStatement();

		boolean bIsResultSet = false;
		int rows_updated = 0;
		int current_count = -1;

		try
		{
			ps.prepareStatement(fp_stUpdateString);

			rows_updated = ps.executeUpdate(fp_ParameterList);

			do
			{
				bIsResultSet = ps.getMoreResults();

				// After the first update count, any further results are walked. Result sets are
				// skipped, and positive update counts are added to the total.
				if (false == bIsResultSet )
				{
					current_count = ps.getUpdateCount();

					// A count of 0 or below adds nothing. For example, counts of 3, then 2, then
					// -1 give a total of 5 (3 + 2).
					rows_updated += (current_count > 0 ? current_count : 0);
				}
			} while (true == bIsResultSet || -1 != current_count);
		}
		finally
		{
			if (ps != null ) ps.close();
			ps = null;
		}

		return rows_updated;
	}

	public static int ExecutePreparedUpdate(JDCPreparedStatement fp_PS,
	String fp_stUpdateString,
	Object fp_ParameterList[]
	)
	throws HttpException
	{
		int rows_updated = 0;
		boolean bIsResultSet = false;
		int current_count = -1;

		fp_PS.prepareStatement(fp_stUpdateString);

		rows_updated = fp_PS.executeUpdate(fp_ParameterList);

		do
		{
			bIsResultSet = fp_PS.getMoreResults();

			// Same loop as above: only update counts are summed, result sets are skipped, and the
			// loop stops at the -1 count.
			if (false == bIsResultSet )
			{
				current_count = fp_PS.getUpdateCount();

				rows_updated += (current_count > 0 ? current_count : 0);
			}
		} while (true == bIsResultSet || -1 != current_count);

		return rows_updated;
	}

	/**
	 * Execute a parameterised sql update statement. The document arguments are not used.
	 *
	 * @param fp_Doc
	 * @param fp_Root
	 * @param fp_stUpdateString
	 * @param fp_ParameterList
	 * @return <p/>the number of rows updated.
	 * @throws HttpException
	 */
	public static int ExecutePreparedUpdate(Document fp_Doc,
	Element fp_Root,
	String fp_stUpdateString,
	Object fp_ParameterList[]
	)
	throws HttpException
	{
		JDCPreparedStatement ps = new JDCPreparedStatement();

		boolean bIsResultSet = false;
		int rows_updated = 0;
		int current_count = -1;

		try
		{
			ps.prepareStatement(fp_stUpdateString);

			rows_updated = ps.executeUpdate(fp_ParameterList);

			do
			{
				bIsResultSet = ps.getMoreResults();

				// Same result-walking loop. The Document and Element arguments take no part in it.
				if (false == bIsResultSet )
				{
					current_count = ps.getUpdateCount();

					rows_updated += (current_count > 0 ? current_count : 0);
				}
			} while (true == bIsResultSet || -1 != current_count);
		}
		finally
		{
			if (ps != null ) ps.close();

			ps = null;
		}

		return rows_updated;
	}

	/**
	 * Execute a parameterised sql update statement using the given prepared statement object. The
	 * document arguments are not used.
	 * <p/>
	 *
	 * @param fp_PS
	 * @param fp_Doc
	 * @param fp_Root
	 * @param fp_stUpdateString
	 * @param fp_ParameterList
	 * @return <p/>the number of rows updated.
	 */
	public static int ExecutePreparedUpdate(JDCPreparedStatement fp_PS,
	Document fp_Doc,
	Element fp_Root,
	String fp_stUpdateString,
	Object fp_ParameterList[]
	)
	throws HttpException
	{
		int rows_updated = 0;
		boolean bIsResultSet = false;
		int current_count = -1;

		fp_PS.prepareStatement(fp_stUpdateString);

		rows_updated = fp_PS.executeUpdate(fp_ParameterList);

		do
		{
			bIsResultSet = fp_PS.getMoreResults();

			// Same result-walking loop, run through the caller's prepared statement object.
			if (false == bIsResultSet )
			{
				current_count = fp_PS.getUpdateCount();

				rows_updated += (current_count > 0 ? current_count : 0);
			}
		} while (true == bIsResultSet || -1 != current_count);

		return rows_updated;
	}

	/**
	 * Execute a parameterised sql statement writing the data to an xml document.
	 *
	 */
	public static int ExecutePreparedStatement( Document fp_Doc,
	Element fp_Root,
	String fp_stSQLString,
	Object fp_ParameterList[]
	)
	throws HttpException
	{
		JDCPreparedStatement ps = new JDCPreparedStatement();

		boolean		bIsResultSet;
		int			rows_read;

		rows_read = 0;

		try
		{
			ps.prepareStatement(fp_stSQLString);

			bIsResultSet = ps.execute(fp_ParameterList);

			do
			{
				if (bIsResultSet == true )
				{
					rows_read += ps.getResultSet(fp_Doc, fp_Root, fp_stSQLString);
				}
				else
				{
					// Update counts are added to the same total as rows read from result sets.
					rows_read += ps.getUpdateCount(fp_Doc, fp_Root, fp_stSQLString);

				}
			} while (   (bIsResultSet = ps.getMoreResults())
			|| (ps.getUpdateCount() != -1)
			);
		}
		finally
		{
			if (ps != null ) ps.close();

			ps = null;
		}

		return rows_read;
	}

	/**
	 * Execute a parameterised sql statement writing the data to the ArrayList objects provided by
	 * the caller.
	 *
	 * @param fp_stSQLString
	 * @param fp_ParameterList
	 * @param fp_Rows
	 * @param fp_ColumnNames
	 * @return <p/>rows updated or inserted or selected (depending on the sql statement type).
	 * @throws HttpException
	 */
	public static int ExecutePreparedStatement(String fp_stSQLString,
	Object fp_ParameterList[],
	ArrayList fp_Rows,
	ArrayList fp_ColumnNames
	)
	throws HttpException
	{
		JDCPreparedStatement ps = new JDCPreparedStatement();

		boolean		bIsResultSet;
		int				rows_read;

		rows_read = 0;

		try
		{
			ps.prepareStatement(fp_stSQLString);

			bIsResultSet = ps.execute(fp_ParameterList);

			do
			{
				if (bIsResultSet )
				{
					rows_read += ps.getResultSet(fp_Rows, fp_ColumnNames);
				}
				else
				{
					rows_read += ps.getUpdateCount();
				}
			} while (   (bIsResultSet = ps.getMoreResults())
			|| (ps.getUpdateCount() != -1)
			);
		}
		finally
		{
			if (ps != null ) ps.close();

			ps = null;
		}

		return rows_read;
	} // public static int ExecutePreparedStatement( String fp_stSQLString, Object fp_ParameterList[]

	//////////////////////////////////////////////////////////////////////////////////////
	// @mfunc: Generate an exception report
	//
	// Only returns the statement's update count.

	private static int GenerateExceptionReport(Document fp_DOC,
									String fp_stSQLCommand,
									Statement fp_Statement
									)
	throws SQLException
	{
		int nRows;

		nRows = fp_Statement.getUpdateCount();

		return nRows;

	} // private static int GenerateExceptionReport

	//////////////////////////////////////////////////////////////////////////////////////
	// @mfunc: Generate an update report
	//

	public static int GenerateUpdateReport(String fp_stSQLCommand,
									Document fp_DOC,
									Element fp_Root,
									JDCConnection fp_Conn,
									Statement fp_Statement
									)
	throws SQLException

	{
		int nRows;
		Element root,
				properties,
				command,
				row_count;

		// The update count is read once and is both written into row-count and returned.
		nRows = fp_Statement.getUpdateCount();

		// Create the root element but don't add it to the document.

		root = fp_DOC.createElement("Update");

		// If the root element is null then add the root to the document.
		// If the root is not null append the root to the root.

		if (fp_Root == null )
		{
			// Now add the root to the document.

			fp_DOC.appendChild(root);
		}
		else
		{
			// Append the root to the root.

			fp_Root.appendChild(root);
		}

		// Create the properties element.

		properties = fp_DOC.createElement("properties");

		root.appendChild(properties);

		// Create a command element and add it to the properties element.

		command = fp_DOC.createElement("command");

		properties.appendChild(command);

			// Write the command into the element object.

			CDATASection commandText = fp_DOC.createCDATASection(fp_stSQLCommand);

			command.appendChild(commandText);

		// Reading the max rows setting may fail; the max-rows element is then left empty.

		try
		{
			// Write the parameters into elements.

			Element maxRows = fp_DOC.createElement("max-rows");

			properties.appendChild(maxRows);

				Text maxRowsText = fp_DOC.createTextNode(Integer.toString(fp_Statement.getMaxRows()));

				maxRows.appendChild(maxRowsText);
		}
		catch (SQLException e)
		{
			// Don't bother to write the max rows.
		}

		// Create the row-count element.

		row_count = fp_DOC.createElement("row-count");

		root.appendChild(row_count);

			// Write the number of rows into the element object.

			Text rowCountText = fp_DOC.createTextNode(Integer.toString(nRows));

			row_count.appendChild(rowCountText);

		return nRows;

	} // public static int GenerateUpdateReport

	//////////////////////////////////////////////////////////////////////////////////////
	// @mfunc: Generate a row set document
	//

	public static int GenerateWebRowSet(String fp_stSQLCommand,
									Document fp_DOC,
									Element fp_Root,
									JDCConnection fp_Conn,
									Statement fp_Statement,
									ResultSet fp_InResultSet
									)
	throws SQLException

	{
		int nRows = 0;
		int nColumnCount;
		Element root,
				properties,
				command,
				row;

		// Create the root element but don't add it to the document.

		root = fp_DOC.createElement("Rowset");

		// If the root element is null then add the root to the document.
		// If the root is not null append the root to the root.

		if (fp_Root == null )
		{
			// Now add the root to the document.

			fp_DOC.appendChild(root);
		}
		else
		{
			// Append the root to the root.

			fp_Root.appendChild(root);
		}

		// Create the properties element.

		properties = fp_DOC.createElement("properties");

		root.appendChild(properties);

		// Create a command element and add it to the properties element.

		command = fp_DOC.createElement("command");

		properties.appendChild(command);

			// Write the command into the element object.

			CDATASection commandText = fp_DOC.createCDATASection(fp_stSQLCommand);

			command.appendChild(commandText);

		// Reading the max rows setting may fail; the max-rows element is then left empty.

		try
		{
			// Write the parameters into elements.

			Element maxRows = fp_DOC.createElement("max-rows");

			properties.appendChild(maxRows);

				Text maxRowsText = fp_DOC.createTextNode(Integer.toString(fp_Statement.getMaxRows()));

				maxRows.appendChild(maxRowsText);
		}
		catch (SQLException e)
		{
			// Don't bother to write the max rows.
		}

		//////////////////////
		// Generate ResultSet meta data
		//

		ResultSetMetaData metadata = fp_InResultSet.getMetaData();

		nColumnCount = metadata.getColumnCount();

		// Create the metadata element.

		Element metaData = fp_DOC.createElement("metadata");

		root.appendChild(metaData);

			// Create the column-count element.

			Element column_count = fp_DOC.createElement("column-count");

			metaData.appendChild(column_count);

				// Write the number of columns into the element object.

				Text colCountText = fp_DOC.createTextNode(Integer.toString(nColumnCount));

				String stTextData;

				column_count.appendChild(colCountText);

		for (int i = 0; i < nColumnCount; i++ )
		{
			stTextData = null;

			Element column_definition = fp_DOC.createElement("column-definition");

			metaData.appendChild(column_definition);

				// Create the column-index element.

				stTextData = Integer.toString(i + 1);

				Element column_index = fp_DOC.createElement("column-index");

				column_definition.appendChild(column_index);

					// Write the column index into the element object.

					Text colIndexText = fp_DOC.createTextNode(stTextData);

					column_index.appendChild(colIndexText);

				// Create the column-name element and write the column name into the element object.

				try
				{
					stTextData = metadata.getColumnName(i + 1); // Columns begin at 1

					// Create a column name element and add it to the column definition element.

					Element column_name = fp_DOC.createElement("column-name");

					column_definition.appendChild(column_name);

						Text colNameText = fp_DOC.createTextNode(stTextData);

						column_name.appendChild(colNameText);
				}
				catch (SQLException DontIgnore)
				{
					stTextData = metadata.getColumnLabel(i + 1); // Columns begin at 1

					// Create a column name element and add it to the column definition element.

					Element column_name = fp_DOC.createElement("column-name");

					column_definition.appendChild(column_name);

						Text colNameText = fp_DOC.createTextNode(stTextData);

						column_name.appendChild(colNameText);
				}

		} // for( int i = 0; i < nColumnCount; i++)

		// Create the data element.

		Element data = fp_DOC.createElement("data");

		root.appendChild(data);

			//////////////////////
			// Generate ResultSet row data
			//

			int nRowCount = 0;

			while (fp_InResultSet.next() )
			{
				// Create a row element and add it to the data element.

				row = fp_DOC.createElement("row");

				data.appendChild(row);

				for (int i = 0; i < nColumnCount; i++ )
				{
					// Create a col (column) element and add it to the row element.

					Element col = fp_DOC.createElement("col");

					row.appendChild(col);

						// JDBC columns are 1-based, hence i + 1. Every column gets a col element,
						// so each row has exactly nColumnCount children.
						Object value = fp_InResultSet.getObject(i + 1);

						// A null value leaves an empty col element. A value that trims to "" is
						// written as a single space, so a present but blank value can be told
						// apart from null.
						if (value != null )
						{
							String sColData = value.toString().trim();

							if (sColData.compareTo("") == 0 ) sColData = " "; //replace empty elements
																			  //with spaces

							// Create and write the column data into the element object.

							CDATASection col_data = fp_DOC.createCDATASection(sColData);

							col.appendChild(col_data);
						}

				} // for( int i = 0; i < nColumnCount; i++)

				nRowCount ++;

			} // while( fp_InResultSet.next() )

		// Only rows from this result set are counted and returned.
		nRows = nRowCount;

		return nRows;

	} // public static int GenerateWebRowSet

	//////////////////////////////////////////////////////////////////////////////////////
	// @mfunc: Generate a row set
	//

	public static int GenerateRowSet(ResultSet fp_InResultSet,
										ArrayList fp_OutResultSet, ArrayList fp_OutColumnNames
										)
	throws SQLException
	{
		int nColumnCount;
		int nRowCount = 0;

		//////////////////////
		// Generate ResultSet meta data
		//

		ResultSetMetaData metadata = fp_InResultSet.getMetaData();

		nColumnCount = metadata.getColumnCount();

		for(int i = 0; i < nColumnCount; i++)
		{
			String		stTextData = null;

			try
			{
				// The column label is the fallback when reading the name throws. One name is added
				// per column, in column order.
				stTextData = metadata.getColumnName(i + 1); // Columns begin at 1
			}
			catch (SQLException DontIgnore)
			{
				stTextData = metadata.getColumnLabel(i + 1); // Columns begin at 1
			}

			fp_OutColumnNames.add(stTextData);
		} // for( int i = 0; i < nColumnCount; i++)

			//////////////////////
			// Generate ResultSet row data
			//

			while (fp_InResultSet.next() )
			{
				String[] row = new String[nColumnCount];

				for (int i = 0; i < nColumnCount; i++ )
				{
					Object value = fp_InResultSet.getObject(i + 1);

					if (value != null )
					{
						// Values are trimmed strings. Null becomes "", so unlike the XML form,
						// null and blank cannot be told apart here.
						row[i] = value.toString().trim();
					}
					else row[i] = "";

				} // for( int i = 0; i < nColumnCount; i++)

				// Each row is a String[] of length nColumnCount, added in fetch order.
				fp_OutResultSet.add(row);

				nRowCount ++;

			} // while( fp_InResultSet.next() )

		return nRowCount;

	} // public static int GenerateRowSet

	//////////////////////////////////////////////////////////////////////////////////////
	// @mfunc: Check installation signature
	//
	// Checks that the current copy of this software is authorised for use.

	public static boolean CheckSignature( String OriginalSignature )
	{
		String NewSignature;


		if(tq.utils.TQDebug.bLogging &&
				(tq.utils.TQDebug.TQLogger.isLoggable(Level.FINEST)))
		{
			tq.utils.TQDebug.TQLogger.finest( "Checking installation signature against " +
															 ( String.valueOf( OriginalSignature )) ) ;
		}

		NewSignature = GetSignature();

		// The signature check passes only when a signature could be calculated and, after trimming
		// both sides, it equals the stored one exactly. GetSignature returns an empty string on
		// failure.
		if ((NewSignature != "") &&
				(OriginalSignature.trim().compareTo(NewSignature.trim()) == 0) )
		{
			return true;
		}
		else
		{
			if(tq.utils.TQDebug.bLogging &&
					(tq.utils.TQDebug.TQLogger.isLoggable(Level.SEVERE)))
			{
				tq.utils.TQDebug.TQLogger.severe( "Installation signature test failed!!!!" );

				tq.utils.TQDebug.TQLogger.severe(
						String.valueOf(new StringBuffer("Current signature ").append(OriginalSignature).append(
								" does not match calculated value ").append(NewSignature)));
			}
			return false;
		}

	}

	//////////////////////////////////////////////////////////////////////////////////////
	// @mfunc: Check checksum
	//
	// Checks that the current copy of this software is authorised for use.

	public static boolean CheckChecksum( JDCPreparedStatement fp_PS, String OriginalChecksum )
	{
		String NewChecksum;

		NewChecksum = CalculateChecksum( fp_PS);

		// An empty calculated checksum never matches, even if the stored value is also empty. Both
		// sides are trimmed before comparing.
		if ((NewChecksum.compareTo("") != 0 ) &&
				(NewChecksum.trim().compareTo( OriginalChecksum.trim()) == 0)
		)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// @mfunc: Check checksum
	//
	// Checks that the current copy of this software is authorised for use.

	public static boolean CheckChecksum( String OriginalChecksum )
	throws HttpException
	{
		String NewChecksum;

		NewChecksum = CalculateChecksum();

		// This comparison is exact and untrimmed, unlike the overload that takes a prepared
		// statement. Surrounding whitespace in the stored checksum makes the check fail.
		if ((NewChecksum.compareTo("") != 0 ) && (NewChecksum.compareTo(OriginalChecksum) == 0))
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	/**
	 * Get a single <i>table property</i> from the database.
	 * <p/>
	 * A table property is similar to a <i>system or user variable</i> using a table as the repository
	 * for the variables.
	 *
	 * @param fp_stTableName the name of the table to use as a repository
	 * @param fp_stPropertyName the name of the property associated with the data required (also
	 *            known
	 *            as a <i>system or user variable name</i>)
	 * @return <p/>property value or null if the property cannot be found.
	 */
	public static String GetTableProperty(String fp_stTableName, String fp_stPropertyName )
	{
		ArrayList matchingProperties;
		String stProperty = null;

		// The property name is passed as a LIKE pattern, so % or _ in the name match more than one
		// row. Only the first value returned is used.
		matchingProperties = GetTableProperties( fp_stTableName, new String[]{fp_stPropertyName },
				null );

		if (matchingProperties != null && ( false == matchingProperties.isEmpty() ))
		{
			stProperty = (String) matchingProperties.get(0);
		}

		return stProperty;

	}

	/**
	 * Get a <i>single table property</i> from the database
	 * table using the given prepared statement object.
	 *
	 * @param fp_PS prepared statement object to use
	 * @param fp_stTableName name of table containing properties
	 * @param fp_stPropertyName  property name
	 * @return <p/>property value or null if property name cannot be
	 *         found.
	 */

	public static String GetTableProperty(JDCPreparedStatement fp_PS,
	String fp_stTableName,
	String fp_stPropertyName
	)
	{
		ArrayList matchingProperties;
		String stProperty = null;

		// The property name is used as a LIKE pattern. When several rows match, the first one
		// returned wins.
		matchingProperties = GetTableProperties( fp_PS, fp_stTableName,
				new String[]{fp_stPropertyName }, null );

		if (matchingProperties != null && ( false == matchingProperties.isEmpty() ))
		{
			stProperty = (String) matchingProperties.get(0);
		}

		return stProperty;
	}

	/**
	 * Get a set of <i>table properties</i> from the database table.
	 * <p/>
	 * A table property is similar to a <i>system or user variable</i> using a table as the repository
	 * for the variables.
	 *
	 * @param fp_stTableName  The name of the table to use as a repository
	 * @param fp_PropertyNamePatterns The patterns to use when selecting properties. For example ["abc%"] will
	 *                   return all properties starting with <i>abc</i>
	 * @param fp_MatchingPropertyNames The matching property names that were selected
	 * @return <p/>If the tables is empty or none of the patterns matches then null is
	 *         returned.
	 */
	public static ArrayList GetTableProperties(String fp_stTableName,
	String[] fp_PropertyNamePatterns, ArrayList fp_MatchingPropertyNames
	)
	{
		String SQLQuery;
		ArrayList indirectPropertyNamesAndValues, propertyValues = null;

		if( fp_MatchingPropertyNames != null ) fp_MatchingPropertyNames.clear();

		try
		{
			// Only the PropertyName and PropertyValue columns are read. Each result row is a
			// String[] with the name at [0] and the value at [1].
			SQLQuery = "SELECT PropertyName, PropertyValue FROM " + fp_stTableName + " WHERE ";

			for(int i = 0; i < fp_PropertyNamePatterns.length; i++)
			{
				// One LIKE placeholder is added per pattern, joined by OR. For example, two
				// patterns give "PropertyName LIKE ? OR PropertyName LIKE ?". The patterns are
				// bound as parameters, but the table name goes into the SQL text exactly as given.
				// An empty pattern array leaves the query ending in " WHERE ".
				SQLQuery += "PropertyName LIKE ?" + (( i < (fp_PropertyNamePatterns.length - 1) ) ? " OR " : "");
			}

			indirectPropertyNamesAndValues = new ArrayList( 10 );

			ExecutePreparedQuery(SQLQuery, fp_PropertyNamePatterns, indirectPropertyNamesAndValues,
								new ArrayList(10));

			if( false == indirectPropertyNamesAndValues.isEmpty() )
			{
				// A list is created only when at least one row matched. No match and a query error
				// both return null, never an empty list.
				propertyValues = new ArrayList( indirectPropertyNamesAndValues.size() );

				for( Iterator it = indirectPropertyNamesAndValues.iterator(); it.hasNext(); )
				{
					String[] column = ( String[] ) it.next();

					// Names are added in the same order as the values, so index i in both lists
					// refers to the same property.
					if( fp_MatchingPropertyNames != null ) fp_MatchingPropertyNames.add( column[0] );

					propertyValues.add( column[1] );
				}
			}
		}
		catch (HttpException e)
		{
			String ss;

			if (tq.utils.TQDebug.bLogging &&
					(tq.utils.TQDebug.TQLogger.isLoggable(Level.SEVERE)))
			{
				ss = e.getMessage();

				String stPattern;

				stPattern = "";

				for(int i = 0; i < fp_PropertyNamePatterns.length; i++)
				{
					stPattern += fp_PropertyNamePatterns[i] + ", ";
				}

				// The trailing ", " is cut off the joined pattern list before logging. For example
				// "a%, b%, " becomes "a%, b%".
				stPattern = stPattern.substring(0, (stPattern.lastIndexOf(", ")));

					tq.utils.TQDebug.TQLogger.severe(
							String.valueOf(new StringBuffer("Attempt to get properties matching the pattern(s) ")
									.append(stPattern).append(" in ").append(fp_stTableName)
									.append(" returned an error (").append(ss).append(")")));
				}

		} // catch( HttpException e )

		return propertyValues;

	}

	/**
	 * Get a set of <i>table properties</i> from the database table using the given prepared
	 * statement object.
	 * <p/>
	 * A table property is similar to a <i>system or user variable</i> using a table as the repository
	 * for the variables.
	 *
	 * @param fp_PS The prepared statement object to use
	 * @param fp_stTableName  The name of the table to use as a repository
	 * @param fp_PropertyNamePatterns The patterns to use when selecting properties. For example ["abc%"] will
	 *                  return all properties starting with <i>abc</i>
	 * @param fp_MatchingPropertyNames The matching property names that were selected
	 * @return <p/>If the tables is empty or none of the patterns matches then null is
	 *         returned.
	 */
	public static ArrayList GetTableProperties(JDCPreparedStatement fp_PS, String fp_stTableName,
																String[] fp_PropertyNamePatterns, ArrayList fp_MatchingPropertyNames
	)
	{
		String SQLQuery;
		ArrayList indirectPropertyNamesAndValues, propertyValues = null;

		if( fp_MatchingPropertyNames != null ) fp_MatchingPropertyNames.clear();

		try
		{
			SQLQuery = "SELECT PropertyName, PropertyValue FROM " + fp_stTableName + " WHERE ";

			for(int i = 0; i < fp_PropertyNamePatterns.length; i++)
			{
				// Builds the same OR-joined LIKE clause as the overload without a statement, one
				// bound placeholder per pattern.
				SQLQuery += "PropertyName LIKE ?" + (( i < (fp_PropertyNamePatterns.length - 1) ) ? " OR " : "");
			}

			indirectPropertyNamesAndValues = new ArrayList( 10 );

			ExecutePreparedQuery(fp_PS, SQLQuery, fp_PropertyNamePatterns, indirectPropertyNamesAndValues,
								new ArrayList(10));

			if( false == indirectPropertyNamesAndValues.isEmpty() )
			{
				propertyValues = new ArrayList( indirectPropertyNamesAndValues.size() );

				for( Iterator it = indirectPropertyNamesAndValues.iterator(); it.hasNext(); )
				{
					String[] column = ( String[] ) it.next();

					if( fp_MatchingPropertyNames != null ) fp_MatchingPropertyNames.add( column[0] );

					propertyValues.add( column[1] );
				}
			}
		}
		catch (HttpException e)
		{
			String ss;

			if (tq.utils.TQDebug.bLogging &&
					(tq.utils.TQDebug.TQLogger.isLoggable(Level.SEVERE)))
			{
				ss = e.getMessage();

				String stPattern;

				stPattern = "";

				for(int i = 0; i < fp_PropertyNamePatterns.length; i++)
				{
					stPattern += fp_PropertyNamePatterns[i] + ", ";
				}

				stPattern = stPattern.substring(0, (stPattern.lastIndexOf(", ")));

					tq.utils.TQDebug.TQLogger.severe(
							String.valueOf(new StringBuffer("Attempt to get properties matching the pattern(s) ")
									.append(stPattern).append(" in ").append(fp_stTableName)
									.append(" returned an error (").append(ss).append(")")));
				}

		} // catch( HttpException e )

		return propertyValues;

	}

	/**
	 * Set or update a <i>single table property</i> in the database table.
	 * <p/>
	 * The property is updated first; if no row was updated it is inserted.
	 * <p/>
	 * A table property is similar to a <i>system or user variable</i> using a table as the repository
	 * for the variables.
	 *
	 * @param fp_stTableName The name of the table to use as a repository
	 * @param fp_stPropertyName The property to set/update
	 * @param fp_stPropertyValue  The new value.
	 * @return Returns true if successful, false it not.
	 */
	public static boolean SetTableProperty(String fp_stTableName, String fp_stPropertyName, String  fp_stPropertyValue  )
	{
		String stCommand;
		int nRows;
		boolean bOK = false;

		try
		{
			stCommand = String.valueOf(new StringBuffer("Update ").append(fp_stTableName).append(
						" set PropertyValue=? where PropertyName=?"));

			// The UPDATE binds the value first and the name second, matching "set PropertyValue=?
			// where PropertyName=?". The INSERT below binds them in the opposite order.
			nRows = ExecutePreparedUpdate(stCommand, new Object[]{fp_stPropertyValue, fp_stPropertyName
			} );

			// No row was updated, so the property is taken as absent and is inserted. This is two
			// separate statements, so another writer can insert the same name between them.
			if (nRows < 1 )
			{
				stCommand = String.valueOf(new StringBuffer("Insert into ").append(fp_stTableName).append(
						" (PropertyName, PropertyValue) values (?, ?)"));

				// The INSERT lists PropertyName before PropertyValue, so the name is bound first
				// here.
				nRows = ExecutePreparedUpdate(stCommand, new Object[]{fp_stPropertyName, fp_stPropertyValue
				} );

				if (nRows < 1 )
				{
					if(tq.utils.TQDebug.bLogging &&
								(tq.utils.TQDebug.TQLogger.isLoggable(Level.WARNING)))
					{
						tq.utils.TQDebug.TQLogger.warning(
								String.valueOf(new StringBuffer("Attempt to set ").append(fp_stPropertyName).append(
										" to ").append(fp_stPropertyValue).append(" in ").append(fp_stTableName)
										.append(" failed!")));
					}

				}
				else
				{
					bOK = true;
				}
			}
			else
			{
				bOK = true;
			}
		}
		catch (HttpException e)
		{
			String ss;
			if (tq.utils.TQDebug.bLogging &&
					(tq.utils.TQDebug.TQLogger.isLoggable(Level.WARNING)))
			{
				ss = e.getMessage();

				tq.utils.TQDebug.TQLogger.warning(
						String.valueOf(new StringBuffer("Attempt to set ").append(fp_stPropertyName).append(" to ")
								.append(fp_stPropertyValue).append(" in ").append(fp_stTableName).append(
								" returned an error (").append(ss).append(")")));
			}
		}

		return bOK;

	}

	/**
	 * Set or update a <i>single table property</i> in the database table using the given prepared
	 * statement object.
	 * <p/>
	 * The property is updated first; if no row was updated it is inserted.
	 * <p/>
	 * A table property is similar to a <i>system or user variable</i> using a table as the repository
	 * for the variables.
	 *
	 * @param fp_PS   The prepared statement object to use
	 * @param fp_stTableName The name of the table to use as a repository
	 * @param fp_stPropertyName The property to set/update
	 * @param fp_stPropertyValue  The new value.
	 * @return Returns true if successful, false it not.
	 */
	public static boolean SetTableProperty(JDCPreparedStatement fp_PS,
	String fp_stTableName,
	String fp_stPropertyName,
	String fp_stPropertyValue
	)
	{
		String stCommand;
		int nRows;
		boolean bOK = false;

		try
		{
			stCommand = String.valueOf(new StringBuffer("Update ").append(fp_stTableName).append(
						" set PropertyValue=? where PropertyName=?"));

			// Same update-then-insert sequence as the overload above, but run through the caller's
			// prepared statement object.
			nRows = ExecutePreparedUpdate(fp_PS, stCommand, new Object[]{fp_stPropertyValue, fp_stPropertyName
			} );

			if (nRows < 1 )
			{
				stCommand = String.valueOf(new StringBuffer("Insert into ").append(fp_stTableName).append(
						" (PropertyName, PropertyValue) values (?, ?)"));

				nRows = ExecutePreparedUpdate(fp_PS,
						stCommand, new Object[]{fp_stPropertyName, fp_stPropertyValue} );

				if (nRows < 1 )
				{
					if(tq.utils.TQDebug.bLogging &&
								(tq.utils.TQDebug.TQLogger.isLoggable(Level.WARNING)))
					{
						tq.utils.TQDebug.TQLogger.warning(
								String.valueOf(new StringBuffer("Attempt to set ").append(fp_stPropertyName).append(
										" to ").append(fp_stPropertyValue).append(" in ").append(fp_stTableName)
										.append(" failed!")));
					}

				}
				else
				{
					bOK = true;
				}
			}
			else
			{
				bOK = true;
			}
		}
		catch (HttpException e)
		{
			String ss;
			if (tq.utils.TQDebug.bLogging &&
					(tq.utils.TQDebug.TQLogger.isLoggable(Level.WARNING)))
			{
				ss = e.getMessage();

				tq.utils.TQDebug.TQLogger.warning(
						String.valueOf(new StringBuffer("Attempt to set ").append(fp_stPropertyName).append(" to ")
								.append(fp_stPropertyValue).append(" in ").append(fp_stTableName).append(
								" returned an error (").append(ss).append(")")));
			}
		}

		return bOK;

	}

	//////////////////////////////////////////////////////////////////////////////////////
	// @mfunc: Get Signature
	//
	// Calculates the installation signature of this copy; an empty string on failure.

	public static String GetSignature()
	{
		CopyProtect Signature = null;

		Signature = new CopyProtect( Httpd.sm_stAppCodeBase, Httpd.sm_stVolatileDataDirectory );

		// A null Signature field means CopyProtect could not calculate a signature. In that case
		// its ErrorMessage is logged and the empty string is returned, so CheckSignature fails.
		if( Signature.Signature == null ) {

			if(tq.utils.TQDebug.bLogging &&
					(tq.utils.TQDebug.TQLogger.isLoggable(Level.SEVERE)))
			{
				tq.utils.TQDebug.TQLogger.severe("CopyProtect(" +
					Httpd.sm_stAppCodeBase + "," + Httpd.sm_stVolatileDataDirectory + ") returned null" );
				tq.utils.TQDebug.TQLogger.severe(Signature.ErrorMessage);
			}
			return "";
		}

		return Signature.Signature;
	}

	/**
	 * Reduces a string to a position-weighted sum of its bytes. A null string counts as 0, and so
	 * does an empty one.
	 */
	private static long Numerize(String s)
	{
		if (s == null )
		{
			return 0;
		}

		long n = 0;
		int i;
		byte[] b = s.getBytes();

		for(i = 0; i < b.length; i++)
		{
			// Each byte is weighted by its 1-based position. For example "ab" gives 97*1 + 98*2 =
			// 293. Bytes come from the platform default charset and Java bytes are signed, so a
			// byte above 0x7F adds a negative amount.
			n += b[i] * (i + 1);
		}

		return n;

	}

	//////////////////////////////////////////////////////////////////////////////////////
	// @mfunc: Calculate checksum
	//
	// Calculates the licence checksum with a new prepared statement object.

	public static String CalculateChecksum()
	throws HttpException
	{
		// A fresh prepared statement object is used, so no state from a caller's statement is
		// shared. It is closed again, so its pooled connection goes back to the pool.
		JDCPreparedStatement ps = new JDCPreparedStatement(true);
		String stChecksum = CalculateChecksum( ps);
		ps.close();

		return stChecksum;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// @mfunc: Calculate checksum
	//
	// Sums the signature property, the licences and the PBU properties, modulo 7031.

	public static String CalculateChecksum( JDCPreparedStatement fp_PS )
	{
		long Checksum = 0;

		Checksum += Numerize(tq.TQServer.Extensions.Utils.GetTableProperty( fp_PS, "TQServerProperties", "Signature" ));

		try
		{
			String stCommand;
			ArrayList data, columnNames;
			String r[];
			int nRows;

			stCommand = "Select Licence from TQLicences";

			data = new ArrayList(1);
			columnNames = new ArrayList(1);


			nRows = ExecutePreparedQuery(fp_PS,
					stCommand, null, data, columnNames );
			if (false == data.isEmpty())
			{
				for(int i = 0; i < data.size(); i++)
				{
					r = (String[]) data.get(i);
					Checksum += Numerize(r[0]);
				}
			}


			// The licence row count is added even when no licence rows were returned, in which
			// case it adds 0.
			Checksum += nRows;

			stCommand = "Select PropertyValue from TQServerProperties where PropertyName LIKE 'PBU%'";

			data = new ArrayList(10);
			columnNames = new ArrayList(10);

			nRows = ExecutePreparedQuery(fp_PS, stCommand, null, data, columnNames);
			if (false == data.isEmpty())
			{
				for(int i = 0; i < data.size(); i++)
				{
					r = (String[]) data.get(i);

					Checksum += Numerize(r[0]);
				}


				// Unlike the licence count, the PBU row count is added only when at least one PBU
				// row exists.
				Checksum += nRows;
			}

			// The sum is reduced here, after both queries. For example a total of 7032 becomes 1
			// and is returned as "1". If a query throws, this line is skipped, and the unreduced
			// partial sum is what gets returned in hex.
			Checksum %= 7031;

		}
		catch (HttpException e)
		{
			if (tq.utils.TQDebug.bLogging &&
					(tq.utils.TQDebug.TQLogger.isLoggable(Level.SEVERE)))
			{
				String ss;

				ss = e.getMessage();

				tq.utils.TQDebug.TQLogger.severe(
						String.valueOf(new StringBuffer(
								"Attempt to extract licences from TQLicences (while calculating the checksum) returned an error (").
								append(ss).append(")")));
			}
		}

		return Long.toHexString(Checksum);

	}
}
