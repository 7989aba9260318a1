/*
 * Cleans up request paths and turns status codes into reason phrases, covering the standard codes
 * and the TQ codes 4001 to 4008. The two static methods share no state.
 */
package tq.TQServer;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * HTTP helpers: request path clean-up and the reason phrases of the
 * standard and the TQ status codes.
 */
public class HTTP
{
	/**
	 * Resolves "." and ".." segments and repeated slashes. A path that climbs
	 * above the root is a 400.
	 */
	public static String canonicalizePath(String fp_stPath) throws HttpException
	{
		// Keeps the segments in order. A ".." drops the last kept segment and a "." is skipped, so
		// "/a/./b/../c/" gives the tokens a, ., b, .., c, which leave [a, c].
		ArrayList segments = new ArrayList();
		// StringTokenizer returns no empty tokens, so "//" and a leading slash add no segments.
		StringTokenizer parts = new StringTokenizer(fp_stPath, "/");
		while (parts.hasMoreTokens())
		{
			String stSegment = parts.nextToken();
			if (stSegment.equals(".."))
			{
				// A ".." with nothing left to drop climbs above the root. For example "/../x"
				// fails here before "x" is read.
				if (segments.isEmpty())
					throw new HttpException(400, "Path \"" + fp_stPath + "\" not recognised");
				segments.remove(segments.size() - 1);
			}
			else if (!stSegment.equals("."))
				segments.add(stSegment);
		}
		StringBuffer stCanonical = new StringBuffer();
		for (int i = 0; i < segments.size(); i++)
			stCanonical.append('/').append(segments.get(i));
		// An empty result, as from "", "/" or "/a/..", becomes "/". A trailing slash on the input
		// is kept, so "/a/./b/../c/" ends as "/a/c/".
		if (stCanonical.length() == 0 || fp_stPath.endsWith("/"))
			stCanonical.append('/');
		return stCanonical.toString();
	}

	public static String getCodeMessage(int fp_nCode)
	{
		// Any code not listed gets "Unknown Status" rather than an exception.
		switch (fp_nCode)
		{
			case 200: return "OK";
			case 400: return "Bad Request";
			case 405: return "Method Not Allowed";
			case 500: return "Internal Server Error";
			case 501: return "Not Implemented";
			case 4001: return "XML Argument Error";
			case 4002: return "SQL Error";
			case 4003: return "Unsupported Encoding";
			case 4004: return "Bad Content Length";
			case 4005: return "Extension Linkage Error";
			case 4006: return "Extension Not Found";
			case 4007: return "Extension Initialisation Error";
			case 4008: return "Invalid Extension Request";
			default: return "Unknown Status";
		}
	}
}
