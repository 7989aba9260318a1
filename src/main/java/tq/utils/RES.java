package tq.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts shown to the user. A key with no entry in tq/utils/RES.properties
 * is its own text.
 */
public class RES
{
	/**
	 * The bundle is loaded once, when the class is loaded.
	 */
	private static ResourceBundle sm_Bundle = ResourceBundle.getBundle("tq.utils.RES");

	public static String s(String fp_stKey)
	{
		try
		{
			return sm_Bundle.getString(fp_stKey);
		}
		catch (MissingResourceException e)
		{
			// An unknown key falls back to itself, so a missing entry shows the key, never null.
			return fp_stKey;
		}
	}
}
