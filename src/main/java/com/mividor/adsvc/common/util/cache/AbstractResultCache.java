package com.mividor.adsvc.common.util.cache;

import com.mividor.adsvc.common.model.ComputedResult;

import java.util.Map;

public abstract class AbstractResultCache<A, V extends ComputedResult> implements
		ComputableInterface<A, V> {
	
	/**
	 * Delegates with a null backup, so subclasses only need to implement the two-argument compute
	 * to serve both calls.
	 */
	public V compute(A arg) throws InterruptedException {
		return compute(arg, null);
	}

	/**
	 * @return a copy of cached content
	 */
	protected abstract Map<A, V> getCacheContent();
	
	/**
	 * No-op by default; subclasses that run a schedule override it.
	 */
	public void start() {}; 

	/**
	 * No-op by default; subclasses that run a schedule override it.
	 */
	public void shutdown() {}
	

	/**
	 * provide the old backups from previous browsing in case of system/remote failure
	 * 
	 * @param backupMapTemp
	 */
	public void acceptOldBackups(Map<A, V> backupMapTemp) {}

	/**
	 * provide the old backup from previous browsing in case of system/remote failure
	 * 
	 * @param arg
	 * @param value
	 */
	public void acceptOldBackups(A arg, V value) {}

}
