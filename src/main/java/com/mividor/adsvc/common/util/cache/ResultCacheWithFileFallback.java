package com.mividor.adsvc.common.util.cache;

import com.mividor.adsvc.common.model.ComputedResult;
import com.mividor.adsvc.common.util.AbstractFileFallbackPolicy;
import com.mividor.adsvc.common.util.AbstractScheduleController;
import com.mividor.adsvc.common.util.TLogInterface;

import java.util.HashMap;
import java.util.Map;

/**
 *         param: A, the search parameter of the browsing result. V, the model
 *         of the browsing result
 */
public class ResultCacheWithFileFallback<A, V extends ComputedResult> extends
		AbstractResultCache<A, V> {

	private AbstractResultCache<A, V> cache;

	private AbstractFileFallbackPolicy<Map<A, V>> fileFallBackPolicy;

	/**
	 * Used only when the constructor gets a non-positive interval.
	 */
	private int backupIntervalMillis = 60;

	protected TLogInterface tlog;

	private Map<A, V> backupMapFromFile = new HashMap<A, V>();

	private AbstractScheduleController timeScheduleController;

	/**
	 * @param cache
	 *            A compatible result cache which includes the real feature to
	 *            retrieve and cache result
	 * @param fileFallBackPolicy
	 *            A file based fallback data storage/access module
	 * @param backupIntervalInMillis
	 *            How often to dump the current cache into a file back storage
	 * @param tlog
	 */
	public ResultCacheWithFileFallback(AbstractResultCache<A, V> cache,
			AbstractFileFallbackPolicy<Map<A, V>> fileFallBackPolicy,
			int backupIntervalInMillis, TLogInterface tlog) {

		if (cache == null || fileFallBackPolicy == null || tlog == null) {
			throw new IllegalArgumentException(
					"Bad arguments for ResultCacheWithFallbackFile(...)");
		}

		this.cache = cache;
		this.fileFallBackPolicy = fileFallBackPolicy;
		this.tlog = tlog;

		// how often dump cache into a fallback file
		if (backupIntervalInMillis > 0)
			this.backupIntervalMillis = backupIntervalInMillis;

		timeScheduleController = new AbstractScheduleController(
				backupIntervalMillis, tlog) {

			@Override
			public void executePerBeep() {
				dumpCacheToFile();
			}

		};
	}

	/*-------------------------------------------------------
	 * override from AbstractResultCache
	 *---------------------------------------------------*/
	public V compute(A arg, V backup) throws InterruptedException {
		return cache.compute(arg, backup);
	}

	/**
	 * get all the non-trimmable results in the cache
	 * 
	 * @return
	 */
	protected Map<A, V> getCacheContent() {
		// The wrapped cache decides what gets dumped to the file.
		return cache.getCacheContent();
	}

	public void start() {
		// The wrapped cache starts before the file is loaded, so its schedule may run once before
		// the old backups arrive.
		cache.start();

		Map<A, V> backupMapTemp = fileFallBackPolicy.retrieve();
		if (backupMapTemp != null && !backupMapTemp.isEmpty()) {
			this.backupMapFromFile = backupMapTemp;
			// File contents are handed to the wrapped cache, then passed to backupToOld.
			cache.acceptOldBackups(backupMapTemp);
			this.fileFallBackPolicy.backupToOld(backupMapFromFile);

			tlog.logDebug("Loaded previous cache");
			// backupMapTemp is this same map, so it is emptied too. After start, compute(arg)
			// passes a null backup, and the wrapped cache answers from what it accepted.
			this.backupMapFromFile.clear();
		} else {
			tlog.logWarning("There is no previous cache");
		}

		this.timeScheduleController.startSchedule();
	}

	public void shutdown() {
		tlog.logWarning("shutdown() is called");
		timeScheduleController.shutdown();
		// start() started the wrapped cache, so it is shut down here too.
		cache.shutdown();
	}

	public V compute(A arg) throws InterruptedException {
		V backup = backupMapFromFile.get(arg);
		return cache.compute(arg, backup);
	}

	protected void dumpCacheToFile() {
		fileFallBackPolicy.backup(getCacheContent());
	}

}
