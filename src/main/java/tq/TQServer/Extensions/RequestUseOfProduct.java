package tq.TQServer.Extensions;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

import tq.TQServer.HttpClassProcessor;
import tq.TQServer.HttpException;
import tq.TQServer.HttpInputStream;
import tq.TQServer.HttpOutputStream;
import tq.TQServer.Httpd;
import tq.TQServer.Services.Identities.Identities;
import tq.TQServer.Services.JDCConnectionManager.JDCPreparedStatement;
import tq.utils.TQDebug;

public class RequestUseOfProduct implements HttpClassProcessor
	{
	/**
	 * Holds the code written into the ReturnCode element.
	 */
	private int m_nProductUseCode = 0;
	
	/*************************************************************
	 * Method name  : initRequest()
	 * Return type  : void 
	 * Argument     : Document fp_DOC
	 * Argument     : HttpInputStream fp_In
	 *************************************************************/

	public void initRequest(Document fp_DOC, HttpInputStream fp_In) throws HttpException
		{
	    if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
	    	TQDebug.TQLogger.fine("!!!!!!!!!!!!!!!!!!!!! RequestUseOfProduct !!!!!!!!!!!!!!!!!!");
	    
		// A missing or non-"true" logged-on header is parsed as false and rejected as "Not Logged
		// on".
		if(Boolean.valueOf(fp_In.getHeader("logged-on")).booleanValue() == true)
			{
			// Read in arguments
			ArrayList arguments = Utils.getArguments(fp_In);
			// Exactly two arguments are required, product first and course second, each in the
			// form name=value. Everything after the first '=' is taken, e.g. "product=ABC" gives
			// "ABC", and "product=" gives an empty name.
			if(2==arguments.size())
				{
	            StringBuffer stbuff = new StringBuffer();
	            String stArgument;
	            String stProductShortName=null, stCourseShortName=null;
	            
	            stArgument = (String)arguments.get(0);
	            int nQueryIdx = stArgument.indexOf('=');	
	            if(nQueryIdx!=-1)
	            	{
	            	stProductShortName = stArgument.substring(nQueryIdx+1);
	            	if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
	            		TQDebug.TQLogger.fine("RequestUseOfProduct - " +String.valueOf(stProductShortName));
	            		
	            	stArgument = (String)arguments.get(1);
	            	nQueryIdx = stArgument.indexOf('=');	
	            	if(nQueryIdx!=-1)
	            		{
	            		stCourseShortName = stArgument.substring(nQueryIdx+1);
	            		if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
	            			TQDebug.TQLogger.fine(String.valueOf(new StringBuffer("RequestUseOfProduct - ").append(stProductShortName).append("/").append(stCourseShortName)));
	            		// Any exception thrown from here propagates before any element is added to
	            		// the document.
	            		m_nProductUseCode = requestUseOfProduct(fp_In.getSocket(), stProductShortName, stCourseShortName);
	
	            		Element rootTag = fp_DOC.createElement("RequestUseOfProduct");
	            		// This becomes the document element, so the document passed in must not
	            		// already have one.
	            		fp_DOC.appendChild(rootTag);
	            		Element returnCodeTag = fp_DOC.createElement("ReturnCode");
	            		rootTag.appendChild(returnCodeTag);
	            		Text returnCodeText = fp_DOC.createTextNode(String.valueOf(m_nProductUseCode));
	            		returnCodeTag.appendChild(returnCodeText);
	            		}
	            	else
	            		throw new HttpException(4008, "Invalid argument to RequestUseOfProduct extension class: " +String.valueOf(stArgument));

	            	}
	            else
	            	throw new HttpException(4008, "Invalid argument to RequestUseOfProduct extension class: " +String.valueOf(stArgument));
				
				}			
			else
				throw new HttpException(4008, "RequestUseOfProduct extension class requires two parameter strings (product short name, course short name)");		
			}
		else	
			throw new HttpException(4008, "Not Logged on");
		}
	
	
	/*************************************************************
	 * Method name  : processRequest()
	 * Return type  : void 
	 * Argument     : Document fp_DOC
	 * Argument     : HttpOutputStream fp_HttpOut
	 *************************************************************/
	
	public void processRequest(Document fp_DOC, HttpOutputStream fp_HttpOut) throws IOException
		{
		}
	
	
	/*************************************************************
	 * Method name  : processRequest()
	 * Return type  : void 
	 * Argument     : HttpOutputStream fp_HttpOut
	 *************************************************************/
	
	public void processRequest(HttpOutputStream fp_HttpOut) throws IOException
		{
		}
	
	
	/**
	 * Serialised on the class so that the read, increment and write-back of the PBUCount property
	 * is never interleaved between two callers of this method. It returns true only when the
	 * counter was below the product's maximum, the new count was stored, every course of the
	 * product was flagged for the user, and the statement was committed. In every other case it
	 * returns false or throws, and the finally block rolls back.
	 */
	private static synchronized boolean AutoAssignPBULicence(JDCPreparedStatement fp_PS, String fp_stLogonID, String fp_stProductShortName) throws HttpException
		{
		boolean bAutoAssignPBULicence = false;
		ArrayList data = new ArrayList(10), columnNames = new ArrayList(10);
		StringBuffer stError = null;
		boolean bIsCommitted = false;
		String stCommand = "SELECT PropertyValue FROM TQServerProperties WHERE PropertyName='AutoAssignPBU' AND PropertyValue='true'";
		// -1 means no maximum is known. It stays -1 when no licenced products are loaded, and then
		// no licence is assigned.
		int nMaxPBUUsageForThisProduct = -1;
		
		synchronized(Httpd.sm_LicencedProducts)
			{
			if(false == Httpd.sm_LicencedProducts.isEmpty())
				nMaxPBUUsageForThisProduct = Httpd.sm_LicencedProducts.getMaxNumberOfPBULicencedUsers(fp_stProductShortName);
			}
		try
			{
			int nRows = Utils.ExecutePreparedQuery(fp_PS, stCommand, null, data, columnNames);
				
			if(nRows>0)
				{
				// Get number of product users
				int nCurrentPBUUsageCount = 0;
				// The property name is "PBUCount" followed by the product short name, e.g. "ABC"
				// gives "PBUCountABC". A missing property counts as 0 users.
				String stCurrentPBUUsageCount = Utils.GetTableProperty(fp_PS, "TQServerProperties", "PBUCount" +String.valueOf(fp_stProductShortName));
				try
					{	
					if(stCurrentPBUUsageCount != null)
						{
						nCurrentPBUUsageCount = Integer.valueOf(stCurrentPBUUsageCount);
						}
					}	
				catch(NumberFormatException e)
					{
					stError = new StringBuffer();
					stError.append("Bad value indicated for property PBUCount").append(fp_stProductShortName).append(" in TQServerProperties table - ").append(nCurrentPBUUsageCount).append("\n").append(e.getMessage());
					if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
						TQDebug.TQLogger.severe(String.valueOf(stError));
					throw new HttpException(4008, String.valueOf(stError));						
					}
				finally
					{
					// This block also runs after the catch above has thrown. The stError check
					// keeps a second exception from replacing that first one. A stored count below
					// zero is rejected.
					if(stError==null && nCurrentPBUUsageCount<0)
						{
						stError = new StringBuffer();
						stError.append("Bad value indicated for property PBUCount").append(fp_stProductShortName).append(" in TQServerProperties table - ").append(nCurrentPBUUsageCount);
						if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
							TQDebug.TQLogger.severe(String.valueOf(stError));
						throw new HttpException(4008, String.valueOf(stError));
						}
					}
		
				if(-1!=nMaxPBUUsageForThisProduct)
					{		
					// Worked example: with a maximum of 10, a stored 9 becomes 10 and the licence
					// is assigned. A stored 10 assigns nothing and the method returns false.
					if(nCurrentPBUUsageCount < nMaxPBUUsageForThisProduct)
						{
						nCurrentPBUUsageCount++;
						
						// Write the new property back
						if(false == Utils.SetTableProperty(fp_PS, "TQServerProperties", "PBUCount" +String.valueOf(fp_stProductShortName), String.valueOf(nCurrentPBUUsageCount)))
							{
							stError = new StringBuffer();
							stError.append("Unable to update/insert property PBUCount").append(fp_stProductShortName).append(" in TQServerProperties table");
							if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
								TQDebug.TQLogger.severe(String.valueOf(stError));
							throw new HttpException(4002, String.valueOf(stError));
							}
						if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINEST))
							TQDebug.TQLogger.finest("TQServer RequestUseOfProduct: Set PBUCount" +String.valueOf(fp_stProductShortName) +"=" +Integer.toString(nCurrentPBUUsageCount));
						
						// The checksum property is rewritten after every counter change. Its
						// return value is not checked.
						Utils.SetTableProperty(fp_PS, "TQServerProperties", "Checksum", Utils.CalculateChecksum());
						
						// Use the product - assign a PBU Licence
						// Set the PBUFlag for the user for ALL courses for this product
						// IMPORTANT: Get all available courses for this product - NOTE possibility that
						//            course with same name as this course may not exist for other products...
						stCommand = "SELECT ShortCourse FROM TQProductsAndCourses WHERE ShortProduct=?";
						// The lists are reused, so they are cleared before the course query. The
						// rows read below then come only from that query.
						data.clear();
						columnNames.clear();
						nRows = Utils.ExecutePreparedQuery(fp_PS, stCommand, new Object [] {fp_stProductShortName}, data, columnNames);
						
						// A product with no courses is an error. The counter increment is rolled
						// back with it.
						if(nRows>0)
							{				
							for(int i=0; i<nRows; ++i)
								{
								String stShortCourseName = ((String [])data.get(i))[0];
								// One summary table exists per product and course, e.g. "ABC" +
								// "C1" gives "ABCC1Summary". Every course of the product is
								// flagged, so a later PBU check against any of its courses finds
								// the user.
								stCommand = new StringBuffer("UPDATE ").append(fp_stProductShortName).append(stShortCourseName).append("Summary SET PBUFlag='1' WHERE LoginID=?").toString();
								// No row updated means the user has no summary row for that
								// course. The throw leads to a rollback, which also undoes the
								// counter increment and any flags already set.
								if(Utils.ExecutePreparedUpdate(fp_PS, stCommand, new Object[]{fp_stLogonID}) <= 0)
									{
									stError = new StringBuffer();
									stError.append("Unable to update property \"PBUFlag\" for user ").append(fp_stLogonID).append(" in table ").append(fp_stProductShortName).append(stShortCourseName).append("Summary");
									if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
										TQDebug.TQLogger.severe(String.valueOf(stError));
									throw new HttpException(4002, String.valueOf(stError));										
									}				
								}
							
							// Commit here
							fp_PS.commit();
							// Marks the commit so that the finally block does not roll it back.
							bIsCommitted = true;
	
							bAutoAssignPBULicence = true;
							}
						else
							{
							stError = new StringBuffer();
							stError.append("Error while assigning PBU licence for ").append(fp_stProductShortName).append(" -  No courses available");
							if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE))
								TQDebug.TQLogger.severe(String.valueOf(stError));
							throw new HttpException(4002, String.valueOf(stError));					
							}
						}
					}	
				}
			}
		finally
			{
			// Any exit without a commit, whether a throw, no limit known or limit reached, rolls
			// back everything done on the caller's statement since its last commit.
			if(null!=fp_PS && false==bIsCommitted)
				fp_PS.rollback();
			}
		return bAutoAssignPBULicence;
		}	
		
	/**
	 * Decides the return code described below and records the result on the caller's identity.
	 * Codes 0 or above store the requested product and course. Negative codes release any
	 * full-mode product held and reset the identity to "none".
	 */
	private int requestUseOfProduct(Socket fp_ClientSocket, String fp_stProductShortName, String fp_stCourseShortName) throws HttpException
		{
		/**
		 Return codes tell the client the user's licence status and access rights to the requested course.
		 @return  O - use in full mode of a fully licenced course for the logon id ; 
		          1 - demos only of fully licenced courses available (concurrent licences exist but none available); (User is not PBU licenced for this product)
		          2 - No products have been licenced - demos only of unlicenced course available; 
		          3 - The installation signature of the machine running TQServer has changed - cannot launch a fully licenced course until this discrepancy is resolved.
		          4 - The course exists but is not PBU/Concurrently licenced: Demo only.
		          5 - The user holds a PBU licence for the product but has requested its use more than once and no concurrent licences are available: Demo only.
		          -1 - error - This code is never returned. Instead an exception is thrown.
		          -2 - default - demos only of unlicenced course available;
		          -5 - the requested product and/or course does not exist - error; 
   		          -6 - the requested course exists but is not visible to the user - error;    
		 */
		
		int nRetCode = -2; // Demo mode only - Unlicenced course - default is demo only
		// Stays -1 unless the user already holds this product in full mode or the increment below
		// is called. In the release calls, a licence model of 1 is passed as the PBU flag.
		int nLicenceModel = -1; // Default is none assigned in case of error. No need for current users.
		Identities.Identity identity = null;
		
		// Make an uncommitted prepared statement
		JDCPreparedStatement ps = new JDCPreparedStatement(false);
		try
			{
			synchronized(Httpd.sm_Identities)
				{
				// The identity is looked up by the client socket while holding the identities
				// lock. An unknown socket is an error, not a return code.
				identity = Httpd.sm_Identities.getIdentity(fp_ClientSocket);
				if(identity==null)
					throw new HttpException(4008, "Unknown identity invoking requestUseOfProduct() transaction");							
				}
			
			if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
				TQDebug.TQLogger.fine(String.valueOf(
					new StringBuffer(String.valueOf(identity.getLogonID()) + " at " + identity.getSocket().getInetAddress().getHostAddress() + ":" +identity.getSocket().getPort() + " requests use of " + String.valueOf(fp_stProductShortName) + "/" +String.valueOf(fp_stCourseShortName)))
					);	
			
			// Check that the requested product and course exists at all in the DB
			String stCommand = "SELECT ShortProduct, ShortCourse FROM TQProductsAndCourses WHERE ShortProduct=? AND ShortCourse=?";
			ArrayList data = new ArrayList(10), columnNames = new ArrayList(10);
			int nRows = Utils.ExecutePreparedQuery(ps, stCommand, new Object [] {fp_stProductShortName, fp_stCourseShortName}, data, columnNames);
					
			// If a ShortProduct/ShortCourse combination does not exist in the table, then it cannot be used at all
			if(nRows>0)
				{	
				// Table will have the ShortProduct & ShortCourse columns returned. The data is not needed
				// Check that the requested product and course is visible to the user
				boolean bIsVisible = false;
				// One visibility table exists per product and course, e.g. "ABC" + "C1" gives
				// "ABCC1CourseVisibility". Only the first row's Flag is read: "1" means visible,
				// and any other value means hidden.
				stCommand = new StringBuffer("Select Flag from ").append(fp_stProductShortName).append(fp_stCourseShortName).append("CourseVisibility where LoginID=?").toString();
				data.clear();
				columnNames.clear();
				nRows = Utils.ExecutePreparedQuery(ps, stCommand, new Object [] {identity.getLogonID()}, data, columnNames);
				
				// If a login/ShortProduct/ShortCourse combination does not exist in the CourseVisibility table,
				// then the visibility is taken from the entry for the user "default"
				if(nRows<=0)
					{
					data.clear();
					columnNames.clear();
					// Reuses the same statement text with the login "default" in place of the
					// user's login.
					nRows = Utils.ExecutePreparedQuery(ps, stCommand, new Object [] {"default"}, data, columnNames);
					// if nothing comes back here, the default is that the course IS visible
					// to the current user
					if(nRows<=0)	
						{
						bIsVisible = true;					
						}
					else
						{
						String [] visible = (String [])data.get(0);
						if(true==visible[0].equals("1"))
							bIsVisible = true;
						else
							bIsVisible = false;
						}
					}
				else
					{
					String [] visible = (String [])data.get(0);
					if(true==visible[0].equals("1"))
						bIsVisible = true;
					else
						bIsVisible = false;	
					}	
				
				if(true==bIsVisible)
					{
					String stCurrentProductShortName = identity.getShortProductName();
					String stCurrentCourseShortName = identity.getShortCourseName();
					String stCurrentProductUsageMode = identity.getProductUsageMode();
			
					// If the user is currently using (in Full mode, a different product)
					// then the current users for that product have to be decremented.
					// A user already using the same product keeps the licence already held.
					if(null!=stCurrentProductShortName && false == stCurrentProductShortName.equalsIgnoreCase("none") && stCurrentProductUsageMode!=null && true == stCurrentProductUsageMode.equalsIgnoreCase("full"))
						{
						// The product names are compared ignoring case. Only a different product
						// releases the licence held.
						if(false == stCurrentProductShortName.equalsIgnoreCase(fp_stProductShortName))
							{
							// Decrement the number of current users for the unused product and course
							synchronized(Httpd.sm_LicencedProducts)
								{
								// The identity is reset to "none" straight after the release.
								// Because of that, the release near the end of this method finds
								// no full-mode product and cannot decrement the same product a
								// second time.
								Httpd.sm_LicencedProducts.decrementNumberOfCurrentUsers(stCurrentProductShortName, (1==identity.getLicenceModel() ? true : false), identity.getLogonID());
								}
								
							identity.setShortProductName("none");
							identity.setShortCourseName("none");
	                		identity.setProductUsageMode("none");
	                		identity.setLicenceModel(-1);
							
							if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
								TQDebug.TQLogger.fine(
									String.valueOf(
										new StringBuffer(String.valueOf(identity.getLogonID()) + " at " + identity.getSocket().getInetAddress().getHostAddress() + ":" +identity.getSocket().getPort() + " has stopped using " + String.valueOf(stCurrentProductShortName) + "/" +String.valueOf(stCurrentCourseShortName) + " in " + stCurrentProductUsageMode + " mode"))
										);						
							
							}
						else
							{
							// The same product already used in full mode returns 0 and keeps the
							// licence model already held. No counter is incremented, and the
							// installation and licence checks below are skipped.
							nRetCode = 0;
							nLicenceModel = identity.getLicenceModel();
							
							if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
								TQDebug.TQLogger.fine(
									String.valueOf(
										new StringBuffer(String.valueOf(identity.getLogonID()) + " at " + identity.getSocket().getInetAddress().getHostAddress() + ":" +identity.getSocket().getPort() + " is already using " + String.valueOf(stCurrentProductShortName) + "/" +String.valueOf(stCurrentCourseShortName) + " in " + stCurrentProductUsageMode + " mode"))
										);						
							}
						}
					
					if(nRetCode!=0)	
						{
						// Check if the installation signature has changed
						if(true == Httpd.sm_bIsInstallationMoved)
							{
							// Cannot use currently licenced products - though the user may
							// have a PBU for a particular product / course set
							if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
								TQDebug.TQLogger.warning(
									String.valueOf(
										new StringBuffer("Installation signature has changed: " + identity.getLogonID() + " at " + identity.getSocket().getInetAddress().getHostAddress() + ":" +identity.getSocket().getPort() + " can use " + String.valueOf(fp_stProductShortName) + "," +String.valueOf(fp_stCourseShortName) + " in demo mode only"))
										);
							// This takes priority over any PBU flag, and no licence counter is
							// touched.
							nRetCode = 3;
							}
						else
							{
							// Check if the user is a PBU user for this product
							boolean bIsPBUUserForThisProduct = false;
							stCommand = new StringBuffer("Select PBUFlag from ").append(fp_stProductShortName).append(fp_stCourseShortName).append("Summary where LoginID=? and PBUFlag='1'").toString();
							data.clear();
							columnNames.clear();
							// The PBU flag is looked up only in the requested course's summary
							// table. Auto-assignment flags every course of the product.
							nRows = Utils.ExecutePreparedQuery(ps, stCommand, new Object [] {identity.getLogonID()}, data, columnNames);
			  				
			  				// If not PBU for this course, the "AutoAssignPBU" property in the
			  				// TQServerProperties table is checked for "true"
			  				if(nRows>0)
			  					bIsPBUUserForThisProduct = true;
			  				else		
			  					{
								stCommand = "SELECT PropertyValue FROM TQServerProperties WHERE PropertyName='AutoAssignPBU' AND PropertyValue='true'";
								nRows = Utils.ExecutePreparedQuery(ps, stCommand, null, data, columnNames);
				
								// Auto-assign a PBU licence only when the property is set to "true"
								if(nRows>0)
									{
									// Shares this method's statement. The commit or rollback done
									// inside it acts on that statement.
									bIsPBUUserForThisProduct = AutoAssignPBULicence(ps, identity.getLogonID(), fp_stProductShortName);
									}
			  					}

							synchronized(Httpd.sm_LicencedProducts)
								{
								// With no licenced products the result is 2, even for a PBU user.
								// Auto-assignment has already found no maximum in this case.
								if(true == Httpd.sm_LicencedProducts.isEmpty())
									{
									// Do NOT return an error since this is OK if no product licences
									// are required!!!
									// Just return a "try demo-mode products message"
									if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
										TQDebug.TQLogger.warning(
											String.valueOf(
												new StringBuffer("No licenced products exist: " + identity.getLogonID() + " at " + identity.getSocket().getInetAddress().getHostAddress() + ":" +identity.getSocket().getPort() + " can use " + String.valueOf(fp_stProductShortName) + "/" +String.valueOf(fp_stCourseShortName) + " in demo mode only"))
												);
									nRetCode = 2;
									}
								else
									{
									// If not a PBU user for this product then check that a concurrent
									// licence exists for the appropriate product. If not, then
									// default to Demo mode
									if(	false == bIsPBUUserForThisProduct && 
    								   	false == Httpd.sm_LicencedProducts.isProductConcurrentLicenced(fp_stProductShortName))
										{									
										// This is illegal - you are not PBU handled for this product
										// and the product has no concurrent licences. Force demo-only
										if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
											TQDebug.TQLogger.warning(
												String.valueOf(
													new StringBuffer("No concurrent licenses exist for " + String.valueOf(fp_stProductShortName) + ": Non PBU User " + identity.getLogonID() + " at " + identity.getSocket().getInetAddress().getHostAddress() + ":" +identity.getSocket().getPort() + " can use " + String.valueOf(fp_stProductShortName) + "/" +String.valueOf(fp_stCourseShortName) + " in demo mode only"))
													);
											nRetCode = 4;
										}
									else
										// If a PBU user for the product, or a concurrent licence exists then check
										// if next user is allowed in. Return concurrent licence error
										// if hard limit exceeded.
										{										
										// A returned 0 or 1 means the user was admitted in full
										// mode. Any other value means the user was refused: code 5
										// for a PBU user, code 1 otherwise. The returned value is
										// stored on the identity either way.
										nLicenceModel = Httpd.sm_LicencedProducts.incrementNumberOfCurrentUsers(fp_stProductShortName, bIsPBUUserForThisProduct, identity);
										// Not exceeded? Allow use of the licenced product in full mode for the current course.
										// A PBU user may have already used this product this session,
										// so a PBU licence does NOT mean unlimited use of a product
										// within one session
										
										if(0==nLicenceModel || 1==nLicenceModel)
						                    {
						                    if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
						    					TQDebug.TQLogger.fine(String.valueOf(new StringBuffer(String.valueOf(identity.getLogonID()) + " at " + identity.getSocket().getInetAddress().getHostAddress() + ":" +identity.getSocket().getPort() + " can use " + String.valueOf(fp_stProductShortName) + "/" +String.valueOf(fp_stCourseShortName) + " in full mode")));	
						                    nRetCode = 0;
						                    }
						                else
						                	if(bIsPBUUserForThisProduct)
						                		{
						                		// A user has been PBU handled for this product, yet
						                		// there are no concurrent licences remaining: demo mode
						                		if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
							    					TQDebug.TQLogger.fine(String.valueOf(new StringBuffer("A PBU Licence for ").append(fp_stProductShortName).append("/").append(fp_stCourseShortName).append(" exists for ").append(identity.getLogonID()).append(" at ").append(identity.getSocket().getInetAddress().getHostAddress()).append(":").append(identity.getSocket().getPort()).append(" however the user has requested use of the product more than once & there are no concurrent licences available. Product can only be used in Demo mode.") ));	
							                    nRetCode = 5;
						                		}
						                	else
						                		{
							                    if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
							    					TQDebug.TQLogger.fine(String.valueOf(new StringBuffer("Concurrent license for ").append(fp_stProductShortName).append("/").append(fp_stCourseShortName).append(" breached (").append(Httpd.sm_LicencedProducts.getNumberOfCurrentLicencedConcurrentUsers(fp_stProductShortName)).append(" of a maximum ").append(Httpd.sm_LicencedProducts.getMaxNumberOfConcurrentLicencedUsers(fp_stProductShortName)).append(" licenced concurrent users already logged on): ").append(identity.getLogonID()).append(" at ").append(identity.getSocket().getInetAddress().getHostAddress()).append(":").append(identity.getSocket().getPort()).append(" can use ").append(fp_stProductShortName).append("/").append(fp_stCourseShortName).append(" in demo mode only")));	
							                    nRetCode = 1;
						                		}
										}
									}
								}
							}
						}	
					}
				else
					{
		            if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
						TQDebug.TQLogger.warning(
							String.valueOf(
								new StringBuffer(String.valueOf(fp_stProductShortName) + "/" +String.valueOf(fp_stCourseShortName) + " exists but is not visible to " + identity.getLogonID() + " at " + identity.getSocket().getInetAddress().getHostAddress() + ":" +identity.getSocket().getPort() + " & so cannot be used in any mode")
								)
							);	
		            nRetCode = -6;
					}
				}
			else
				{
	            // A missing DB entry is a configuration error
	            if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.WARNING))
					TQDebug.TQLogger.warning(
						String.valueOf(
							new StringBuffer(String.valueOf(fp_stProductShortName) + "/" +String.valueOf(fp_stCourseShortName) + " does not exist in the database & so cannot be used by " + identity.getLogonID() + " at " + identity.getSocket().getInetAddress().getHostAddress() + ":" +identity.getSocket().getPort() + " in any mode")
							)
						);	
	            nRetCode = -5;
				}
			
			// Every code from 0 upwards, demo codes included, records the requested product and
			// course. Only code 0 sets the mode to "full".
			if(identity!=null && nRetCode>=0)
				{
	            // Store the requested product information
				identity.setShortProductName(fp_stProductShortName);
	    		identity.setShortCourseName(fp_stCourseShortName);
	    		identity.setProductUsageMode((0==nRetCode)?"full":"demo");
	    		identity.setLicenceModel(nLicenceModel);
				}
			else if(identity!=null)
				{
				String stCurrentProductShortName = identity.getShortProductName();
				String stCurrentProductUsageMode = identity.getProductUsageMode();
				if(null!=stCurrentProductShortName && false == stCurrentProductShortName.equalsIgnoreCase("none") && stCurrentProductUsageMode!=null && true == stCurrentProductUsageMode.equalsIgnoreCase("full"))
					{
					// Comparison here is case-sensitive, unlike the one above.
					if(false == stCurrentProductShortName.equals(fp_stProductShortName))
						{
						// Decrement the number of current users for the unused product and course
						synchronized(Httpd.sm_LicencedProducts)
							{
							Httpd.sm_LicencedProducts.decrementNumberOfCurrentUsers(stCurrentProductShortName, (1==identity.getLicenceModel() ? true : false), identity.getLogonID());
							}
						}
					
					if(TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE))
						TQDebug.TQLogger.fine(
							String.valueOf(
								new StringBuffer(String.valueOf(identity.getLogonID()) + " at " + identity.getSocket().getInetAddress().getHostAddress() + ":" +identity.getSocket().getPort() + " has stopped using " + String.valueOf(stCurrentProductShortName) + " in " + stCurrentProductUsageMode + " mode")
								)
							);						
					}
				
				// Negative codes always leave the identity holding no product, course or licence
				// model.
				identity.setShortProductName("none");
				identity.setShortCourseName("none");
				identity.setProductUsageMode("none");
				identity.setLicenceModel(-1);
				}			
			}
		finally
			{
			// Runs on every exit, including exceptions. Commits and rollbacks happen only inside
			// AutoAssignPBULicence.
			ps.close();
			ps = null;
			}        
		return nRetCode;
		}
	}
