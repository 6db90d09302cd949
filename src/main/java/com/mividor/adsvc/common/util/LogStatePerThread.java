package com.mividor.adsvc.common.util;

import com.mividor.adsvc.events.std.SubsystemEventElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * class to store and retrieve states for different log lines
 */
public class LogStatePerThread {

    /**
     * A traceId of 0 means no trace is set.
     */
    private static final Long NO_TRACE_ID = 0l;
    private long traceId = NO_TRACE_ID;

    private AccumulatedStatePerThread accumulatedState;

    private Object outReq = null;
    private String transactionId = null;
    private String requestUrl = null;
    private long lastEmitTime = System.currentTimeMillis();
    private ConcurrentLinkedQueue<AccumulatedStatePerThread> childrenThreadAccumulatedStateQueue;

    public LogStatePerThread() {
        this.accumulatedState = new AccumulatedStatePerThread();
        this.childrenThreadAccumulatedStateQueue =
                new ConcurrentLinkedQueue<AccumulatedStatePerThread>();
    }

    /**
     * Only the child's accumulated state object is queued. Increments the child makes before
     * consolidation are still picked up.
     */
    public void appendChildThreadAccumulatedState(LogStatePerThread childThreadState) {
        childrenThreadAccumulatedStateQueue.add(childThreadState.accumulatedState);
    }

    /**
     * clear all variables except accumulated state related variables
     */
    protected void clearStateForCurrentThread() {
        traceId = NO_TRACE_ID;
        transactionId = null;
        outReq = null;
        requestUrl = null;
    }

    /**
     * clear all accumulated state variables
     */
    protected void clearAccumulatedStateForCurrentThread() {
        // clear the stat map
        accumulatedState.clearAll();
        // Queued child states are dropped without being merged.
        childrenThreadAccumulatedStateQueue.clear();
    }

    /**
     * get out request associated with this thread.
     *
     * @return out request
     */
    public Object getOutReq() {
        return outReq;
    }

    /**
     * set the out request for the current thread.
     *
     * @param outReq
     */
    protected void setOutReq(Object outReq) {
        this.outReq = outReq;
    }

    /**
     * get total of accumulated stats value for all keys for this thread
     *
     * @return
     */
    public long getStatsSize() {
        // Sum of every positive increment since the last clearStats. For example, a=3 and b=2 give
        // 5.
        return accumulatedState.statsSize;
    }

    /**
     * get traceId for this thread
     *
     * @return traceId for this thread
     */
    public long getTraceId() {
        return traceId;
    }

    /**
     * set traceId for this thread
     *
     * @param traceId
     */
    protected void setTraceId(long traceId) {
        this.traceId = traceId;
    }

    /**
     * reset traceId for this thread to 0
     */
    protected void clearTraceId() {
        traceId = NO_TRACE_ID;
    }

    /**
     * set transactionId for this thread
     *
     * @param transactionId
     */
    protected void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * get transactionId for this thread
     *
     * @return transactionId for this thread
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * set requestUrl for this thread
     *
     * @param url
     */
    protected void setRequestUrl(String url) {
        requestUrl = url;
    }

    /**
     * get requestUrl for this thread
     *
     * @return requestUrl for this thread
     */
    public String getRequestUrl() {
        return requestUrl;
    }

    /**
     * get last emit time of this thread
     *
     * @return last emit time
     */
    public long getLastEmitTime() {
        return lastEmitTime;
    }

    /**
     * set last emit time of this thread
     *
     * @param lastEmitTime
     */
    protected void setLastEmitTime(long lastEmitTime) {
        this.lastEmitTime = lastEmitTime;
    }

    /**
     * increment value associated with a key by given val for this thread
     *
     * @param key
     * @param val
     */
    protected void incrementKeyByVal(String key, long val) {
        // Zero and negative values are ignored, so statsSize only grows between clears.
        if (val <= 0) {
            return;
        }

        accumulatedState.incrementKeyByVal(key, val);
    }

    /**
     * clear all keys and their values of map
     */
    protected void clearStats() {
        accumulatedState.clearStats();
    }

    /**
     * get value for a key
     *
     * @param key
     * @return
     */
    protected Long getStatsVal(String key) {
        return accumulatedState.getStatsVal(key);
    }

    /**
     * get reference to entry set of a map
     *
     * @return
     */
    protected Set<Map.Entry<String, Long>> getStatsEntrySet() {
        // Returns the live entry set, so later increments and clears show through it.
        return accumulatedState.getStatsEntrySet();
    }

    /**
     * get a clone copy of object of this class
     *
     * @return clone copy of object of this class
     */
    protected LogStatePerThread getClone() {
        // Scalar fields are copied, but the accumulated state and children queue are shared. Stats
        // and events recorded through the clone land in this object too. lastEmitTime is not
        // copied; the clone gets its own construction time.
        LogStatePerThread cState = new LogStatePerThread();
        cState.setTraceId(this.getTraceId());
        cState.setTransactionId(this.getTransactionId());
        cState.setRequestUrl(this.getRequestUrl());
        cState.setOutReq(this.getOutReq());
        cState.accumulatedState = this.accumulatedState;
        cState.childrenThreadAccumulatedStateQueue = this.childrenThreadAccumulatedStateQueue;
        return cState;
    }

    /**
     * Drains the children queue. Each child's stats are added through incrementKeyByVal, so
     * non-positive values are skipped. Subsystem events are merged only when the flag is set;
     * otherwise they are dropped with the queue entry. The child's own map is left unchanged.
     */
    protected void consolidateStatsFromChildrenThreads(boolean toAccumulateSubsystemEvents) {
        AccumulatedStatePerThread childrenThreadAccumulatedState =
                childrenThreadAccumulatedStateQueue.poll();
        while (childrenThreadAccumulatedState != null) {
            Set<Map.Entry<String, Long>> childEntrySet =
                    childrenThreadAccumulatedState.getStatsEntrySet();

            if (childEntrySet != null && !childEntrySet.isEmpty()) {
                for (Map.Entry<String, Long> entry : childEntrySet) {
                    incrementKeyByVal(entry.getKey(), entry.getValue());
                }
            }
            if (toAccumulateSubsystemEvents && !childrenThreadAccumulatedState.subEventElements.isEmpty()) {
                accumulatedState.addAll(childrenThreadAccumulatedState.subEventElements);
            }

            childrenThreadAccumulatedState = childrenThreadAccumulatedStateQueue.poll();
        }
    }

    protected long getSubSystemEventSize() {
        return accumulatedState.subEventElements.size();
    }

    protected void addSubsystemEventElement(SubsystemEventElement elem) {
        accumulatedState.add(elem);
    }

    protected List<SubsystemEventElement> pollSubsystemEvents() {
        // Drains the queue into a new list, so the returned list does not change with later adds,
        // and an element added meanwhile is either returned or left for the next poll.
        List<SubsystemEventElement> result = new ArrayList<SubsystemEventElement>();
        for (SubsystemEventElement elem; (elem = accumulatedState.subEventElements.poll()) != null; ) {
            result.add(elem);
        }
        return result;
    }

    @Override
    public String toString() {
        return "LogStatePerThread{" +
                "accumulatedState=" + accumulatedState +
                ", traceId=" + traceId +
                ", outReq=" + outReq +
                ", transactionId='" + transactionId + '\'' +
                ", requestUrl='" + requestUrl + '\'' +
                ", childrenThreadAccumulatedStateQueue=" + childrenThreadAccumulatedStateQueue +
                ", childrenQueueSize=" + childrenThreadAccumulatedStateQueue.size() +
                '}';
    }

    /**
     * Stats map, running total and subsystem events. This object is shared between a state and its
     * clones, and can also sit in a parent's children queue.
     */
    private static class AccumulatedStatePerThread {

        private Map<String, Long> statsMap = new ConcurrentHashMap<String, Long>();
        private long statsSize = 0;
        private ConcurrentLinkedQueue<SubsystemEventElement> subEventElements = new ConcurrentLinkedQueue<SubsystemEventElement>();

        /**
         * The get and put are separate steps, and statsSize is a plain long. Callers must not
         * increment the same state from two threads at once.
         */
        void incrementKeyByVal(String key, long val) {
            Long value = statsMap.get(key);
            if (value == null) {
                statsMap.put(key, val);
            }
            else {
                statsMap.put(key, (value + val));
            }

            statsSize += val;
        }

        void clearStats() {
            statsMap.clear();
            statsSize = 0;
        }

        void clearAll() {
            clearStats();
            subEventElements.clear();
        }

        /**
         * Returns null for an absent key. ConcurrentHashMap holds no null values, so null always
         * means absent.
         */
        Long getStatsVal(String key) {
            if (statsMap.containsKey(key)) {
                return statsMap.get(key);
            }
            else {
                return null;
            }
        }

        Set<Map.Entry<String, Long>> getStatsEntrySet() {
            return statsMap.entrySet();
        }

        void add(SubsystemEventElement elem) {
            subEventElements.add(elem);
        }

        void addAll(ConcurrentLinkedQueue<SubsystemEventElement> elems) {
            subEventElements.addAll(elems);
        }

        @Override
        public String toString() {
            return "AccumulatedStatePerThread{" +
                    "statsMap=" + statsMap +
                    ", statsSize=" + statsSize +
                    ", subEventElements=" + subEventElements  +
                    '}';
        }
    }
}
