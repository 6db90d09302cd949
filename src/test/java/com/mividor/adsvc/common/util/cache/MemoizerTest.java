/*
 * Exercises the memoizer's compute-once, expiry and last-good-value behaviour, and a
 * BackupableResultCache that answers from its dump after a restart. failingOnce and
 * assertFailsThenRecomputes are shared with BackgroundCacheTest: together they check that a failed
 * computation reaches the caller unchanged and is not kept.
 */
package com.mividor.adsvc.common.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mividor.adsvc.common.util.LwesReceiver;
import com.mividor.adsvc.common.util.TLogInterface;
import com.mividor.adsvc.common.util.cache.CacheExample.Lookup;
import com.mividor.adsvc.common.util.cache.CacheExample.MapFile;
import com.mividor.adsvc.common.util.cache.CacheExample.Result;

/**
 * RefreshedWeakMemoizer and BackupableResultCache.
 */
public class MemoizerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void computesOncePerKeyUntilExpiryAndKeepsLastGoodValue() throws Exception {
		Lookup lookup = new Lookup(LwesReceiver.quietLog());
		lookup.source.put("a", "1");
		// Expiry is 300 ms, and the 400 ms sleeps below pass it, so the compute after each sleep
		// calls the lookup again.
		RefreshedWeakMemoizer<String, Result> memo = new RefreshedWeakMemoizer<String, Result>(lookup, 300);
		assertEquals("1", memo.compute("a").toString());
		assertEquals("1", memo.compute("a").toString());
		// The second compute within the expiry is served from memory, leaving one lookup call.
		assertEquals(1, lookup.calls.get());

		lookup.source.put("a", "2");
		Thread.sleep(400);
		assertEquals("2", memo.compute("a").toString());
		assertEquals(2, lookup.calls.get());

		lookup.source.remove("a");
		Thread.sleep(400);
		// The third lookup call returns an error Result, yet the memoizer keeps answering 2.
		assertEquals("2", memo.compute("a").toString());
		assertEquals(3, lookup.calls.get());
	}

	/** Throws on its first call only. */
	static Lookup failingOnce(final RuntimeException failure) throws Exception {
		// getAndIncrement counts the failing call too, and super.compute increments again, so
		// calls is 1 after the throw and 3 after the next call.
		Lookup lookup = new Lookup(LwesReceiver.quietLog()) {
			public Result compute(String key, Result backup) {
				if (calls.getAndIncrement() == 0) throw failure;
				return super.compute(key, backup);
			}
		};
		lookup.source.put("a", "1");
		return lookup;
	}

	/** The first call gets the failure unchecked; the next one computes again. */
	static void assertFailsThenRecomputes(ComputableInterface<String, Result> cache, RuntimeException failure)
			throws Exception {
		try {
			cache.compute("a");
			fail("the computation's exception must reach the caller");
		} catch (RuntimeException e) {
			// assertSame: it must be the very exception thrown, not one wrapping it.
			assertSame(failure, e);
		}
		// The same key computed again must succeed, proving the failure was not memoized.
		assertEquals("1", cache.compute("a").toString());
	}

	@Test
	public void computationExceptionReachesCallerUncheckedAndNextCallRecomputes() throws Exception {
		IllegalStateException failure = new IllegalStateException("down");
		assertFailsThenRecomputes(new RefreshedWeakMemoizer<String, Result>(failingOnce(failure), 300), failure);
	}

	@Test
	public void backupableCacheAnswersFromItsDumpAfterRestart() throws Exception {
		TLogInterface log = LwesReceiver.quietLog();
		String path = new File(tmp.getRoot(), "memo.txt").getPath();
		Lookup lookup = new Lookup(log);
		lookup.source.put("a", "1");
		BackupableResultCache<String, Result> first = new BackupableResultCache<String, Result>(lookup, 60000, 0, 0,
				new MapFile(path, log), 60, log);
		first.start();
		assertEquals("1", first.compute("a").toString());
		// The first cache computes a from the lookup and writes it to path before shutting down.
		first.dumpCacheToFile();
		first.shutdown();

		// down has an empty source, so an answer of 1 can only come from the dump.
		Lookup down = new Lookup(log);
		BackupableResultCache<String, Result> second = new BackupableResultCache<String, Result>(down, 60000, 0, 0,
				new MapFile(path, log), 60, log);
		second.start();
		assertEquals("1", second.compute("a").toString());
		// down is asked once and gives an error Result, and the served answer 1 still comes from
		// the dumped value.
		assertEquals(1, down.calls.get());
		// The previous content is expected under path + ".old", the second of the two files
		// MapFile alternates between.
		assertEquals("1", new MapFile(path + ".old", log).retrieve().get("a").toString());
		second.shutdown();
	}
}
