package com.mividor.adsvc.common.model;

/**
 * Result type held by the result caches.
 */
public interface ComputedResult {
	/**
	 * @return true when the computation failed, so the caches keep their last good value
	 */
	public boolean isError();
}
