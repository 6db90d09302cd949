/*
 * An immutable record of one counter reading: its key, its long value, and the time it was taken.
 */
package com.mividor.adsvc.events.std;

/**
 * One entry of a subsystem event: counter key, value, timestamp.
 */
public class SubsystemEventElement {
	private String key;
	private long value;
	private long timestamp;

	public SubsystemEventElement(String key, long value, long timestamp) {
		this.key = key;
		this.value = value;
		this.timestamp = timestamp;
	}

	public String getKey() {
		return key;
	}

	public long getValue() {
		return value;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
