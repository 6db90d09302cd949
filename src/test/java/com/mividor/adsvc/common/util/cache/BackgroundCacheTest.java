/*
 * Runs the cache classes through the CacheExample types. The first test starts background refresh
 * and polls until held results change, then reads LWES stat messages until the refresh counters
 * appear. The second checks that a failed first computation is not cached. The third primes a
 * fallback file, serves from it, and polls the file until the wrapper has written the merged
 * content back. Subsystem events the cache emits are collected in emitted.
 */
package com.mividor.adsvc.common.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwes.Event;

import com.mividor.adsvc.common.util.LwesReceiver;
import com.mividor.adsvc.common.util.TLogInterface;
import com.mividor.adsvc.common.util.TLogThreadSafe;
import com.mividor.adsvc.common.util.cache.CacheExample.Cache;
import com.mividor.adsvc.common.util.cache.CacheExample.Lookup;
import com.mividor.adsvc.common.util.cache.CacheExample.MapFile;
import com.mividor.adsvc.common.util.cache.CacheExample.Result;
import com.mividor.adsvc.events.Emitter;
import com.mividor.adsvc.events.std.SubsystemEvent;

/**
 * BackgroundRefreshedResultCache and ResultCacheWithFileFallback.
 */
public class BackgroundCacheTest {
	/**
	 * Upper bound for every polling loop; background work runs on its own schedule, so the tests
	 * poll instead of sleeping a fixed time.
	 */
	private static final long WAIT_MILLIS = 20000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Copy-on-write, because the cache may add to it from its own thread while the test thread
	 * reads it.
	 */
	private final List<SubsystemEvent> emitted = new CopyOnWriteArrayList<SubsystemEvent>();
	private final Emitter<SubsystemEvent> emitter = (event, type) -> emitted.add(event);

	/**
	 * Calls compute every 50 ms until it returns expected and fails with what after WAIT_MILLIS;
	 * String.valueOf turns a null result into "null" instead of throwing.
	 */
	private static void waitFor(String what, Cache cache, String key, String expected) throws Exception {
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (!expected.equals(String.valueOf(cache.compute(key)))) {
			if (System.currentTimeMillis() > end) throw new AssertionError(what);
			Thread.sleep(50);
		}
	}

	@Test
	public void refreshesKeepsLastGoodDropsTrimmableAndCounts() throws Exception {
		LwesReceiver receiver = new LwesReceiver();
		TLogThreadSafe log = new TLogThreadSafe("test-app", "127.0.0.1", receiver.getPort(), TLogInterface.LOG_CRIT);
		log.setStatEmitFrequency(1);
		log.setToAccumulateSubsystemEvents(true);
		Lookup lookup = new Lookup(log);
		lookup.source.put("a", "1");
		lookup.source.put("e", "");
		// Refresh period 200 ms; the computes before start call the lookup directly, and the
		// results they produce are then held and refreshed.
		Cache cache = new Cache(lookup, 200, log, emitter);
		assertEquals("1", cache.compute("a").toString());
		assertEquals("", cache.compute("e").toString());
		// Changed after the first reads, so the cache keeps answering 1 and empty until background
		// refresh picks up 2 and x.
		lookup.source.put("a", "2");
		lookup.source.put("e", "x");
		cache.start();
		try {
			waitFor("held key refreshed", cache, "a", "2");
			// With a removed, its refreshes get an error Result, which should count as an error
			// while the cache keeps serving the last good 2.
			lookup.source.remove("a");
			// e held an empty, trimmable result; once it is dropped, the next compute fetches x
			// afresh.
			waitFor("old trimmable result dropped", cache, "e", "x");
			Set<String> seen = new HashSet<String>();
			long end = System.currentTimeMillis() + WAIT_MILLIS;
			// Gathers attribute names from stat messages until both the error and trimmed counters
			// have appeared or time runs out; next(1000) gives null on a timeout.
			while (!(seen.contains("exampleRefreshItemError") && seen.contains("exampleRefreshItemTrimmed")) && System.currentTimeMillis() < end) {
				Event stats = receiver.next(1000);
				if (stats != null) seen.addAll(stats.getEventAttributes());
			}
			assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList("exampleRefreshItemSuccess",
					"exampleRefreshItemError", "exampleRefreshItemTrimmed", "exampleRefreshOnTimeCount")));
			assertEquals("2", cache.compute("a").toString());
			// The lookup's miss on a during refresh reaches the emitter as the first element of
			// the first event.
			assertEquals("miss.a", emitted.get(0).getElems().get(0).getKey());
			assertEquals("test-app", emitted.get(0).getAppId());
		} finally {
			cache.shutdown();
			receiver.close();
		}
	}

	@Test
	public void failedFirstComputationIsNotKept() throws Exception {
		IllegalStateException failure = new IllegalStateException("down");
		// The cache is never started, so only the two direct calls reach the failing lookup.
		MemoizerTest.assertFailsThenRecomputes(
				new Cache(MemoizerTest.failingOnce(failure), 60000, LwesReceiver.quietLog(), emitter), failure);
	}

	@Test
	public void fileFallbackFeedsWrappedCacheAndDumpsIt() throws Exception {
		TLogInterface log = LwesReceiver.quietLog();
		String path = new File(tmp.getRoot(), "cache.txt").getPath();
		MapFile file = new MapFile(path, log);
		// Written before the served cache starts, so a can be answered from the file although the
		// lookup has no a.
		file.backup(Collections.singletonMap("a", new Result("from file")));

		Lookup lookup = new Lookup(log);
		Cache cache = new Cache(lookup, 60000, log, emitter);
		ResultCacheWithFileFallback<String, Result> served = new ResultCacheWithFileFallback<String, Result>(cache,
				new MapFile(path, log), 100, log);
		served.start();
		try {
			assertEquals("from file", served.compute("a").toString());
			lookup.source.put("b", "fresh");
			assertEquals("fresh", served.compute("b").toString());
			long end = System.currentTimeMillis() + WAIT_MILLIS;
			Map<String, Result> dumped;
			// retrieve gives null while no readable file exists; the loop waits for a write that
			// holds both the file-fed a and the freshly computed b.
			while ((dumped = new MapFile(path, log).retrieve()) == null || !dumped.containsKey("b")) {
				assertTrue("content dumped", System.currentTimeMillis() < end);
				Thread.sleep(50);
			}
			assertEquals("from file", dumped.get("a").toString());
		} finally {
			served.shutdown();
			cache.shutdown();
		}
	}
}
