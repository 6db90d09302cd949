/*
 * Adds file persistence to RefreshedWeakMemoizer: start loads a previously saved map from the
 * fallback policy, and compute(arg) passes the file value for that argument as the backup to the
 * inherited computation. A timer writes getCacheContent back through the same policy every
 * timeIntervalMinutes, once start has scheduled it; shutdown stops only that timer.
 */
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
public class BackupableResultCache<A, V extends ComputedResult> extends
        RefreshedWeakMemoizer<A, V> {

    private AbstractFileFallbackPolicy<Map<A, V>> fileFallBackPolicy;

    private int timeIntervalMinutes = 60;

    protected TLogInterface tlog;

    private Map<A, V> backupMapFromFile = new HashMap<A, V>();

    private AbstractScheduleController timeScheduleController;

    /**
     * @param c
     *            expireInMills is the period for the elements stay in the cache
     *            before discarded
     * @param fileFallBackPolicy
     * @param timeIntervalMinutes
     *            how often the current cache is dumped to the fallback file
     * @param tlog
     */
    public BackupableResultCache(DefaultComputable<A, V> c, long expireInMills,
            long expireInMillisForNull, long expireInMillisForExpired,
            AbstractFileFallbackPolicy<Map<A, V>> fileFallBackPolicy,
            int timeIntervalMinutes, TLogInterface tlog) {

        super(c, expireInMills, expireInMillisForNull, 
                expireInMillisForExpired);

        // Both are required because start, shutdown and the timer use them without null checks.
        if (fileFallBackPolicy == null || tlog == null) {
            throw new IllegalArgumentException(
                    "Bad arguments for BackupableResultCache(...)");
        }

        this.fileFallBackPolicy = fileFallBackPolicy;
        this.tlog = tlog;
        this.timeIntervalMinutes = timeIntervalMinutes;

        // Minutes are converted to milliseconds, so the default 60 gives 3600000 ms between dumps.
        timeScheduleController = new AbstractScheduleController(
                timeIntervalMinutes * 60 * 1000, tlog) {

            @Override
            public void executePerBeep() {
                dumpCacheToFile();
            }

        };
    }

    public void start() {

        Map<A, V> backupMapTemp = fileFallBackPolicy.retrieve();
        // A null or empty result keeps the empty map from construction, so compute then passes a
        // null backup.
        if (backupMapTemp != null && !backupMapTemp.isEmpty()) {
            this.backupMapFromFile = backupMapTemp;
            // The loaded map stays in backupMapFromFile for the life of this object; it is not
            // merged into the memoizer's own maps.
            this.fileFallBackPolicy.backupToOld(backupMapFromFile);

            tlog.logDebug("Loaded previous cache");
        } else {
            tlog.logWarning("There is no previous cache");
        }

        this.timeScheduleController.startSchedule();
    }

    public void shutdown() {
        tlog.logWarning("shutdown() is called");
        timeScheduleController.shutdown();
    }

    @Override
    public V compute(A arg) throws InterruptedException {
        // The file value is only a fallback: the memoizer uses it when it holds no live soft
        // backup for the argument.
        V backup = backupMapFromFile.get(arg);
        return compute(arg, backup);
    }

    protected void dumpCacheToFile() {
        // Writes whatever getCacheContent collects at that moment, stashed backups and finished
        // values alike.
        fileFallBackPolicy.backup(getCacheContent());
    }

}
