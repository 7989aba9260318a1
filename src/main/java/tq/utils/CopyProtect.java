package tq.utils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The signature of an installation: a digest of where its code and its data
 * live and of the machine it runs on. A moved or copied installation gets
 * another signature.
 */
public class CopyProtect
{
	/** The signature, or null when it could not be calculated */
	public String Signature = null;

	/** Why the signature could not be calculated */
	public String ErrorMessage = null;

	public CopyProtect(String fp_stAppCodeBase, String fp_stVolatileDataDirectory)
	{
		try
		{
			// The parts are joined with newlines in this order. Changing the order, the separator
			// or any part changes every existing signature.
			String stPlace = CanonicalFolder(fp_stAppCodeBase) + "\n"
				+ CanonicalFolder(fp_stVolatileDataDirectory) + "\n"
				+ InetAddress.getLocalHost().getHostName();
			// SHA-256 gives 32 bytes, so the signature is 64 lowercase hex chars.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(stPlace.getBytes(StandardCharsets.UTF_8));
			StringBuffer stHex = new StringBuffer();
			for (int i = 0; i < digest.length; i++)
			{
				// The & 0xff turns a negative byte into 0 to 255. For example, byte -1 gives "ff",
				// and 0x0a gives "a", padded to "0a".
				String stByte = Integer.toHexString(digest[i] & 0xff);
				if (stByte.length() < 2)
					stHex.append('0');
				stHex.append(stByte);
			}
			Signature = stHex.toString();
		}
		catch (IOException e)
		{
			// On either failure Signature stays null. A failed getLocalHost is an
			// UnknownHostException and lands here.
			ErrorMessage = e.getMessage();
		}
		catch (NoSuchAlgorithmException e)
		{
			ErrorMessage = e.getMessage();
		}
	}

	private static String CanonicalFolder(String fp_stFolder) throws IOException
	{
		if (fp_stFolder == null)
			throw new IOException("No folder given");
		// For example, "file:/opt/tq" becomes "/opt/tq".
		if (fp_stFolder.startsWith("file:"))
			fp_stFolder = fp_stFolder.substring(5);
		File folder = new File(fp_stFolder);
		if (!folder.isDirectory())
			throw new IOException("The folder " + fp_stFolder + " does not exist");
		// The canonical path resolves ".." and links, so the same folder reached two ways gives
		// the same signature.
		return folder.getCanonicalPath();
	}
}
