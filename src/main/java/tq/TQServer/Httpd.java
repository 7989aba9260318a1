package tq.TQServer;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FileUtils;

import tq.TQServer.Extensions.DBCreate;
import tq.TQServer.Extensions.Utils;
import tq.TQServer.Services.Connections.Connections;
import tq.TQServer.Services.Identities.Identities;
import tq.TQServer.Services.JDCConnectionManager.JDCConnection;
import tq.TQServer.Services.JDCConnectionManager.JDCConnectionManager;
import tq.TQServer.Services.JDCConnectionManager.JDCPreparedStatement;
import tq.TQServer.Services.LicencedProducts.LicencedProducts;
import tq.TQServer.Services.MulticastSignal.MulticastSignal;
import tq.TQServer.Services.Startup.Startup;
import tq.TQServer.Services.TQProperties.TQProperties;
import tq.utils.RES;
import tq.utils.RunHelpThread;
import tq.utils.TQDebug;
import tq.utils.TQOptionPane;

/**
 * Services the HTTP requests of a single client socket in a thread
 * of its own. The static part of the class holds the server wide
 * state and the application entry point.
 */
public class Httpd implements Runnable{

  // A Socket which denotes an individual client
  protected Socket m_Client=null;

  // TQ properties
  public static TQProperties sm_TQProperties;

  // Directory path where writable data files are located.
  public static String sm_stVolatileDataDirectory;

  // The code base as determined and set by the Startup class.
  public static String sm_stAppCodeBase;

  // TQServer looks in this location for course metadata
  // descriptors.
  public static String sm_stResourcesBase;

  // The command line arguments that started the server
  protected static String[] sm_stCommandLine;

  // The Licenced products. These are the products in the Licences table
  // that are valid (ie. not expired)
  public static LicencedProducts sm_LicencedProducts;

  // The Identities. These are all the identities that are currently
  // logged on.
  public static Identities sm_Identities;

  // The Connections. These are all the connections with use counts
  public static Connections sm_Connections;

  // The thread that listens for multicast requests
  public static MulticastSignal sm_MulticastListen;

  // Whether the installation has been moved
  public static boolean sm_bIsInstallationMoved=false;

  // Whether TQServer is busy or idle. This information is passed back to
  // a client computer trying to authenticate.
  public static String  sm_stTQServerStatus = "busy";

  // The thread that listens for unicast requests
  public static HttpListen sm_UnicastListen=null;

  // Set once TQServer is initialised and ready to service requests
  public static volatile Boolean sm_bTQServerIsReady=Boolean.FALSE;

  // A flag that indicates if there has been a request to shutdown the
  // launching TQServer
  public static volatile Boolean sm_bShutdownStarted =Boolean.FALSE;

  // A singleton object that has the information that specifies the shutdown
  public static HttpShutdown sm_HttpShutdown=null;

  public static DBCreate sm_db=null;

  /**
   * Set by CheckUSB, stored in TQServerProperties at startup, and read again by shutdown.
   */
  public static boolean IsTQUSB = false;

  public static boolean FillSpace = false;

  /**
   * Free space in KB, last measured by CheckUSB after filling. It stays 0 unless filling was
   * requested.
   */
  public static long freedrivespace=0;
  public static String workingfolder;

  /**
   * The same ids in the forms each probe needs: with "0x" for text matching, and without it for
   * parsing as hex.
   */
  private static String TheIDVendor = "0x0718";
  private static String TheIDVendor2 = "0x718";
  private static String TheIDVendorNoX = "718";
  private static String TheIDProduct = "0x0693";
  private static String TheIDProductNoX = "0693";

  // The constructor that takes the socket of the client to service
  public Httpd(Socket client) {
    m_Client=client;
  }

  // Detects whether the program runs from a TQ USB drive by looking for
  // its vendor and product ids, and optionally fills the free space of
  // the working drive with a holding file.
  private static void CheckUSB(String ProgramFolder,String WorkingFolder,boolean CreateFill) {

    String os=System.getProperty("os.name");
    int off=-1;
    off=ProgramFolder.indexOf("file:///");
    if (off==0) {
      ProgramFolder=ProgramFolder.substring(8);
    } else {
      off=ProgramFolder.indexOf("file:");
      if (off==0) {
        ProgramFolder=ProgramFolder.substring(5);
      }
    }
    off=WorkingFolder.indexOf("file:///");
    if (off==0) {
      WorkingFolder=WorkingFolder.substring(8);
    } else {
      off=WorkingFolder.indexOf("file:");
      if (off==0) {
        WorkingFolder=WorkingFolder.substring(5);
      }
    }
    // "Windows..." has "indow" at index 1, so the test > 0 matches it. An empty folder string
    // makes charAt throw StringIndexOutOfBoundsException.
    if (os.indexOf("indow") > 0) {
      // make sure the String end in a separator
      if (WorkingFolder.charAt(WorkingFolder.length()-1) != '/' &&
        WorkingFolder.charAt(WorkingFolder.length()-1) != '\\') {
        WorkingFolder += "/";
      }
      if (ProgramFolder.charAt(ProgramFolder.length()-1) != '/' &&
        ProgramFolder.charAt(ProgramFolder.length()-1) != '\\') {
        ProgramFolder+="/";
      }

      ProgramFolder=ProgramFolder.replace('/','\\');
      ProgramFolder=ProgramFolder.replaceAll("[\\\\]+", "\\\\");

      WorkingFolder=WorkingFolder.replace('/','\\');
      WorkingFolder=WorkingFolder.replaceAll("[\\\\]+", "\\\\");
    }
    File workingDir=new File(WorkingFolder);
    // Old result files in both the working folder and the current directory are removed first, so
    // a result left from an earlier run cannot be read as this run's.
    File resultFile=new File(WorkingFolder+"tqcd_res");
    resultFile.delete();
    resultFile=new File("tqcd_res");
    resultFile.delete();
    resultFile=null;
    long offset=0;
    // Only a match in the probe output sets this back to true, so any failure leaves it false.
    IsTQUSB=false;
    try {
      if (os.toLowerCase().indexOf("mac os")>=0) {
        String c = "./CDBin "+TheIDVendor+" "+TheIDProduct;
        Process p = Runtime.getRuntime().exec(c);
        RunHelpThread r = new RunHelpThread(p,"tqcd_res");
        r.start();
        try {
          p.waitFor();
        } catch (InterruptedException e) {
        }
        // After the process ends, the helper thread gets up to 50 seconds before tqcd_res is read.
        r.join(50000);
        resultFile=new File("tqcd_res");
        if (resultFile.isFile()) {
          FileInputStream fis = new FileInputStream(resultFile);
          // An empty result file leaves IsTQUSB false. One read takes at most 100000 bytes.
          if(fis.available()>0) {
            byte[] b = new byte[100000];
            int len=fis.read(b);
            String s = new String(b,0,len);
            s=s.toLowerCase();
            // The output has been lower-cased so that it matches the lower-case hex constants. The
            // vendor id is tried both with and without its leading zero.
            if ((s.indexOf(TheIDVendor)>=0)||(s.indexOf(TheIDVendor2)>=0)) {
              if (s.indexOf(TheIDProduct)>=0) {
                // TQ for sure have this volume...
                IsTQUSB=true;
              }
            }
          }
          fis.close();
        } else {
          TQDebug.TQLogger.severe("no file");
          return;
        }
      } else if (os.indexOf("indow") > 0) {
        resultFile=new File("tqcd_res");
        // The offset is assigned inside this expression, and the relative-path branches below
        // reuse it, so it must be set here even when c is replaced. Math.random()*8 lies in [0,8);
        // after rounding and adding one, offset is 1 to 9.
        String c="\""+ProgramFolder+"cd.exe\" "+Long.toString(offset=Math.round((Math.random()*8))+1);
        if (ProgramFolder.startsWith(".")) {
          c="cd.exe "+Long.toString(offset);
        }
        workingDir=new File(ProgramFolder);
        Process p;
        if (ProgramFolder.startsWith(".")) {
          String[] cmd={"cmd","/c","cd.exe","1"};
          cmd[3]=Long.toString(offset);
          // Windows 98 and Me use the "command" shell in place of cmd.
          if ((os.indexOf("98")>0)||(os.indexOf("Me")>0)) {
            cmd[0]="command";
          } else {
            cmd[0]="cmd";
          }
          p=Runtime.getRuntime().exec(cmd);
        } else {
          if ((os.indexOf("98")>0)||(os.indexOf("Me")>0)) {
            p=Runtime.getRuntime().exec("command /c "+c,null,workingDir);
          } else {
            p=Runtime.getRuntime().exec("cmd /c "+c,null,workingDir);
          }
        }
        p.waitFor();
        // The result is read from the folder where cd.exe ran.
        if (ProgramFolder.startsWith(".")) {
          resultFile=new File("tqcd_res");
        } else {
          resultFile=new File(ProgramFolder+"tqcd_res");
        }
        if (resultFile.isFile()) {
          FileInputStream fis = new FileInputStream(resultFile);
          if(fis.available()>0) {
            byte[] b = new byte[200];
            int len=fis.read(b);
            String s = new String(b,0,len);
            boolean continuing=true;
            // the result holds pairs of hex ids, each shifted by the offset
            while(s.length()>2) {
              // strip off any leading spaces
              if (s.charAt(0)==' ') {
                s=s.substring(1);
              }
              if (s.length()<3) {
                break;
              }
              int i=s.indexOf(' ');
              String n=s.substring(0,i);
              s=s.substring(i+1);
              long vendorid=Long.parseLong(n,16)-offset;

              i=s.indexOf(' ');
              n=s.substring(0,i);
              s=s.substring(i+1);
              long productid=Long.parseLong(n,16)-offset;
              // Both sides are compared as numbers, so leading zeros in the tokens do not matter.
              if (vendorid==Integer.parseInt(TheIDVendorNoX,16)) {
                if (productid==Integer.parseInt(TheIDProductNoX,16)) {
                  // we can be 100% confident
                  IsTQUSB=true;
                }
              }



            }
          }
          fis.close();
        } else {
          TQDebug.TQLogger.severe("no file");
          return;
        }
      } else if (os.indexOf("inux") > 0) {
        String c = "lsusb -v";
        Process p = Runtime.getRuntime().exec(c);
        BufferedInputStream in = new BufferedInputStream(p.getInputStream());
        BufferedInputStream err = new BufferedInputStream(p.getErrorStream());
        // need to close the output
        p.getOutputStream().close();

        p.waitFor();
        String s="";
        int len2=0;
        byte[] buffer = new byte[50024];

        len2=err.read(buffer);
        if (len2>0) {
          s = new String(buffer,0,len2);
        }
        buffer = new byte[50024];
        len2=in.read(buffer);
        if (len2>0) {
          String s2 = new String(buffer,0,len2);
          s+=s2;
        }
        s=s.toLowerCase();
        if ((s.indexOf(TheIDVendor)>=0)||(s.indexOf(TheIDVendor2)>=0)) {
          if (s.indexOf(TheIDProduct)>=0) {
            // TQ for sure have this volume...
            IsTQUSB=true;
          }
        }
      }
    } catch(Exception e) {
      TQDebug.TQLogger.severe(e.getMessage());
    }
    // This runs after every branch, except the early returns for a missing result file, which skip
    // this cleanup and the fill step.
    resultFile=new File(WorkingFolder+"tqcd_res");
    resultFile.delete();
    resultFile=new File("tqcd_res");
    resultFile.delete();
    resultFile=null;
    if (CreateFill) {
      try {
        freedrivespace=FileSystemUtils.freeSpaceKb(WorkingFolder);
        workingfolder=WorkingFolder;
        if (freedrivespace>200) {
          // we will build up to the highest possible space
          // with a holding file on the USB drive...
          resultFile=new File(WorkingFolder+"/data2/a0.mpl");
          if (!resultFile.exists()) {
            resultFile.createNewFile();
          }
          FileOutputStream out=new FileOutputStream(resultFile,true);

          char[] buff=new char[1023];
          BufferedWriter awriter=new BufferedWriter(new OutputStreamWriter(out,"8859_1"));
          // Each write of 1023 zero chars is 1023 bytes in ISO-8859-1, and freedrivespace is in
          // KB, so about 90 KB stays free. For example, with 1000 KB free, 910 writes add 930,930
          // bytes. When 90 KB or less is free, the loop writes nothing.
          for (long j=0;j<(freedrivespace-90);j++) {
            awriter.write(buff);
          }
          // Free space is measured again before each of the later passes, and each pass writes
          // toward the same margin of about 90 KB.
          freedrivespace=FileSystemUtils.freeSpaceKb(WorkingFolder);
          for (long j=0;j<(freedrivespace-90);j++) {
            awriter.write(buff);
          }
          freedrivespace=FileSystemUtils.freeSpaceKb(WorkingFolder);
          for (long j=0;j<(freedrivespace-90);j++) {
            awriter.write(buff);
          }
          // finished with the a0.mpl overflow of the writable drive
          awriter.close();
          out.close();

        } else {
          // delete a file to give us some minimal breathing space
          if (freedrivespace<50) {
            // Below 50 KB, only the first existing file from a1.mpl to a63.mpl is deleted; a0.mpl
            // is never deleted here.
            for (int i=1;i<64;i++) {
              File file=new File(WorkingFolder+"/data2/a"+Integer.toString(i)+".mpl");
              if (file.exists()) {
                file.delete();
                break;
              }
            }
          }
          resultFile=new File(WorkingFolder+"/data/tqdb2.script");
          if (resultFile.exists()) {
            resultFile.delete();
          }
          return;
        }
      } catch (IOException e) {
      }
    }
  }

  private static void SetDBFilePermissions() {
    String os=System.getProperty("os.name");
    // A result of -1 or 0 here means the OS is not Windows.
    if (os.indexOf("indow") <=0) {
      try {
        Process p = Runtime.getRuntime().exec("sh resetperms");
        try {
          p.waitFor();
        } catch (InterruptedException e) {
        }
      } catch (IOException e) {
      }
    }
  }

  // Here we are going to kill the current process..
  public static void shutdown(int exitCode) {
    String os=System.getProperty("os.name");

    // The database is wound down first; the copy of tqdb.script below is taken after it.
    JDCConnectionManager.DBWindUp();
    SetDBFilePermissions();
    if (FillSpace) {
      try {
        // workingfolder is used here with "data/..." appended directly, so it needs a trailing
        // separator. CheckUSB adds one only on Windows.
        File sourceFile = new File(workingfolder+"data/tqdb.script");
        File backupFile = new File(workingfolder+"data/tqdb2.script");
        // freedrivespace is in KB and was last measured when the drive was filled at startup; the
        // script size is converted to KB to compare with it.
        if (freedrivespace>(sourceFile.length()/1024)) {
          FileUtils.copyFile(sourceFile, backupFile);
        }
      } catch (IOException e) {
      }
    }
    if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE)) {
      TQDebug.TQLogger.severe("TQServer Shutting Down");
    }
    if (IsTQUSB) {
      // linux
      if (os.indexOf("nux")>0) {
        try {
          // The sync process is started and not waited on before System.exit.
          Runtime.getRuntime().exec("sh DoSync");
        } catch(IOException e) {}
      }
    }
    System.exit(exitCode);
  }


  /** Processes HTTP requests and closes the connection */
  public void run() {
    // Each pass of the loop serves one request on the same connection. The loop ends on shutdown
    // or on any exception.
    boolean bIsLoggedOn=false;
    boolean bThisThreadInitiatedShutdown=false;
    try {
      while(!sm_bShutdownStarted) {
        HttpInputStream httpIn = new HttpInputStream(m_Client, m_Client.getInputStream());
        httpIn.setHeader("logged-on", String.valueOf(bIsLoggedOn));

        HttpProcessor processor = getProcessor(httpIn);

        // Boolean.valueOf gives false for a missing header. The logon state lives only in this
        // thread: it is carried from request to request through the "logged-on" header and read
        // back after getProcessor has parsed the request.
        bIsLoggedOn=Boolean.valueOf(httpIn.getHeader("logged-on"));

        HttpOutputStream httpOut = new HttpOutputStream(m_Client.getOutputStream(), httpIn);

        // Set only while the request is being processed, so code reached from the processor can
        // find this socket.
        GlobalData.CurrentClient.set(m_Client);
        processor.processRequest(httpOut);
        GlobalData.CurrentClient.set(null);
        httpOut.flush();

        // check if this connection requested of a shutdown
        bThisThreadInitiatedShutdown=Boolean.valueOf(httpIn.getHeader("shutdown"));
      }
    } catch (HttpException ex) {
      if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
        TQDebug.TQLogger.severe("HttpException thrown - "+ex.getMessage());
        TQDebug.printStackTrace(ex);
      }
    } catch (SocketException ex) {
      if (!m_Client.isClosed()) {
        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
          TQDebug.TQLogger.severe("SocketException thrown. Connection reset by peer ???");
          TQDebug.printStackTrace(ex);
        }
      }
    } catch (IOException ex) {
      if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
        TQDebug.TQLogger.severe("IOException thrown. Connection reset by peer ???");
        TQDebug.printStackTrace(ex);
      }
    } catch (RuntimeException ex) {
      if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
        TQDebug.TQLogger.severe("RuntimeException thrown.");
        TQDebug.printStackTrace(ex);
      }
      // disconnect if a runtime exception has been thrown
    } catch (Exception ex) {
      if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
        TQDebug.TQLogger.severe("General Exception thrown.");
        TQDebug.printStackTrace(ex);
      }
    } catch (OutOfMemoryError e) {
      if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
        TQDebug.TQLogger.severe("!!!!!!!!Catastrophic JVM failure - OutOfMemoryError: "+e.getMessage());
        TQDebug.printStackTrace(e);
      }
    } catch (VirtualMachineError e) {
      if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
        TQDebug.TQLogger.severe("!!!!!!!!Catastrophic JVM failure - VirtualMachineError: "+e.getMessage());
        TQDebug.printStackTrace(e);
      }
    } catch (Error e) {
      if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
        TQDebug.TQLogger.severe("!!!!!!!!Catastrophic JVM failure: "+e.getMessage());
        TQDebug.printStackTrace(e);
      }
    } finally {

      Identities.Identity identity;
      String stProductName;
      String stProductUsageMode;

      if (bIsLoggedOn) {
        // sm_LicencedProducts is locked while sm_Identities is held. Code that takes both locks
        // should take them in this same order.
        synchronized (sm_Identities) {
          // The logged on identity
          identity = sm_Identities.getIdentity(m_Client);

          if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO)) {
            TQDebug.TQLogger.info ("" + identity.getLogonID() + " (at " +
              m_Client.getInetAddress().getHostAddress()+":"+m_Client.getPort() +
            ") is logging off");
          }

          stProductName=identity.getShortProductName();
          stProductUsageMode=identity.getProductUsageMode();
          if (null != stProductName && 0 != stProductName.length()) {
            // If the product wasn't an invalid product nor a demo product then decrement the
            // number of current users
            if (null != stProductUsageMode) {
              // A null usage mode, "none" and "demo" leave the user count alone, so only the other
              // modes are counted down.
              if (false == stProductUsageMode.equalsIgnoreCase("none") && false == stProductUsageMode.equalsIgnoreCase("demo")) {
                synchronized (sm_LicencedProducts) {
                  sm_LicencedProducts.decrementNumberOfCurrentUsers (stProductName, identity.getLicenceModel()==1, identity.getLogonID());
                }
              }
            }
          }

          // Remove the identity from the server
          sm_Identities.removeIdentity(m_Client);
        }
      }

      // Release any connections associated with this client
      // Note that for a non-logged on client, it doesn't really matter
      // whether there were connections associated with this client.
      GlobalData.CurrentClient.set(m_Client);
      // forceCleanupForThisClient finds the client through the CurrentClient thread local, which
      // is why that value is set around this call.
      JDCConnection.forceCleanupForThisClient();
      GlobalData.CurrentClient.set(null);

      // Close client socket down
      try {
        m_Client.close();
      } catch (IOException e) {}

      // Remove this client (connection) from the list of "connected" clients
      // Note that for a non-logged on client, it doesn't really matter
      // whether it were in the list
      synchronized (sm_Connections) {
        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.FINE)) {
          // Socket.getInetAddress and getPort still return the remote end after close, so this log
          // line works after the socket has been closed above.
          TQDebug.TQLogger.fine("Dropping connection to " +
            m_Client.getInetAddress().getHostAddress()+":"+
            m_Client.getPort());
        }
        sm_Connections.removeConnection (m_Client);
      }

      // If this thread initiated an application shutdown, notify the thread
      // that is waiting for this to resume operation. The waiters hold the flag's
      // value from before the shutdown, Boolean.FALSE.
      if (bThisThreadInitiatedShutdown) {
        // notifyAll needs the monitor of the same object the waiters hold. That object is the
        // shared Boolean.FALSE constant, so any other code that synchronizes on Boolean.FALSE uses
        // this same lock.
        synchronized (Boolean.FALSE) {
          Boolean.FALSE.notifyAll();
        }
      }
    }
  }

  protected HttpProcessor getProcessor(HttpInputStream httpIn) throws IOException, SocketException {

    try {
      // HttpException is itself an HttpProcessor. Errors are therefore returned to run() as the
      // processor that writes the error response, while socket and I/O failures are rethrown so
      // that run() ends the connection.
      httpIn.readRequest();

      // Java class requests
      if (httpIn.getPath().startsWith("/class-bin/")) { return new HttpClass(httpIn); }

      // Unsupported request
      return new HttpException(501, ": " + httpIn.getPath());
    }
    catch (HttpException ex) {
      // This indicates a runtime exception related to HTTP error like a HTTP 400 Bad Request
      return ex;
    }
    catch (SocketException ex) {
      // This indicates a runtime exception related to socket communication
      throw new SocketException(ex.getMessage());
    }
    catch (IOException ex) {
      // This indicates a runtime exception related to I/O
      throw new IOException(ex.getMessage());
    }
    catch (Exception ex) {
      // This indicates a runtime exception related to some internal server error
      // We want to return some explanation to the browser.
      StringWriter trace = new StringWriter();
      // The stack trace text becomes the body of the 500 response.
      ex.printStackTrace(new PrintWriter(trace, true));
      trace.flush();

      return new HttpException(500, trace.toString());
    }
  }

  // Parses df output and returns false when the available space is below 2000000 bytes
  private static boolean CheckUnix(String s) {
    int i=s.indexOf("-blocks");
    int blocksize=256;
    // Output without a block-size header counts as enough space.
    if (i<0) {
      // no check for you
      return true;
    }
    try {
      int k=i;
      while (k>0) {
        if (s.charAt(k)==' ') {
          break;
        }
        k--;
      }
      if (k>0) {
        // This reads the df header lower-cased. "1k-blocks" gives 1024*1 = 1024 bytes per block,
        // and "512-blocks" gives 512.
        if (s.substring(i-1,i).compareTo("k")==0) {
          // block size given in kilobytes
          blocksize=1024*Integer.parseInt(s.substring(k+1,i-1));
        } else {
          // block size given in bytes
          blocksize=Integer.parseInt(s.substring(k+1,i));
        }
        i=s.indexOf('\n');
        // find the percentage column on the first data line
        i=s.indexOf("%",i);
        if (i>=0) {
          // gets the right hand column of numbers
          // adjust off of the "XX%"
          i=i-4;
          // skip spaces
          while ((i>0)&&(s.charAt(i)==' ')) {
            i--;
          }
          if (i>0) {
            k=i-1;
            while (k>0) {
              if (s.charAt(k)==' ') {
                break;
              }
              k--;
            }
            if (k>0) {
              int numblocks=Integer.parseInt(s.substring(k+1,i+1));
                // The product is taken as a long, so a large block count times the block size
                // cannot overflow. For example, 1000 blocks of 1024 bytes is 1,024,000, which is
                // below 2,000,000, so this returns false. A count that overflows parseInt throws,
                // and the check then returns true.
                if ((numblocks>0)&&(((long)numblocks*blocksize)<2000000)) {
                  return false;
                }
            }
          }
        }
      }
    } catch (Exception e) {
      TQDebug.TQLogger.severe("check failed="+e.getMessage());
    }
    return true;
  }

  private static boolean CheckDiskSpace(String ProgramFolder,String WorkingFolder) {
    // linux - use df
    // windows - use dir
    String os=System.getProperty("os.name");
    boolean result=true;
    int off=-1;

    off=ProgramFolder.indexOf("file:///");
    if (off==0) {
      ProgramFolder=ProgramFolder.substring(8);
    } else {
      off=ProgramFolder.indexOf("file:");
      if (off==0) {
        ProgramFolder=ProgramFolder.substring(5);
      }
    }
    off=WorkingFolder.indexOf("file:///");
    if (off==0) {
      WorkingFolder=WorkingFolder.substring(8);
    } else {
      off=WorkingFolder.indexOf("file:");
      if (off==0) {
        WorkingFolder=WorkingFolder.substring(5);
      }
    }
    if (os.indexOf("indow") > 0) {
      // make sure the String end in a separator
      if (WorkingFolder.charAt(WorkingFolder.length()-1) != '/' &&
        WorkingFolder.charAt(WorkingFolder.length()-1) != '\\') {
        WorkingFolder += "/";
      }
      if (ProgramFolder.charAt(ProgramFolder.length()-1) != '/' &&
        ProgramFolder.charAt(ProgramFolder.length()-1) != '\\') {
        ProgramFolder+="/";
      }

      ProgramFolder=ProgramFolder.replace('/','\\');
      ProgramFolder=ProgramFolder.replaceAll("[\\\\]+", "\\\\");

      WorkingFolder=WorkingFolder.replace('/','\\');
      WorkingFolder=WorkingFolder.replaceAll("[\\\\]+", "\\\\");
    }
    File workingDir=new File(WorkingFolder);
    File resultFile=new File(WorkingFolder+"df_res");
    resultFile.delete();
    resultFile=new File("df_res");
    resultFile.delete();
    resultFile=null;
    try {
      if (os.toLowerCase().indexOf("mac os")>=0) {
        String c = "df "+System.getProperty("user.dir");
        Process p = Runtime.getRuntime().exec(c);
        RunHelpThread r = new RunHelpThread(p,"df_res");
        r.start();
        try {
          p.waitFor();
        }
        catch (InterruptedException e) {}
        r.join(50000);
        resultFile=new File("df_res");
        if (resultFile.isFile()) {
          FileInputStream fis = new FileInputStream(resultFile);
          if(fis.available()>0) {
            byte[] b = new byte[100000];
            int len=fis.read(b);
            String s = new String(b,0,len);
            s=s.toLowerCase();
            result=CheckUnix(s);
          }
          fis.close();
        } else {
          TQDebug.TQLogger.severe("no file");
          return true;
        }
      } else if (os.indexOf("indow") > 0) {
        resultFile=new File("df_res");
        Process p;
        if (ProgramFolder.startsWith(".")) {
          // The "> df_res" redirection is done by the shell, which is why dir runs under cmd or
          // command.
          String[] cmd={"cmd","/c","dir",System.getProperty("user.dir"),">","df_res"};
          if ((os.indexOf("98")>0)||(os.indexOf("Me")>0)) {
            cmd[0]="command";
          } else {
            cmd[0]="cmd";
          }
          p=Runtime.getRuntime().exec(cmd);
        } else {
          String c="dir"+" "+System.getProperty("user.dir")+" > df_res";
          if ((os.indexOf("98")>0)||(os.indexOf("Me")>0)) {
            p=Runtime.getRuntime().exec("command /c "+c,null,workingDir);
          } else {
            p=Runtime.getRuntime().exec("cmd /c "+c,null,workingDir);
          }
        }
        p.waitFor();
        if (ProgramFolder.startsWith(".")) {
          resultFile=new File("df_res");
        } else {
          resultFile=new File(WorkingFolder+"df_res");
        }
        if (resultFile.isFile()) {
          FileInputStream fis = new FileInputStream(resultFile);
          if(fis.available()>0) {
            byte[] b = new byte[20000];
            int len=fis.read(b);
            String s = new String(b,0,len);
            // This parses a line like "2 Dir(s)  12,345,678 bytes free" into 12345678. The match
            // is case-sensitive because s is not lower-cased here.
            int i=s.indexOf("Dir(s)");
            long free=0;
            if (i<0) {
              // no check for you
              return true;
            }
            // This skips the 6 characters of "Dir(s)" plus one more.
            i+=7;
            while (i<len) {
              if (s.charAt(i)!=' ') {
                break;
              }
              i++;
            }
            if (i>=len) {
              return true;
            }
            // read the free byte count, skipping thousands separators
            while (i<len) {
              if (s.charAt(i)==' ') {
                break;
              }
              if (s.charAt(i)!=',') {
                // Any other non-digit, such as a '.' separator, makes parseInt throw. The catch
                // below then returns the default result, true.
                free=free*10+Integer.parseInt(s.substring(i,i+1));
              }
              i++;
            }
            if (free<2000000) {
              return false;
            }
          }
          fis.close();
        } else {
          TQDebug.TQLogger.severe("no file");
          return true;
        }
      } else if (os.indexOf("inux") > 0) {
        String c = "df "+System.getProperty("user.dir");
        Process p = Runtime.getRuntime().exec(c);
        BufferedInputStream in = new BufferedInputStream(p.getInputStream());
        BufferedInputStream err = new BufferedInputStream(p.getErrorStream());
        // need to close the output
        p.getOutputStream().close();

        p.waitFor();
        String s="";
        int len2=0;
        byte[] buffer = new byte[50024];

        len2=err.read(buffer);
        if (len2>0) {
          s = new String(buffer,0,len2);
        }
        buffer = new byte[50024];
        len2=in.read(buffer);
        if (len2>0) {
          String s2 = new String(buffer,0,len2);
          s+=s2;
        }
        s=s.toLowerCase();
        result=CheckUnix(s);
      }
    } catch(Exception e) {
      TQDebug.TQLogger.severe(e.getMessage());
    }
    resultFile=new File(WorkingFolder+"df_res");
    resultFile.delete();
    resultFile=new File("df_res");
    resultFile.delete();
    resultFile=null;
    return result;
  }

  public static void main(String[] args) throws IOException {

    StringBuffer stErrorString = new StringBuffer (100);
    boolean bOK;
    sm_stCommandLine=args;

    // Process server command line args
    bOK = Startup.getOptions(args, stErrorString);
    if (!bOK) {
      System.out.println(stErrorString);
      System.out.println("TQServer Shutting down");

      // Notify shutdown
      JOptionPane.showMessageDialog(null, RES.s("TQServer is unable to start")+"\r\n" +
          stErrorString, RES.s("TQServer shutting down"), JOptionPane.ERROR_MESSAGE);
      System.exit(-1);
    }

    // Setup the custom debugging to be used by TQServer if required
    bOK = Startup.setupLogging("TQServer", stErrorString);
    if (!bOK) {
      System.out.println(stErrorString);
      System.out.println("TQServer Shutting down");

      // Notify shutdown
      JOptionPane.showMessageDialog(null, RES.s("TQServer is unable to start")+"\r\n" +
          stErrorString, RES.s("TQServer shutting down"), JOptionPane.ERROR_MESSAGE);
      System.exit(-1);
    }
    // Read the TQ properties
    bOK = Startup.InitialiseTQProperties(stErrorString);
    // Non-fatal text from InitialiseTQProperties is logged even when it succeeds.
    if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO) &&
      stErrorString.length() != 0) {
      TQDebug.TQLogger.info(stErrorString.toString());
    }

    if (!bOK) {
      if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
        TQDebug.TQLogger.severe("TQServer Shutting down");
      }
      // Notify shutdown
      JOptionPane.showMessageDialog(null, RES.s("TQServer is unable to start")+"\r\n" +
          stErrorString, RES.s("TQServer shutting down"), JOptionPane.ERROR_MESSAGE);
      System.exit(-1);
    }
    // This relies on InitialiseTQProperties having set sm_TQProperties when it succeeds.
    sm_TQProperties.listAllPropertiesToDebug();

    // Create the identities managed by TQServer
    Startup.CreateIdentities(stErrorString);

    // Create the connection manager used by TQServer
    Startup.CreateConnections(stErrorString);

    // Create a UnicastRequestListener thread
    bOK = Startup.unicastListen(stErrorString);
    if (!bOK) {
      if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
        TQDebug.TQLogger.severe("Unrecoverable condition. Unable to establish a ServerSocket for a unicast TCP listen");
        TQDebug.TQLogger.severe("TQServer Shutting down");
      }
      // Notify shutdown
      JOptionPane.showMessageDialog(null, RES.s("TQServer is unable to start")+"\r\n" +
          stErrorString, RES.s("TQServer shutting down"), JOptionPane.ERROR_MESSAGE);
      System.exit(-1);
    }

    if (!sm_TQProperties.getBoolean("SingleMachine")) {
      // Create a MulticastRequestListener thread
      bOK = Startup.multicastListen(stErrorString);
      if (!bOK) {
        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
          TQDebug.TQLogger.severe("Unrecoverable condition. Unable to establish a MulticastSocket for a multicast UDP listen");
          TQDebug.TQLogger.severe("TQServer Shutting down");
        }

        // Notify shutdown
        JOptionPane.showMessageDialog(null, RES.s("TQServer is unable to start")+"\r\n" +
            stErrorString, RES.s("TQServer shutting down"), JOptionPane.ERROR_MESSAGE);
        System.exit(-1);
      }
      if (System.getProperty("os.name").toLowerCase().startsWith("mac os")) {
        // The TERM handler is installed only on Mac OS and only when SingleMachine is not set.
        TerminationSignalHandler.install("TERM");
      }
    }

    // Check for the TQ USB drive before the database is built
    if (sm_TQProperties.getBoolean("CheckDrive",false)) {
      if (sm_TQProperties.getBoolean("SingleMachine",false)) {
        // FillSpace is assigned only here, and only when both CheckDrive and SingleMachine are
        // set; otherwise it stays false and shutdown makes no copy.
        CheckUSB(sm_stAppCodeBase,sm_stVolatileDataDirectory,
          FillSpace=sm_TQProperties.getBoolean("MakeDrive",false));
      }
    }

    // Create the JDBC connection pool used by TQServer
    bOK = Startup.CreateJDBCConnectionPool(stErrorString);
    if (!bOK) {
      if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
        TQDebug.TQLogger.severe(stErrorString.toString());
        TQDebug.TQLogger.severe("TQServer Shutting down");
      }
      // Notify shutdown
      JOptionPane.showMessageDialog(null, RES.s("TQServer is unable to start")+"\r\n" +
          stErrorString, RES.s("TQServer shutting down"), JOptionPane.ERROR_MESSAGE);
      System.exit(-1);
    }

    // update the properties table to have the IsTQUSB boolean set...
    JDCPreparedStatement ps=null;
    try {
      ps=new JDCPreparedStatement(false);
      if (ps!=null) {
        if (IsTQUSB) {
          Utils.SetTableProperty(ps,"TQServerProperties","IsTQUSB","true");
        } else {
          Utils.SetTableProperty(ps,"TQServerProperties","IsTQUSB","false");
        }
        ps.commit();
        ps.close();
        ps=null;
      }
    } catch (HttpException e) {
      TQDebug.TQLogger.severe(e.getMessage());
      // give the statement and its pooled connection back
      if (ps!=null) {
        try {
          ps.close();
        } catch (HttpException e2) {
          TQDebug.TQLogger.severe(e2.getMessage());
        }
      }
    }

    // the disk is full
    if (IsTQUSB&&(FileSystemUtils.freeSpaceKb(sm_stVolatileDataDirectory)<50)) {
      TQOptionPane.showError(RES.s("NoSpace"),RES.s("TQServer"));
      System.exit(-1);
    }

    // This class will build the TQ tables in TQDB and populate them
    // as necessary if they're empty.
    // The connections it needs come from the TQ JDBC connections pool
    // that is created directly above.
    sm_db = new DBCreate(sm_stAppCodeBase);
    bOK = sm_db.init (stErrorString);
    if (!bOK) {
      if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
        TQDebug.TQLogger.severe(stErrorString.toString());
        TQDebug.TQLogger.severe("TQServer Shutting down");
      }
      // Notify shutdown
      JOptionPane.showMessageDialog(null, RES.s("TQServer is unable to start")+"\r\n" +
          stErrorString, RES.s("TQServer shutting down"), JOptionPane.ERROR_MESSAGE);
      System.exit(-1);
    }


    // The three build steps share a single commit after the last one. A failure in any of them
    // calls rollback instead, and the server exits whether or not the rollback succeeds.
    bOK = sm_db.CreateTQSystemTables(stErrorString);
    if (!bOK) {
      // Clean up TQDB of whatever has been just created.
      // This is a last ditch attempt at TQServer providing
      // consistency for all the tables.
      StringBuffer stRollbackErrorString = new StringBuffer (100);
      bOK = sm_db.rollback (stRollbackErrorString);
      if (!bOK) {
        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
          TQDebug.TQLogger.severe(stRollbackErrorString.toString());
          TQDebug.TQLogger.severe("Failed to rollback changes to TQDB");
        }
      }
      if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
        TQDebug.TQLogger.severe("TQServer Shutting down");
      }
      // Notify shutdown
      JOptionPane.showMessageDialog(null, RES.s("TQServer is unable to start")+"\r\n" +
          stErrorString, RES.s("TQServer shutting down"), JOptionPane.ERROR_MESSAGE);
      System.exit(-1);
    }

    if (!sm_db.CreateCourseTables(sm_stAppCodeBase, sm_stResourcesBase, stErrorString)) {
      // Clean up TQDB of whatever has been just created.
      // This is a last ditch attempt at TQServer providing
      // consistency for all the tables.
      StringBuffer stRollbackErrorString = new StringBuffer (100);
      bOK = sm_db.rollback (stRollbackErrorString);
      if (!bOK) {
        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
          TQDebug.TQLogger.severe(stRollbackErrorString.toString());
          TQDebug.TQLogger.severe("Failed to rollback changes to TQDB");
        }
      }
      if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
        TQDebug.TQLogger.severe("TQServer Shutting down");
      }
      // Notify shutdown
      JOptionPane.showMessageDialog(null, RES.s("TQServer is unable to start")+"\r\n" +
          stErrorString, RES.s("TQServer shutting down"), JOptionPane.ERROR_MESSAGE);
      System.exit(-1);
    }

    if (!sm_db.UpdateProductsAndCoursesTable(stErrorString)) {
      // Clean up TQDB of whatever has been just created.
      // This is a last ditch attempt at TQServer providing
      // consistency for all the tables.
      StringBuffer stRollbackErrorString = new StringBuffer (100);
      bOK = sm_db.rollback (stRollbackErrorString);
      if (!bOK) {
        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
          TQDebug.TQLogger.severe(stRollbackErrorString.toString());
          TQDebug.TQLogger.severe("Failed to rollback changes to TQDB");
        }
      }
      if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
        TQDebug.TQLogger.severe("TQServer Shutting down");
      }
      // Notify shutdown
      JOptionPane.showMessageDialog(null, RES.s("TQServer is unable to start")+"\r\n" +
          stErrorString, RES.s("TQServer shutting down"), JOptionPane.ERROR_MESSAGE);
      System.exit(-1);
    }

    if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO)) {
      TQDebug.TQLogger.info("TQDB has been built without problems. Committing changes...");
    }
    bOK = sm_db.commit(stErrorString);
    if (!bOK) {
      // Clean up TQDB of whatever has been just created.
      // This is a last ditch attempt at TQServer providing
      // consistency for all the tables.
      StringBuffer stRollbackErrorString = new StringBuffer (100);
      bOK = sm_db.rollback (stRollbackErrorString);
      if (!bOK) {
        if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
          TQDebug.TQLogger.severe(stRollbackErrorString.toString());
          TQDebug.TQLogger.severe("Failed to rollback changes to TQDB");
        }
      }
      if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
        TQDebug.TQLogger.severe("TQServer Shutting down");
      }
      // Notify shutdown
      JOptionPane.showMessageDialog(null, RES.s("TQServer is unable to start")+"\r\n" +
          stErrorString, RES.s("TQServer shutting down"), JOptionPane.ERROR_MESSAGE);
      System.exit(-1);
    }
    if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO)) {
      TQDebug.TQLogger.info("Changes to TQDB have been committed");
    }

    sm_db.Close();

    int nNumberOfLicencedProducts = Startup.BuildLicencedProducts(stErrorString);
    // No licensed products still allows the server to start, in demo mode. Only a negative count
    // is fatal.
    if (0 == nNumberOfLicencedProducts) {
      // TQServer can run in demo mode only
      if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.INFO)) {
        TQDebug.TQLogger.info("Licence table empty - Demo mode only for all users");
      }
    }
    else if (nNumberOfLicencedProducts < 0) {
      if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
        TQDebug.TQLogger.severe(stErrorString.toString());
        TQDebug.TQLogger.severe("TQServer Shutting down");
      }
      // Notify shutdown
      JOptionPane.showMessageDialog(null, RES.s("TQServer is unable to start")+"\r\n" +
          stErrorString, RES.s("TQServer shutting down"), JOptionPane.ERROR_MESSAGE);
      System.exit(-1);
    }


    // Database maintenance.
    JDCConnectionManager.DatabaseMaintenance();

    // We're now ready to accept and deliver/fulfill HTTP requests!
    sm_bTQServerIsReady=Boolean.TRUE;

    if (TQDebug.bLogging && TQDebug.TQLogger.isLoggable(Level.SEVERE)) {
      TQDebug.TQLogger.severe("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      TQDebug.TQLogger.severe("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
      TQDebug.TQLogger.severe("TQServer Ready and available on "+
        sm_TQProperties.getString("UnicastIPAddress")+":"+
        sm_TQProperties.getString("UnicastPortNumber"));
    }

    // Now wait until the sm_bShutdownStarted flag gets set
    // before shutting down this TQServer application
    Startup.Shutdown(stErrorString);
  }
}
