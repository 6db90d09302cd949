package com.mividor.adsvc.common.util;

/**
 * this is the very basic interface for any stat logger
 *
 */

public interface StatLogger {
	
	public void incrementKey(String key);

	public void incrementKeyByVal(String key, long value);

	public void flushStats();
	
	public void flushAndClose();
}
