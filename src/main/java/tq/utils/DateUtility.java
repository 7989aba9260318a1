package tq.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates as TQServer stores and logs them.
 */
public class DateUtility
{
	/** The current instant */
	public Date Today()
	{
		// Today returns the current instant with its time, not midnight.
		return new Date();
	}

	/** The current instant */
	public Date Now()
	{
		return new Date();
	}

	/** fp_Date as yyyy-MM-dd HH:mm:ss */
	public static String Format(Date fp_Date)
	{
		// A new format is built each call because SimpleDateFormat is not thread-safe. It uses the
		// default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(fp_Date);
	}

	/** A calendar set to now */
	public static Calendar Calendar()
	{
		return java.util.Calendar.getInstance();
	}
}
