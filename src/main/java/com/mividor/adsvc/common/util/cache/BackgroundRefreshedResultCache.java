/*
 * Caches computed results per argument and keeps them fresh from a background timer instead of on
 * the request path. The first compute for an argument runs the wrapped computation once, with
 * concurrent callers sharing one FutureTask, and stores any non-error result in backupMap; later
 * calls return that stored value directly. Each timer tick runs doRefresh, which recomputes every
 * stored non-trimmable argument, replaces entries only on success, drops trimmable entries once
 * they outlive the refresh gap, and records per-name counters and subsystem events through tlog.
 * The timer is scheduled only from start, and shutdown stops it.
 */
package com.mividor.adsvc.common.util.cache;

import com.mividor.adsvc.common.model.ComputedResult;
import com.mividor.adsvc.common.util.AbstractScheduleController;
import com.mividor.adsvc.common.util.TLogInterface;
import com.mividor.adsvc.events.Emitter;
import com.mividor.adsvc.events.std.SubsystemEvent;
import com.mividor.adsvc.events.std.SubsystemEventElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.apache.commons.lang.StringUtils;

/**
 *         param: A, the search parameter of the browsing result. V, the model
 *         of the browsing result
 */
public abstract class BackgroundRefreshedResultCache<A, V extends ComputedResult>
        extends AbstractResultCache<A, V> {

    /*-------------------------------------------------------
     * Statics & Constants
     *---------------------------------------------------*/
    public static final String REFRESH_ONTIME_COUNT = "RefreshOnTimeCount";

    /**
     * Like the other suffixes here, the constructor prefixes this with the trimmed cache name to
     * form the key passed to tlog.incrementKey, e.g. name "geo" gives "geoRefreshBehindCount".
     */
    public static final String REFRESH_LAG_COUNT = "RefreshBehindCount";

    public static final String REFRESH_ITEM_SUCCESS = "RefreshItemSuccess";

    public static final String REFRESH_ITEM_Error = "RefreshItemError";

    public static final String REFRESH_ITEM_TRIMMED = "RefreshItemTrimmed";

    /*-------------------------------------------------------
     * Members
     *---------------------------------------------------*/
    private final ConcurrentMap<A, Future<V>> cache = new ConcurrentHashMap<A, Future<V>>();

    /**
     * Latest result per argument; compute serves from it without recomputing, and doRefresh
     * iterates and rewrites it. Existing entries are overwritten only by non-error results, so a
     * failed refresh keeps the previous value.
     */
    private final ConcurrentMap<A, TimedV<V>> backupMap = new ConcurrentHashMap<A, TimedV<V>>();

    /**
     * The underlying computation, called with a null backup both on a first request and on every
     * refresh.
     */
    private final DefaultComputable<A, V> c;

    private AbstractScheduleController timeScheduleController;
    // a timer to process auto batch update

    private long refreshTimeGapInMillis = 5 * 60 * 1000;

    private Emitter<SubsystemEvent> subsystemEventEmitter;

    /**
     * One event object reused for every emission; doRefresh overwrites its elements before each
     * emit, while app id and version are set once in the constructor.
     */
    private SubsystemEvent subsystemEvent;

    /*-------------------------------------------------------
     * Internal Classes
     *---------------------------------------------------*/
    private class TimedV<V extends ComputedResult> {
        private final V v;

        /**
         * Set when the TimedV is created, so a successful refresh, which stores a new TimedV,
         * restarts the age checked by isOld.
         */
        private long born = System.currentTimeMillis();

        public TimedV(V v) {
            this.v = v;
        }

        public boolean isOld() {
            long life = System.currentTimeMillis() - this.born;
            // Only doRefresh consults this, to decide when a trimmable entry is removed; with a
            // 300000 ms gap, a trimmable result stored 301000 ms ago is dropped while one stored
            // 299000 ms ago stays for another tick.
            return (life > refreshTimeGapInMillis);
        }
    }

    private TLogInterface tlog;

    private String name;

    private String statRefreshOnTimeCount;

    private String statRefreshBehindCount;

    private String statRefreshSuccess;

    private String statRefreshError;

    private String statRefreshItemTrimmed;

    /*-------------------------------------------------------
     * Constructors 
     *---------------------------------------------------*/
    public BackgroundRefreshedResultCache(DefaultComputable<A, V> c,
            long expireInMills, TLogInterface tlog, String name,
            Emitter<SubsystemEvent> subsystemEventEmitter) {
        this.c = c;
        // A zero or negative expiry keeps the default gap of 300000 ms.
        if (expireInMills > 0) {
            this.refreshTimeGapInMillis = expireInMills;
        }
        this.tlog = tlog;
        // trimToEmpty turns a null name into an empty string, so the stat keys then equal the bare
        // suffix constants.
        this.name = StringUtils.trimToEmpty(name);
        this.subsystemEventEmitter = subsystemEventEmitter;
        this.subsystemEvent = new SubsystemEvent();
        // tlog is dereferenced here, so it must not be null.
        this.subsystemEvent.setAppId(tlog.getProgId());
        this.subsystemEvent.setAppVersion(tlog.getProgVersion());

        statRefreshOnTimeCount = this.name + REFRESH_ONTIME_COUNT;
        statRefreshSuccess = this.name + REFRESH_ITEM_SUCCESS;
        statRefreshError = this.name + REFRESH_ITEM_Error;
        statRefreshItemTrimmed = this.name + REFRESH_ITEM_TRIMMED;

        statRefreshBehindCount = this.name + REFRESH_LAG_COUNT;

        // The anonymous controller is built with the refresh gap and routes each callback to
        // doRefresh; it is scheduled only by start.
        timeScheduleController = new AbstractScheduleController(
                refreshTimeGapInMillis, tlog) {

            @Override
            public void executePerBeep() {
                doRefresh();
            }

        };
    }

    /*-------------------------------------------------------
     * abstract methods
     *---------------------------------------------------*/

    /**
     * if the result shall be removed from the cache
     */
    protected abstract boolean isResultTrimable(V result);

    /*-------------------------------------------------------
     * override from AbstractResultCache
     *---------------------------------------------------*/
    /**
     * provide the old backups from previous browsing in case of system/remote
     * failure
     * 
     * @param backupMapTemp
     */
    @Override
    public void acceptOldBackups(Map<A, V> backupMapTemp) {
        // Each key's value is looked up again and the pair goes through the single-entry overload.
        for (A arg : backupMapTemp.keySet()) {
            acceptOldBackups(arg, backupMapTemp.get(arg));
        }
    }

    /**
     * provide the old backup from previous browsing in case of system/remote
     * failure
     * 
     * @param arg
     * @param value
     */
    @Override
    public void acceptOldBackups(A arg, V value) {
        // putIfAbsent means a value already cached or refreshed is never replaced by older file
        // data.
        this.backupMap.putIfAbsent(arg, new TimedV<V>(value));
    }

    @Override
    public void start() {
        // Math.random() * 10 is truncated to a whole step from 0 to 9, so the delay is one of ten
        // multiples of a tenth of the gap; with a 300000 ms gap it is 0, 30000, and so on up to
        // 270000 ms.
        long initialDelay = (long) (Math.random() * 10)
                * (refreshTimeGapInMillis / 10);

        tlog.logDebug("Refresh initial delay (milli) = %d", initialDelay);

        this.timeScheduleController.startSchedule(initialDelay);
    }

    public void shutdown() {
        tlog.logDebug("shutdown() is called");
        // Stops only the refresh timer; stored results stay in backupMap.
        timeScheduleController.shutdown();
    }

    public V compute(final A arg, V backupFromFile) throws InterruptedException {

        TimedV<V> tv;
        // Any stored value, however old, is returned without recomputing; freshness depends
        // entirely on doRefresh.
        V backup = (tv = backupMap.get(arg)) != null ? tv.v : null;
        if (backup == null && backupFromFile != null) {
            backup = backupFromFile;
            // The file value is stored even if it is an error result, and from then on doRefresh
            // refreshes it; if another thread stored a value first, putIfAbsent keeps that one
            // while this call still returns the file value.
            backupMap.putIfAbsent(arg, new TimedV<V>(backup));
        }
        if (backup != null) {
            return backup;
        }

        // At most two attempts: a cancelled task is removed and the loop tries once more, and if
        // both are cancelled the method returns null.
        for (int ii = 0; ii < 2; ii++) {
            Future<V> f = cache.get(arg);
            if (f == null) {
                Callable<V> eval = new Callable<V>() {
                    public V call() throws InterruptedException {
                        return c.compute(arg, null);
                    }
                };
                FutureTask<V> ft = new FutureTask<V>(eval);
                // putIfAbsent decides which thread owns the computation; a losing thread gets the
                // winner's future and waits on it instead of computing again.
                f = cache.putIfAbsent(arg, ft);
                if (f == null) {
                    f = ft;
                    // The computation runs on the calling thread.
                    ft.run();
                }
            }
            try {
                V v = f.get();
                // Null or error results reach the caller but are not stored, so the next call
                // computes again.
                if (v != null && !v.isError()) {
                    // put in backupMap
                    backupMap.put(arg, new TimedV<V>(v));
                }
                // The future is removed once done, so cache holds only in-flight computations and
                // lasting storage is backupMap; remove(arg, f) leaves a newer future from another
                // thread untouched.
                cache.remove(arg, f);
                return v;
            } catch (CancellationException e) {
                cache.remove(arg, f);
            } catch (ExecutionException e) {
                // The failed future is dropped, so the next call computes again.
                cache.remove(arg, f);
                throw LaunderThrowUtil.launderThrowable(e.getCause());
            }
        }
        return null;
    }

    /**
     * get all the non-trimmable results in the cache
     * 
     * @return
     */
    protected Map<A, V> getCacheContent() {
        // A new HashMap snapshot of backupMap without trimmable results; changing it does not
        // affect the cache.
        Map<A, V> result = new HashMap<A, V>();
        Set<A> argSet = backupMap.keySet();
        for (A arg : argSet) {
            TimedV<V> tv = backupMap.get(arg);
            // The entry may be removed concurrently between reading the key set and this get,
            // hence the null checks.
            if (tv != null && tv.v != null && !isResultTrimable(tv.v)) {
                result.put(arg, tv.v);
            }
        }

        return result;
    }

    /*-------------------------------------------------------
     * private methods
     *---------------------------------------------------*/
    private void doRefresh() {
        // keySet is a live, weakly consistent view of the concurrent map, so entries added or
        // removed during the loop may or may not be visited, and the size logged later is read
        // after the loop.
        Set<A> argSet = backupMap.keySet();
        if (argSet.isEmpty()) {
            return;
        }

        long start = System.currentTimeMillis();

        V v = null;
        TimedV<V> tv;
        for (A arg : argSet) {
            tv = backupMap.get(arg);
            if (tv == null || tv.v == null) {
                continue;
            }
            final V result = tv.v;
            // Trimmable entries are never recomputed; they stay until older than the refresh gap,
            // then are removed and counted.
            if (isResultTrimable(result)) {
                if (tv.isOld()) {
                    backupMap.remove(arg);
                    tlog.incrementKey(statRefreshItemTrimmed);
                }
                continue;
            }

            try {
                // Arguments are recomputed one after another on the timer's thread, so a tick
                // lasts the sum of all computation times.
                v = c.compute(arg, null);
                if (v != null && !v.isError()) {
                    // Success stores a new TimedV, which also resets its age; on a null or error
                    // result the previous value stays and only the error counter rises.
                    backupMap.put(arg, new TimedV<V>(v));
                    tlog.incrementKey(statRefreshSuccess);
                } else {
                    tlog.incrementKey(statRefreshError);
                }
            } catch (Exception e) {
                // Exceptions are logged, not counted, and do not stop the loop over the remaining
                // arguments.
                tlog.logWarning("Got Exception in doBatchRefresh()", e);
            }

            // if there is any subsystem error or alarm, emit to subsystem event
            List<SubsystemEventElement> elements = tlog.pollSubsystemEvents();
            // Events are polled and emitted after each argument, not once per tick; an emit
            // failure is logged and the loop goes on.
            if (elements != null && !elements.isEmpty()) {
                subsystemEvent.setElems(elements);
                try {
                    this.subsystemEventEmitter.emit(subsystemEvent,
                            SubsystemEvent.class);
                } catch (Exception e) {
                    tlog.logCrit("can't log subsystem event", e);
                }
            }
        }

        long timeCost = (System.currentTimeMillis() - start);
        tlog.logDebug("Done refreshing. Set size = %d , total millis = %d",
                argSet.size(), timeCost);

        // if it is been behind?
        if (timeCost <= refreshTimeGapInMillis) {
            // A tick longer than the refresh gap counts as behind; with a 300000 ms gap, a 310000
            // ms tick increments the behind counter.
            tlog.incrementKey(statRefreshOnTimeCount);
        } else {
            tlog.incrementKey(statRefreshBehindCount);
        }

        tlog.flushStats();

    }

}
