/*
 * Listens for LWES datagrams on a loopback socket so tests can check what a log sent. It also
 * builds a log aimed at a free port that nobody reads.
 */
package com.mividor.adsvc.common.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.lwes.Event;
import org.lwes.MapEvent;

/**
 * Test helper: receives LWES events on 127.0.0.1 at a free port, skipping the emitter's own
 * System:: events.
 */
public class LwesReceiver implements AutoCloseable {
	private final DatagramSocket socket;

	public LwesReceiver() throws IOException {
		// Port 0 makes the OS assign a free port, which getPort then reports.
		socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/**
	 * @return the next event, or null when none arrives within the wait
	 */
	public Event next(int waitMillis) throws Exception {
		// The timeout applies to each receive, so every skipped System:: event restarts the wait.
		socket.setSoTimeout(waitMillis);
		// 65535 bytes holds the largest UDP datagram, so no event is cut short.
		byte[] buffer = new byte[65535];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException e) {
				return null;
			}
			Event event = new MapEvent();
			// The packet's own offset and length are used, because the shared buffer may hold
			// bytes from an earlier, longer packet.
			event.deserialize(packet.getData(), packet.getOffset(), packet.getLength());
			// Events named System:: are skipped and the loop waits for the next one.
			if (!event.getEventName().startsWith("System::")) {
				return event;
			}
		}
	}

	public Event next() throws Exception {
		return next(10000);
	}

	/**
	 * A log at LOG_CRIT that sends to a free port nobody reads.
	 */
	public static TLogThreadSafe quietLog() throws IOException {
		// Opening a socket and closing it again yields a port that nothing listens on, so the
		// log's datagrams are dropped.
		LwesReceiver free = new LwesReceiver();
		int port = free.getPort();
		free.close();
		// LOG_CRIT lets only critical messages through, which keeps most test logging from being
		// sent at all.
		return new TLogThreadSafe("test-app", "127.0.0.1", port, TLogInterface.LOG_CRIT);
	}

	@Override
	public void close() {
		socket.close();
	}
}
