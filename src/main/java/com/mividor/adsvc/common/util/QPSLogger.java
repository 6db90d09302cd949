/*
 * Prints how many messages a shared counter recorded since the last logTime call, zeroing it in
 * the same atomic step so no increment is lost.
 */
package com.mividor.adsvc.common.util;

import java.util.concurrent.atomic.AtomicLong;

public class QPSLogger {

	private final String name;
	private final AtomicLong msgCount;
	private int measureTimeMillis;

	public QPSLogger(String name, AtomicLong msgCount, int measureTimeMillis) {
		this.name = name;
		this.msgCount = msgCount;
		this.measureTimeMillis = measureTimeMillis;
	}

	public void logTime() {
		long count = msgCount.getAndSet(0); /* resetting counter for the next log cycle */
		// Integer division, so 1500 ms shows as 1 secs.
		System.out.println(name + " processed " + count + " in " + measureTimeMillis / 1000 + " secs");
	}
}
