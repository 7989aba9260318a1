package tq;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * A client's discovery probe (run inside the test's own network namespace):
 * sends the question to the group until a server answers that it is ready,
 * prints that answer and exits 0; exits 1 when none comes in time.
 * Arguments: group port seconds
 */
public class MulticastProbe
{
	public static void main(String[] fp_Args) throws Exception
	{
		InetAddress group = InetAddress.getByName(fp_Args[0]);
		int nPort = Integer.parseInt(fp_Args[1]);
		// The seconds argument is widened to long before the multiply, so "30" gives a deadline
		// 30000 ms ahead.
		long nEnd = System.currentTimeMillis() + Integer.parseInt(fp_Args[2]) * 1000L;
		byte[] question = "if a tree falls in the forest, does anybody hear?".getBytes(StandardCharsets.UTF_8);
		try (MulticastSocket socket = new MulticastSocket(nPort))
		{
			socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")));
			socket.joinGroup(group);
			socket.setSoTimeout(500);
			while (System.currentTimeMillis() < nEnd)
			{
				socket.send(new DatagramPacket(question, question.length, group, nPort));
				try
				{
					// The probe also receives its own question, since it joined the group on the
					// same port; that packet lacks "TQServer ready" and is skipped. The 500 ms
					// timeout ends this loop and the question is sent again.
					while (true)
					{
						DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
						socket.receive(packet);
						String stAnswer = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
						if (stAnswer.contains("TQServer ready"))
						{
							System.out.print(stAnswer);
							return;
						}
					}
				}
				catch (SocketTimeoutException e)
				{
				}
			}
		}
		// Reached only when no ready answer came before the deadline; a ready answer returns from
		// main instead.
		System.exit(1);
	}
}
