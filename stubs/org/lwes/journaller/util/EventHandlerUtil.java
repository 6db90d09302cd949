/*
 * Stand-in for the LWES journaller's EventHandlerUtil. lwes-journaller is not served by any
 * reachable registry, so this class keeps only the one member AbstractTFileLogThreadSafe calls.
 *
 * The 22-byte header written before each journalled event, big-endian:
 *   bytes  0-3   length of the serialized event that follows (int)
 *   bytes  4-11  time the event was written, milliseconds since the epoch (long)
 *   bytes 12-15  IPv4 address of the sender (zeros for any other kind of address)
 *   bytes 16-17  sender port (unsigned short)
 *   bytes 18-19  site id (unsigned short)
 *   bytes 20-21  reserved, zero
 */
package org.lwes.journaller.util;

import java.net.InetAddress;
import java.nio.ByteBuffer;

public class EventHandlerUtil {

	public static void writeHeader(int length, long time, InetAddress sender, int port, int siteId,
			ByteBuffer out) {
		byte[] address = sender.getAddress();
		out.putInt(length);
		out.putLong(time);
		out.put(address.length == 4 ? address : new byte[4]);
		out.putShort((short) port);
		out.putShort((short) siteId);
		out.putShort((short) 0);
	}
}
