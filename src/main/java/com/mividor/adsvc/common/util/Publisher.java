package com.mividor.adsvc.common.util;

/* Base Publisher Interface to publish over a channel. */
public interface Publisher {
	
	/**
	 * Will publish <code> message </code> on channel <code> topic </code>
	 * @param topic
	 * @param message
	 */
	void publishMessage(String topic, byte[] message);
}
