/*
 * Interface that turns a list of log events into one byte array for sending.
 */
package com.mividor.adsvc.common.util;

import java.util.List;

public interface PacketBuilder<T> {
	
	public byte[] marshalSendPacket(List<T> logEvents);
}
