package tq.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * User names and passwords travel and are stored Base64 encoded (UTF-8).
 */
public class ManagePassword
{
	/** The text that fp_stEncoded encodes, or null when it is not Base64 */
	public String Decode(String fp_stEncoded)
	{
		// A null input gives null. Input that is not valid Base64 also gives null, instead of an
		// exception.
		if (fp_stEncoded == null)
			return null;
		try
		{
			return new String(Base64.getDecoder().decode(fp_stEncoded), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
}
