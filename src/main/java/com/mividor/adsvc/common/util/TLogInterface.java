/*
 * Contract for a program's logger: leveled messages from critical to debug, counters keyed by
 * name, and request context such as trace id, transaction id and request URL. State is kept per
 * thread, with methods to read it, hand it to another thread and fold child threads' stats back
 * in. Collected subsystem event elements are flushed through an Emitter.
 */
package com.mividor.adsvc.common.util;

import com.mividor.adsvc.events.Emitter;
import com.mividor.adsvc.events.EventException;
import com.mividor.adsvc.events.std.SubsystemEvent;
import com.mividor.adsvc.events.std.SubsystemEventElement;

import java.util.List;

/**
 *  This interface should be common for anyone who wants to produce logs
 *
 */
public interface TLogInterface
{ 
    /**
     * Level numbers run in order from LOG_CRIT at 0 to LOG_ALL at 4.
     */
    static final int LOG_CRIT=0;
    static final int LOG_WARNING=1;
    static final int LOG_INFO=2;
    static final int LOG_DEBUG=3;
    static final int LOG_ALL=4;

    public void clearTraceId();
    
    public void setTraceId(long traceId);
    
    public long getTraceId();
    
    public void incrementKey(String key);
    
    public void incrementKeyByVal(String key, long value);
    
	public void logDebug(String message);

	public void logDebug(Exception exception);

	public void logDebug(String format, Object... msgAndArgs);
	
	public void logSegmentedDebug(String outReq, Object ctx);
	
	public void logDebug(String message, Exception e);

    public void logInfo(String message);

    public void logInfo(Exception exception);

    public void logInfo(String format, Object... msgAndArgs);
    
    public void logInfo(String message, Exception e);

    public void logWarning(String message);

    public void logWarning(Exception exception);

    public void logWarning(String format, Object... msgAndArgs);
    
    public void logWarning(String message, Exception e);

    public void logCrit(String message);

    public void logCrit(Exception exception);

    public void logCrit(String format, Object... msgAndArgs);
    
    public void logCrit(String message, Exception e);

    public int  getSendLevel();

    public String getProgVersion();

    public void setProgVersion(String progVersion) ;

    public boolean isLevelEnabled(int level);	
    
    public void setCallDepth(int callDepth);
    
    public int getCallDepth();
    
    public void setSegmentSize(int segmentSize);
    
    public void setStatEmitFrequency(long statsFreq);
    
    /**
     * Stats and subsystem events each have a plain flush and a Now flush; setStatEmitFrequency
     * sets the stat emission frequency as a long.
     */
    public void flushStats();
    
    public void flushStatsNow();
    
    public void setOutReq(Object outReq);
    
    public String getOutReq();
    
    public void setTransactionId(String transactionId);
    
    public String getTransactionId();
    
    public void setRequestUrl(String requestUrl);
    
    public String getRequestUrl();
    
	/**
	 * Returns the same LogStatePerThread type that inheritParentThreadState accepts, so one
	 * thread's state can be passed to another; clearStateForCurrentThread is the method for
	 * releasing the caller's own.
	 */
	public LogStatePerThread getSateOfCurrentThread();
	
	public void consolidateStatsFromChildrenThreads();
	
	public void clearStateForCurrentThread();
	
	public String getProgId();

	public void addSubsystemEventElement(SubsystemEventElement element);
	
	public List<SubsystemEventElement> pollSubsystemEvents();

    /**
     * Both flush methods take the Emitter that sends the collected elements and declare
     * EventException, which callers must handle.
     */
    public void flushSubsystemEvent(Emitter<SubsystemEvent> emitter) throws IllegalArgumentException, EventException;
    
    public void flushSubsystemEventNow(Emitter<SubsystemEvent> emitter) throws IllegalArgumentException, EventException;
    
	public void inheritParentThreadState(LogStatePerThread parentThreadState);
	
    public void close();
}
