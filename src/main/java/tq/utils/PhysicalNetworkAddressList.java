package tq.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves the addresses that TQServer listens and multicasts on.
 */
public class PhysicalNetworkAddressList
{
	public static InetAddress getInetAddress(String fp_stAddress) throws UnknownHostException
	{
		return InetAddress.getByName(fp_stAddress);
	}
}
