package tq.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

/**
 * The logger shared by TQServer and its tools. Logging is off until
 * Startup.setupLogging() attaches the log file and sets bLogging.
 */
public class TQDebug
{
	public static boolean bLogging = false;

	/**
	 * "tq" is the parent of loggers named "tq.something", so the handler Startup adds also
	 * receives their records.
	 */
	public static Logger TQLogger = Logger.getLogger("tq");

	/** Logs the stack trace of fp_Throwable at SEVERE */
	public static void printStackTrace(Throwable fp_Throwable)
	{
		StringWriter trace = new StringWriter();
		fp_Throwable.printStackTrace(new PrintWriter(trace, true));
		// The whole trace, causes included, becomes one SEVERE record.
		TQLogger.severe(trace.toString());
	}
}
