package com.mividor.adsvc.common.util;

import com.mividor.adsvc.events.Emitter;
import com.mividor.adsvc.events.EventException;
import com.mividor.adsvc.events.std.SubsystemEvent;
import com.mividor.adsvc.events.std.SubsystemEventElement;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.lwes.Event;
import org.lwes.EventSystemException;
import org.lwes.emitter.MulticastEventEmitter;

/**
 * Thread safe logging and statistics collection utility.<br>
 * Adds statistics and subsystem event collection to the standard logging.<br>
 *
 */
public class TLogThreadSafe implements TLogInterface, StatLogger {

  /**
   * Indexed by log level: 0 critical, 1 warning, 2 info, 3 debug. Levels outside 0..3 fail the
   * array lookup in logMsg.
   */
  private static final String[] EVENT_NAMES = new String[] { "YP::Mon::Critical", "YP::Mon::Warn", "YP::Mon::Info", "YP::Mon::Debug" };

  private MulticastEventEmitter emitter = null;
  private String progId;
  private String progVersion;
  private int sendLvl;
  /**
   * Stack frames between the frame that captures the caller position and the caller of the public
   * log method. See logMsg(int, String, Exception).
   */
  private int callDepth = 2;
  /*
   * maximum number of characters per message in logSegmentedDebug.
   */
  private int segmentSize = 40000;

  /**
   * Count threshold by default. It is read as milliseconds when statEmitFrequencyForTime is true.
   */
  private long statEmitFrequency = 100;

  private boolean statEmitFrequencyForTime = false;
  
  /*
   * subsystem event accumulation
   */
  private boolean toAccumulateSubsystemEvents = false;
  private int instanceId = 0;
  private long subSystemEventEmitFrequency = 100L;
  
  /**
   * Each thread gets its own LogStatePerThread, created on first use. The configuration fields
   * above are plain fields shared by all threads.
   */
  private ThreadLocalState stateLocal;
  
  private class ThreadLocalState extends ThreadLocal<LogStatePerThread> {
	  @Override
	  public LogStatePerThread initialValue() {
		  return new LogStatePerThread();
	  }
  }

  /**
   * Creates the logger with a multicast emitter for the given address and port.
   *
   * @throws IOException
   */
  public TLogThreadSafe(String progId, String mcastAddr, int port, int sendLvl) throws IOException {
	this.emitter = create(InetAddress.getByName(mcastAddr), port);
    this.progId = progId;
    this.sendLvl = sendLvl;
    this.stateLocal = new ThreadLocalState();
  }

  /**
   * Resets the thread local state on the current thread
   */
  @Override
  public void clearStateForCurrentThread(){
	  // Affects only the calling thread's state. Other threads keep theirs.
	  stateLocal.get().clearStateForCurrentThread();
  }
  
  /**
   * Resets the accumulate state on the current thread
   */
  protected void clearAccumulatedStateForCurrentThread() {
    stateLocal.get().clearAccumulatedStateForCurrentThread();
  }

  
  @Override
  public void setOutReq(Object req) {
	  stateLocal.get().setOutReq(req);
  }

  @Override
  public String getOutReq() {
    Object req = stateLocal.get().getOutReq();
    return req == null ? null : req.toString();
  }

  @Override
  public void setTransactionId(String transactionId) {
	stateLocal.get().setTransactionId(transactionId);
  }

  @Override
  public String getTransactionId() {
	return stateLocal.get().getTransactionId();
  }

  @Override
  public void setRequestUrl(String url) {
	  stateLocal.get().setRequestUrl(url);
  }

  @Override
  public String getRequestUrl() {
    return stateLocal.get().getRequestUrl();
  }

  @Override
  public void clearTraceId() {
	stateLocal.get().clearTraceId();
  }

  @Override
  public void setTraceId(long tid) {
	stateLocal.get().setTraceId(tid);
  }

  @Override
  public long getTraceId() {
    return stateLocal.get().getTraceId();
  }

  /**
   * Gets clone of the state of the current thread.
   *
   * @return State of the current thread. It is a deep clone of the state object
   */
  @Override
  public LogStatePerThread getSateOfCurrentThread(){
	  // Returns a copy so a child thread can inherit it without sharing the parent's mutable
	  // state.
	  return stateLocal.get().getClone();
  }
  
  /**
   * Sums up the counters of the child threads/sessions associated with current parent transaction/thread
   */
  @Override
  public void consolidateStatsFromChildrenThreads() {
	  stateLocal.get().consolidateStatsFromChildrenThreads(toAccumulateSubsystemEvents);
  }
  
  @Override
  public void addSubsystemEventElement(SubsystemEventElement elem) {
	// Elements are dropped, not queued, while accumulation is off.
	if (toAccumulateSubsystemEvents) {
      stateLocal.get().addSubsystemEventElement(elem);
	}
  }

  /**
   * Gets a subsystem event: an array of SubsystemEventElement, composed of counter key, value, timestamp.
   * 
   * @return the event to get emitted.
   */
  @Override
  public List<SubsystemEventElement> pollSubsystemEvents() {
	return stateLocal.get().pollSubsystemEvents();
  }

  /**
   * Inherits the state from the parent thread.
   *
   * @param parentLogState State of parent thread
   */
  @Override
  public void inheritParentThreadState(LogStatePerThread parentLogState) {
    //clears any existing state
	clearStateForCurrentThread();
	// Only the trace id, transaction id, request URL and outgoing request are copied. Stats and
	// subsystem events start empty on this thread.
	clearAccumulatedStateForCurrentThread();
    setTraceId(parentLogState.getTraceId());
    setTransactionId(parentLogState.getTransactionId());
    setRequestUrl(parentLogState.getRequestUrl());
    setOutReq(parentLogState.getOutReq());
  }

  // stats & subsystem events

  @Override
  public void incrementKey(String key) {
	  incrementKeyByVal(key, 1L);
  }
  
  @Override
  public void incrementKeyByVal(String key, long val) {
	  // Zero and negative increments are ignored, so counters never decrease.
	  if (val > 0) {
	    stateLocal.get().incrementKeyByVal(key, val);
	  }
  }
  
  public Long getVal(String key){
	  return stateLocal.get().getStatsVal(key);
  }
  
  /**
   * Converts the stats and emits immediately. Also, will reset the stats.
   */
  @Override
  public void flushStatsNow(){
    try {
		// resetStats runs only if the emit did not throw, so a failed emit keeps the counters for
		// the next flush.
		emitStats();
		resetStats();
	} catch (final EventSystemException e) {
	    System.err.println(e.toString());
	} catch (final IOException e) {
	    System.err.println(e.toString());
	}
  }


  /**
   * Flushes the stats if there is activity: if the number of stats collected crosses statEmitFrequency
   * or the time from last emit is greater than statEmitFrequency
   * 
   */
  @Override
  public void flushStats(){
    boolean toFlush = false;
	if (statEmitFrequencyForTime) {
      long currentTime = System.currentTimeMillis();
      // For example, with the default 100 and a last emit at t=1000, the first call after t=1100
      // flushes. The timestamp is stored before flushing, so a failed emit still waits for the
      // next interval.
      if (currentTime - stateLocal.get().getLastEmitTime() > statEmitFrequency) {
    	stateLocal.get().setLastEmitTime(currentTime);
        toFlush = true;
      }
    } else if (stateLocal.get().getStatsSize() >= statEmitFrequency){
	  toFlush = true;
	}
	if (toFlush){
	  flushStatsNow();
	}
  }

  /**
   * Resets the internal state of the statistics holding DS
   */
  void resetStats() {
	  stateLocal.get().clearStats();
  }

  /**
   * Prepares the internal stats as an instance of {@link Event} and ultimately calls emit(Event e);
   * Implementation of this interface can override emit(Event e) to persist stats in other means.
   * @throws EventSystemException
   * @throws IOException
   */
  private void emitStats() throws EventSystemException, IOException {
	// No event is sent for a thread with no stats.
	if (stateLocal.get().getStatsSize() == 0)
      return;
    Event e = emitter.createEvent("StatMsg", false);
    e.setUInt64("instanceid", instanceId);
    e.setString("aid", progId);
    e.setString("avid", progVersion);
    e.setString("eid", UUID.randomUUID().toString());
    e.setString("version", "1.0");

    for (Map.Entry<String, Long> entry : stateLocal.get().getStatsEntrySet()){
      e.setUInt32(entry.getKey(), entry.getValue());
    }
    emitEvent(e);
  }

  /**
   * Method to emit stats Event
   * @param e
   * @throws IOException
   */
  void emitEvent(Event e) throws IOException {
    emitter.emit(e);
  }

  public long getSubSystemEventEmitFrequency() {
	return subSystemEventEmitFrequency;
  }

  /**
   * Non-positive values are ignored.
   * @param emitFrequency
   */
  public void setSubSystemEventEmitFrequency(long emitFrequency) {
	if (emitFrequency > 0) {
	  this.subSystemEventEmitFrequency = emitFrequency;
	}
  }

  @Override
  public void flushSubsystemEvent(Emitter<SubsystemEvent> subsystemEventEmitter) throws IllegalArgumentException, EventException {
	// Threshold check only. Below subSystemEventEmitFrequency elements, nothing is sent.
	if (stateLocal.get().getSubSystemEventSize() >= this.subSystemEventEmitFrequency) {
	  flushSubsystemEventNow(subsystemEventEmitter);
	}
  }
  /**
   * Flushes the values from subsystem event holder via the subsystemEventEmitter
   * @param subsystemEventEmitter any emitter that can emit events
   * @throws EventException
   */
  @Override
  public void flushSubsystemEventNow(Emitter<SubsystemEvent> subsystemEventEmitter) throws IllegalArgumentException, EventException {
	// Rejected before the thread's elements are polled, so they are not lost on this error.
	if (null == subsystemEventEmitter) {
	  throw new IllegalArgumentException("flushSubsystemEventNow() is called with null subsystemEventEmitter");
	}
	SubsystemEvent subsystemEvent = new SubsystemEvent();
    subsystemEvent.setAppId(getProgId());
    subsystemEvent.setAppVersion(getProgVersion());
    subsystemEvent.setElems(pollSubsystemEvents());
	subsystemEventEmitter.emit(subsystemEvent, SubsystemEvent.class);
  }

  // logging

  /**
   * Emits the message at DEBUG level if that level is enabled. <br/>
   * @param msg 
   */
  @Override
  public void logDebug(String msg) {
    try {
      logMsg(LOG_DEBUG, msg);
    } catch (Exception e) {
    	e.printStackTrace();
    }
  }
  
  @Override
  public void logDebug(Exception e){
	try {
      logMsg(LOG_DEBUG, e);
	} catch (Exception e1) {
		e1.printStackTrace();
	}  	  
  }

  @Override
  public void logDebug(String format, Object... args) {
    try {
      // Checked before formatting so disabled levels skip the String.format cost.
      if (isLevelEnabled(LOG_DEBUG)) {
        logMsg(LOG_DEBUG, format(format, args));
      }
    } catch (Exception e) {
    	e.printStackTrace();
    }
  }

  /**
   * This will emit the output in DEBUG level that is trimmed into message segment sizes (default value is 40000).
   * @param prefix the message prefix
   * @param arg the object that is printed in segments
   */
@Override
public void logSegmentedDebug(String prefix, Object arg) {
    try {
      if (!isLevelEnabled(LOG_DEBUG))
    	  return;
      String argsStr = arg == null?"":arg.toString();
      if (argsStr.length() > 0) {
        StringReader reader = new StringReader(argsStr);
        char[] part = new char[segmentSize];
        int noOfCharsRead;
        // The buffer is reused, so only the first noOfCharsRead characters are valid. For example,
        // 90000 characters give messages of 40000, 40000 and 10000 characters, each with the
        // prefix.
        while ((noOfCharsRead = reader.read(part, 0, segmentSize)) != -1) {
          String partAsString = new String(part);
          logMsg(LOG_DEBUG, prefix + partAsString.substring(0, noOfCharsRead));
        }
      } else {
    	// A null or empty arg still logs the prefix once.
    	logMsg(LOG_DEBUG, prefix);
      }
    } catch (Exception e) {
    	e.printStackTrace();
    }
  }

  /**
   * This prints the prefix and calls toString() on the exception to just print the message.
   * @param prefix
   * @param e
   */
@Override
public void logDebug(String prefix, Exception e){
	try {
      if (isLevelEnabled(LOG_DEBUG)) {
        logMsg(LOG_DEBUG, String.format("%s: %s", prefix, e), e);
      }
	} catch (Exception e1) {
	e1.printStackTrace();
	}
  }

  // INFO
  @Override
  public void logInfo(String msg) {
	try {
	  logMsg(LOG_INFO, msg);
	} catch (Exception e) {
	  e.printStackTrace();
	}
  }

  @Override
  public void logInfo(Exception e) {
	try {
	  logMsg(LOG_INFO, e);
	} catch (Exception ex) {
      ex.printStackTrace();
	}
  }

  @Override
  public void logInfo(String format, Object... args) {
	try {
	  if (isLevelEnabled(LOG_INFO)) {
		logMsg(LOG_INFO, format(format, args));
	  }
	} catch (Exception ex) {
	  ex.printStackTrace();
	}
  }

  @Override
  public void logInfo(String prefix, Exception e) {
	try {
      if (isLevelEnabled(LOG_INFO)) {
        logMsg(LOG_INFO, String.format("%s: %s", prefix, e), e);
      }
	} catch (Exception ex) {
	  ex.printStackTrace();
	}
  }

  // WARN
  @Override
  public void logWarning(String msg) {
	try {
  	  logMsg(LOG_WARNING, msg);
	} catch (Exception ex) {
	  ex.printStackTrace();
	}
  }
  
  @Override
  public void logWarning(Exception e){
	try {
	  logMsg(LOG_WARNING, e);
	} catch (Exception ex) {
	  ex.printStackTrace();
	}
  }

  @Override
  public void logWarning(String format, Object... args) {
	try {
      if (isLevelEnabled(LOG_WARNING)) {
        logMsg(LOG_WARNING, format(format, args));
      }
	} catch (Exception ex) {
	  ex.printStackTrace();
	}
  }

  @Override
  public void logWarning(String prefix, Exception e) {
	try {
      if (isLevelEnabled(LOG_WARNING)) {
        logMsg(LOG_WARNING, String.format("%s: %s", prefix, e), e);
      }
	} catch (Exception ex) {
	  ex.printStackTrace();
	}
  }

  // CRIT
  @Override
  public void logCrit(String msg) {
	try {
  	  logMsg(LOG_CRIT, msg);
	} catch (Exception ex) {
	  ex.printStackTrace();
	}
  }
  
  @Override
  public void logCrit(Exception e){
	try {
	  logMsg(LOG_CRIT, e);
	} catch (Exception e1) {
	  e1.printStackTrace();
	}
  }

  @Override
  public void logCrit(String format, Object... args) {
	try {
	  if (isLevelEnabled(LOG_CRIT)) {
		logMsg(LOG_CRIT, format(format, args));
	  }
	} catch (Exception e1) {
	  e1.printStackTrace();
	}
  }

  @Override
  public void logCrit(String msg, Exception e) {
	try {
      if (isLevelEnabled(LOG_CRIT)) {
        logMsg(LOG_CRIT, String.format("%s: %s", msg, e), e);
      }
	} catch (Exception e1) {
	  e1.printStackTrace();
	}
  }

  // getters

  @Override
  public int getSendLevel() {
    return sendLvl;
  }

  @Override
  public String getProgVersion() {
    return progVersion;
  }

  @Override
  public String getProgId() {
    return progId;
  }

  // setters

  @Override
  public void setProgVersion(String progVersion) {
    this.progVersion = progVersion;
  }

  @Override
  public boolean isLevelEnabled(int lvl) {
    // A nonzero trace id on the current thread enables every level, regardless of sendLvl.
    return lvl <= getSendLevel() || getTraceId() != 0;
  }

  @Override
  public void setCallDepth(int depth) {
    this.callDepth = depth;
  }

  @Override
  public int getCallDepth() {
    return this.callDepth;
  }

  public boolean isStatEmitFrequencyForTime() {
    return statEmitFrequencyForTime;
  }

  public void setStatEmitFrequencyForTime(boolean statEmitFrequencyTime) {
    this.statEmitFrequencyForTime = statEmitFrequencyTime;
  }

  public boolean isToAccumulateSubsystemEvents() {
	return toAccumulateSubsystemEvents;
  }

  public void setToAccumulateSubsystemEvents(boolean toAccumulateSubsystemEvents) {
	this.toAccumulateSubsystemEvents = toAccumulateSubsystemEvents;
  }

  @Override
  public void setSegmentSize(int segmentSize) {
	this.segmentSize = segmentSize;
  }
  
  public void setInstanceId(int instanceId) {
	this.instanceId = instanceId;
  }

  /**
   * Non-positive values are ignored.
   * @param statEmitFrequency
   */
  @Override
  public void setStatEmitFrequency(long statEmitFrequency) {
	if (statEmitFrequency > 0) {
	  this.statEmitFrequency = statEmitFrequency;
	}
  }

// === private methods for logging ===

private void logMsg(FileAndLine callFrom, FileAndLine thrownFrom, int lvl, String msg, String stackTrace) {
    try {
      // The level selects the event name, so lvl must be 0..3.
      Event e = emitter.createEvent(EVENT_NAMES[lvl], false);
      e.setInt16("enc", (short) 1);
      e.setString("version", "1.0");
      e.setString("eid", UUID.randomUUID().toString());
      e.setString("aid", progId);
      if (progVersion != null) {
        e.setString("avid", progVersion); // not mandatory
      }
      if (getTransactionId() != null){
        e.setString("rid", getTransactionId());
      }
      e.setString("msg", msg);  // the log message (can be empty)
      if (callFrom.file != null) {
        e.setString("file", callFrom.file); //optional
        e.setInt16("line", callFrom.line);  //optional
      }
      if (thrownFrom.file != null ) {
        e.setString("efile", thrownFrom.file);
        e.setInt16("eline", thrownFrom.line);
      }
      e.setUInt64("instanceid", instanceId);    // Optional

      // ONLY IF A TRACE ID IS SET
      if (getTraceId() != 0) {
        e.setUInt64("traceid", getTraceId());  //optional
      }
      // ONLY FOR CRITICAL LOG
      if (lvl == LOG_CRIT && stackTrace != null) {
        e.setString("trace", stackTrace); // optional
      }

      // INFORMATION FOR WARNING + CRITICAL
      if (lvl <= LOG_WARNING) {
        if (getRequestUrl() != null){
          e.setString("inreq", getRequestUrl()); // optional
        }
        if (getOutReq() != null)
          e.setString("outreq", getOutReq());   // optional
      }
      emitEvent(e);
    } catch (EventSystemException e) {
      System.err.println(e.toString());
    } catch (IOException e) {
      System.err.println(e.toString());
    }
  }


  private String format(String format, Object... args) {
    String s;
    try {
      s = String.format(format, args);
    } catch (Exception e) {
      s = "Incomprehensible format: " + format;
    }
    return s;
  }

  // logging

  private void logMsg(int lvl, String msg) {
    logMsg(lvl, msg, null);
  }

  private void logMsg(int lvl, String msg, Exception e) {
    if (isLevelEnabled(lvl)) {
      // Frame 0 is this method. Messages arrive through logMsg(int, String), which adds one frame,
      // hence callDepth + 1. With the default 2, frame 3 is the code that called logDebug(msg) or
      // a similar method.
      FileAndLine callFrom = FileAndLine.createFromException(new Throwable(),
          e == null?(callDepth + 1):callDepth);
      String stackTrace = null;
      if (e != null) {
        Writer w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        stackTrace = w.toString();
      }
      // Depth 0 is where the exception was thrown. For a null exception, file stays null and
      // efile/eline are omitted.
      FileAndLine thrownFrom = FileAndLine.createFromException(e, 0);
      logMsg(callFrom, thrownFrom, lvl, msg, stackTrace);
    }
  }

  private void logMsg(int lvl, Exception e) {
	if (isLevelEnabled(lvl)) {
	  // Called directly from a public method, so callDepth alone reaches its caller.
	  FileAndLine callFrom = FileAndLine.createFromException(new Throwable(), callDepth);
 	  String stackTrace = null;
	  String msg = "";
	  if (e != null) {
		Writer w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        stackTrace = w.toString();
        // The message is the exception's own message. It stays empty only when no exception is
        // given.
        msg = e.getMessage();
      }
	  FileAndLine thrownFrom = FileAndLine.createFromException(e, 0);
	   
	  logMsg(callFrom, thrownFrom, lvl, msg, stackTrace);
	}
  }
  
  /**
   * Creates a MulticastEventEmitter object for the given multicast address and port.
   * 
   * @return a MulticastEventEmitter instance
   * @throws IOException
   *           is thrown if the MulticastEventEmitter cannot be created
   */
  private static MulticastEventEmitter create(InetAddress multicastAddress, int multicastPort)
      throws IOException {
    MulticastEventEmitter mee = new MulticastEventEmitter();
    // Address and port must be set before initialize().
    mee.setEmitHeartbeat(true);
    mee.setMulticastAddress(multicastAddress);
    mee.setMulticastPort(multicastPort);
    mee.initialize();

    return mee;
  }
  
  // === end private methods for logging ===


  // === helper class
  private static class FileAndLine {
    public String file = null;
    public short  line = 0;

    public static FileAndLine createFromException(Throwable t, int depth) {
      FileAndLine fl = new FileAndLine();
      if (t != null) {
        StackTraceElement elems[] = t.getStackTrace();
        // A stack shorter than depth + 1 leaves file null, so the position fields are left out of
        // the event.
        if (elems != null && elems.length > depth) {
          StackTraceElement ste = elems[depth];
          fl.file = ste.getFileName();
          // Cast to short, so line numbers above 32767 wrap. For example, 40000 becomes -25536.
          fl.line = (short) ste.getLineNumber();
        }
      }
      return fl;
    }
  }

  /**
   * Shuts the multicast emitter down, closing its socket.
   */
  @Override
  public void close() {
	try {
	  emitter.shutdown();
	} catch (IOException e) {
	  e.printStackTrace();
	}
  }  
  
  @Override
  public void flushAndClose() {
	// Flushes only the calling thread's stats. Other threads' counters are not emitted.
	flushStatsNow();
	close();
  }
  
  protected boolean isStatEmpty() {
	return stateLocal.get().getStatsSize() < 1;
  }
}
