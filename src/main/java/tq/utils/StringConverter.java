package tq.utils;

/**
 * Turns text into plain ASCII, each char above 127 written as a Java
 * unicode escape.
 */
public class StringConverter
{
	public static StringBuffer unicodeToAscii(String fp_stText)
	{
		StringBuffer stAscii = new StringBuffer();
		if (fp_stText != null)
		{
			for (int i = 0; i < fp_stText.length(); i++)
			{
				char c = fp_stText.charAt(i);
				if (c > 127)
				{
					String stHex = Integer.toHexString(c);
					stAscii.append("\\u");
					// The hex is padded to four digits, as a Java escape needs.
					for (int n = stHex.length(); n < 4; n++)
						stAscii.append('0');
					stAscii.append(stHex);
				}
				else
					stAscii.append(c);
			}
		}
		return stAscii;
	}
}
