/*
 * Sends the output of TLogThreadSafe over LWES to a local LwesReceiver and reads the events back
 * one at a time. The tests check event names and fields, level filtering and trace ids, request
 * context on warnings, stat flushing, per-thread state shared with a child thread, and
 * subsystem-event accumulation. openReceiver gives each test a fresh receiver, and closeReceiver
 * closes it. newLog points the log at that receiver's port, so each test reads its events strictly
 * in the order it sent them.
 */
package com.mividor.adsvc.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.lwes.Event;

import com.mividor.adsvc.events.Emitter;
import com.mividor.adsvc.events.std.SubsystemEvent;
import com.mividor.adsvc.events.std.SubsystemEventElement;

public class TLogThreadSafeTest {
	/**
	 * A new receiver per test, so an event left unread in one test can never turn up in another
	 * test's next call.
	 */
	private LwesReceiver receiver;

	@Before
	public void openReceiver() throws Exception {
		receiver = new LwesReceiver();
	}

	@After
	public void closeReceiver() {
		receiver.close();
	}

	/**
	 * Builds a log at sendLvl that sends to this test's receiver; the version set here is what the
	 * subsystem test later reads back as the event's app version.
	 */
	private TLogThreadSafe newLog(int sendLvl) throws Exception {
		TLogThreadSafe log = new TLogThreadSafe("test-app", "127.0.0.1", receiver.getPort(), sendLvl);
		log.setProgVersion("1.2");
		return log;
	}

	/**
	 * Reads the very next event and checks its name, message and app id, so every caller depends
	 * on events arriving in send order; it returns the event for further field checks.
	 */
	private Event expect(String name, String msg) throws Exception {
		Event event = receiver.next();
		assertEquals(name, event.getEventName());
		assertEquals(msg, event.get("msg"));
		assertEquals("test-app", event.get("aid"));
		return event;
	}

	@Test
	public void eachLevelArrivesWithCallerPosition() throws Exception {
		TLogThreadSafe log = newLog(TLogInterface.LOG_DEBUG);
		// Adding one to the line of this statement gives the line of the logDebug call just below,
		// which the log must record as the caller's position; any line put between the two breaks
		// the check.
		int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
		log.logDebug("d");
		log.logInfo("i %d", 2);
		log.logWarning("w");
		log.logCrit("c");
		Event debug = expect("YP::Mon::Debug", "d");
		assertEquals("TLogThreadSafeTest.java", debug.get("file"));
		// The line field is compared as a short, the type in which the event carries it.
		assertEquals((short) line, debug.get("line"));
		expect("YP::Mon::Info", "i 2");
		expect("YP::Mon::Warn", "w");
		expect("YP::Mon::Critical", "c");
	}

	@Test
	public void levelAboveSendLevelNeedsTraceId() throws Exception {
		// With send level WARNING, debug and info are dropped unless a trace id is set; the next
		// expect finding the traced event first proves the two earlier calls sent nothing.
		TLogThreadSafe log = newLog(TLogInterface.LOG_WARNING);
		log.logDebug("hidden");
		log.logInfo("hidden %s", "too");
		log.setTraceId(42);
		log.logDebug("traced");
		Event event = expect("YP::Mon::Debug", "traced");
		// Read through Number, so the check holds whichever integer type the event stores the
		// trace id in.
		assertEquals(42L, ((Number) event.get("traceid")).longValue());
		log.clearTraceId();
		log.logInfo("hidden");
		log.logWarning("shown");
		// After clearTraceId, info is filtered again, and the warning carries no traceid field at
		// all.
		assertNull(expect("YP::Mon::Warn", "shown").get("traceid"));
	}

	@Test
	public void warningAndCriticalCarryRequestsAndStack() throws Exception {
		TLogThreadSafe log = newLog(TLogInterface.LOG_DEBUG);
		// Transaction id, incoming URL and outgoing request are attached to warnings; the info
		// event checked afterwards shows inreq is not added at info level.
		log.setTransactionId("tx-1");
		log.setRequestUrl("http://in/req");
		log.setOutReq(new StringBuilder("http://out/req"));
		log.logWarning("slow");
		Event warning = expect("YP::Mon::Warn", "slow");
		assertEquals("tx-1", warning.get("rid"));
		assertEquals("http://in/req", warning.get("inreq"));
		assertEquals("http://out/req", warning.get("outreq"));
		log.logInfo("info");
		assertNull(expect("YP::Mon::Info", "info").get("inreq"));

		Exception failure = new IllegalStateException("broken");
		log.logCrit("failed", failure);
		// With an exception, the message becomes the text, then ": ", then the exception's
		// toString; efile and eline come from the exception's first stack frame, the line where
		// failure was created.
		Event critical = expect("YP::Mon::Critical", "failed: java.lang.IllegalStateException: broken");
		assertTrue(((String) critical.get("trace")).contains("IllegalStateException: broken"));
		assertEquals("TLogThreadSafeTest.java", critical.get("efile"));
		assertEquals((short) failure.getStackTrace()[0].getLineNumber(), critical.get("eline"));
	}

	@Test
	public void badFormatAndSegmentedDebug() throws Exception {
		TLogThreadSafe log = newLog(TLogInterface.LOG_DEBUG);
		// A format that does not match its arguments (%d given a String) does not throw; the
		// message becomes "Incomprehensible format: " followed by the raw format.
		log.logInfo("%d rows", "many");
		expect("YP::Mon::Info", "Incomprehensible format: %d rows");
		// With segment size 4, the ten characters split into 4 + 4 + 2, and each part goes out as
		// its own debug event behind the same prefix.
		log.setSegmentSize(4);
		log.logSegmentedDebug("p:", "abcdefghij");
		expect("YP::Mon::Debug", "p:abcd");
		expect("YP::Mon::Debug", "p:efgh");
		expect("YP::Mon::Debug", "p:ij");
	}

	@Test
	public void statsFlushAsOneStatMsg() throws Exception {
		// Send level CRIT keeps these log calls off the receiver, so the first event read is the
		// stat message.
		TLogThreadSafe log = newLog(TLogInterface.LOG_CRIT);
		log.setStatEmitFrequency(4);
		log.incrementKey("hits");
		log.incrementKeyByVal("bytes", 2);
		log.incrementKeyByVal("zero", 0);
		log.incrementKeyByVal("negative", -5);
		log.flushStats();
		log.incrementKey("hits");
		log.flushStats();

		// The first StatMsg holds hits 2, so both increments, made before and after the first
		// flushStats, arrive together in one message.
		Event stats = receiver.next();
		assertEquals("StatMsg", stats.getEventName());
		assertEquals(2L, ((Number) stats.get("hits")).longValue());
		assertEquals(2L, ((Number) stats.get("bytes")).longValue());
		// Keys incremented by zero or by a negative value are left out of the message entirely.
		assertFalse(stats.isSet("zero"));
		assertFalse(stats.isSet("negative"));
		// Once sent, the counters are cleared, so getVal gives null rather than 0.
		assertNull(log.getVal("hits"));

		log.incrementKey("misses");
		// flushStatsNow sends at once; a second call with nothing counted sends nothing, shown by
		// the 500 ms wait returning null.
		log.flushStatsNow();
		assertEquals(1L, ((Number) receiver.next().get("misses")).longValue());
		log.flushStatsNow();
		assertNull(receiver.next(500));
	}

	@Test
	public void childThreadStatsAreConsolidatedIntoParent() throws Exception {
		// Counts made in a child thread live in the child's own per-thread state. The child
		// inherits the parent's state, which is why it sees parent-tx, and registers its state
		// with the parent. consolidateStatsFromChildrenThreads then adds the child's 3 to the
		// parent's 1, giving 4.
		final TLogThreadSafe log = newLog(TLogInterface.LOG_CRIT);
		log.setTransactionId("parent-tx");
		log.incrementKey("work");
		final LogStatePerThread parentState = log.getSateOfCurrentThread();
		final String[] childTransaction = new String[1];
		Thread child = new Thread() {
			public void run() {
				log.inheritParentThreadState(parentState);
				parentState.appendChildThreadAccumulatedState(log.getSateOfCurrentThread());
				childTransaction[0] = log.getTransactionId();
				log.incrementKeyByVal("work", 3);
			}
		};
		child.start();
		// Joins with a timeout, so a stuck child makes the assertions below fail instead of
		// hanging the test.
		child.join(10000);
		assertEquals("parent-tx", childTransaction[0]);
		log.consolidateStatsFromChildrenThreads();
		assertEquals(Long.valueOf(4), log.getVal("work"));
	}

	/**
	 * Keeps emitted events in memory, so the test can inspect exactly what flushSubsystemEvent
	 * handed over.
	 */
	private static class ListEmitter implements Emitter<SubsystemEvent> {
		final List<SubsystemEvent> events = new ArrayList<SubsystemEvent>();

		public void emit(SubsystemEvent event, Class<SubsystemEvent> type) {
			events.add(event);
		}
	}

	@Test
	public void subsystemEventsAccumulateAndFlushThroughEmitter() throws Exception {
		TLogThreadSafe log = newLog(TLogInterface.LOG_CRIT);
		ListEmitter emitter = new ListEmitter();
		// Added before accumulation is switched on, so it is expected not to be kept: the flushed
		// event holds only first and second.
		log.addSubsystemEventElement(new SubsystemEventElement("dropped", 1, 1L));
		log.setToAccumulateSubsystemEvents(true);
		// With frequency 2, the first flush, holding one element, emits nothing; the flush after
		// the second element emits one event with both.
		log.setSubSystemEventEmitFrequency(2);
		SubsystemEventElement first = new SubsystemEventElement("timeouts", 3, 1000L);
		SubsystemEventElement second = new SubsystemEventElement("errors", 1, 2000L);
		log.addSubsystemEventElement(first);
		log.flushSubsystemEvent(emitter);
		assertTrue(emitter.events.isEmpty());

		log.addSubsystemEventElement(second);
		try {
			// A null emitter is rejected with IllegalArgumentException, and the refused call
			// leaves the accumulated elements in place for the next flush.
			log.flushSubsystemEventNow(null);
			fail("a null emitter is refused");
		} catch (IllegalArgumentException expected) {
		}
		log.flushSubsystemEvent(emitter);
		assertEquals(1, emitter.events.size());
		SubsystemEvent event = emitter.events.get(0);
		assertEquals("test-app", event.getAppId());
		assertEquals("1.2", event.getAppVersion());
		assertEquals(Arrays.asList(first, second), event.getElems());
		// The flush drained the accumulated elements, so polling afterwards yields an empty
		// collection.
		assertTrue(log.pollSubsystemEvents().isEmpty());
	}
}
