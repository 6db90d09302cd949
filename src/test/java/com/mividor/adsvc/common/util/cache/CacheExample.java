/*
 * Implements the caller's side of the cache library, and the tests reuse these classes. Lookup's
 * misses travel as subsystem elements through the log to the cache's emitter. MapFile's text
 * format is what the fallback policy dumps and reads back. main runs twice against one fallback
 * file: the second run has an empty lookup, so its answers can only come from what the first run
 * dumped.
 */
package com.mividor.adsvc.common.util.cache;

import java.io.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.mividor.adsvc.common.exception.ExternalResponseFormatException;
import com.mividor.adsvc.common.model.ComputedResult;
import com.mividor.adsvc.common.util.*;
import com.mividor.adsvc.common.util.AbstractTFileLogThreadSafe.EmitMode;
import com.mividor.adsvc.events.Emitter;
import com.mividor.adsvc.events.std.*;

/**
 * The library's example: a caller's result type, computation and fallback file, served through
 * ResultCacheWithFileFallback over a BackgroundRefreshedResultCache, logging to a file journal.
 */
public class CacheExample {

	/** A looked-up value; null means the lookup failed. */
	public static class Result implements ComputedResult {
		final String value;
		public Result(String value) { this.value = value; }
		/**
		 * Only a null value is an error; an empty string is a valid result, which Cache treats as
		 * trimmable.
		 */
		public boolean isError() { return value == null; }
		public String toString() { return value; }
	}

	/** Looks keys up in a map that stands for a remote service; a miss becomes a subsystem event element. */
	public static class Lookup extends DefaultComputable<String, Result> {
		public final Map<String, String> source = new ConcurrentHashMap<String, String>();
		public final AtomicInteger calls = new AtomicInteger();
		private final TLogInterface tlog;
		public Lookup(TLogInterface tlog) { this.tlog = tlog; }
		/**
		 * backup is ignored. Every call counts itself in calls and asks source; on a miss it
		 * records an element named miss.<key> with count 1, then returns an error Result.
		 */
		public Result compute(String key, Result backup) {
			calls.incrementAndGet();
			String value = source.get(key);
			if (value == null) tlog.addSubsystemEventElement(new SubsystemEventElement("miss." + key, 1, System.currentTimeMillis()));
			return new Result(value);
		}
	}

	/** Keeps results as key=value lines, alternating between two files. */
	public static class MapFile extends Latest2FileFallbackPolicy<Map<String, Result>> {
		public MapFile(String path, TLogInterface tlog) { super(path, tlog); }
		protected Map<String, Result> getData(InputStream in) throws ExternalResponseFormatException {
			Map<String, Result> map = new HashMap<String, Result>();
			try {
				// \R matches any line break, including CRLF, so files written on any platform read
				// back; blank lines are skipped.
				for (String line : StreamUtils.convertStreamToString(in).split("\\R")) {
					// Splits at the first '=', so a value may contain '=' but a key may not; a
					// non-blank line without one makes the whole file fail as a format error.
					int eq = line.indexOf('=');
					if (line.isEmpty()) continue;
					if (eq < 0) throw new ExternalResponseFormatException("Bad line: " + line, null);
					map.put(line.substring(0, eq), new Result(line.substring(eq + 1)));
				}
			} catch (IOException e) {
				// I/O failures are reported as the format exception, the one checked type getData
				// declares.
				throw new ExternalResponseFormatException("Unreadable file", e);
			}
			return map;
		}
		protected void putData(Map<String, Result> map, PrintWriter out) {
			// Writes one key=value line per entry, in map order, the format getData parses.
			for (Map.Entry<String, Result> entry : map.entrySet()) out.println(entry.getKey() + "=" + entry.getValue());
		}
	}

	/** Refreshes the held results in the background; empty results are dropped once old. */
	public static class Cache extends BackgroundRefreshedResultCache<String, Result> {
		public Cache(Lookup lookup, long refreshMillis, TLogInterface tlog, Emitter<SubsystemEvent> emitter) {
			// "example" is the prefix on this cache's stat names, seen in the tests as
			// exampleRefreshItemSuccess and the like.
			super(lookup, refreshMillis, tlog, "example", emitter);
		}
		/**
		 * Only an empty value is trimmable, so held empty results may be dropped by the base class
		 * instead of being refreshed again.
		 */
		protected boolean isResultTrimable(Result result) { return result.value.isEmpty(); }
	}

	/** Args: a folder for the journal and the fallback files, and the LWES port (unused in FILE mode). */
	public static void main(String[] args) throws Exception {
		String dir = args.length > 0 ? args[0] : System.getProperty("java.io.tmpdir");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 9191;
		new File(dir).mkdirs();
		TFileLogThreadSafe log = new TFileLogThreadSafe("cache-example", "127.0.0.1", port, TLogInterface.LOG_INFO,
				dir + "/example.journal", EmitMode.FILE);
		Emitter<SubsystemEvent> printer = (event, type) -> System.out.println("subsystem event: " + event.getElems().size() + " element(s)");
		String fallbackFile = dir + "/example-cache.txt";
		// Run 1 fills the lookup with pizza and sushi, and run 2 leaves it empty; tacos is a miss
		// in both runs.
		for (int run = 1; run <= 2; run++) {
			Lookup lookup = new Lookup(log);
			if (run == 1) { lookup.source.put("pizza", "12 places"); lookup.source.put("sushi", "4 places"); }
			Cache cache = new Cache(lookup, 60000, log, printer);
			ResultCacheWithFileFallback<String, Result> served = new ResultCacheWithFileFallback<String, Result>(cache,
					new MapFile(fallbackFile, log), 60000, log);
			served.start();
			System.out.println("run " + run + (run == 1 ? ", lookup up" : ", lookup down, answers from the file"));
			for (String key : new String[] { "pizza", "sushi", "tacos" })
				System.out.println("  " + key + " -> " + served.compute(key) + " (lookups so far: " + lookup.calls + ")");
			// Dumped explicitly before shutdown, so the file holds this run's results when the
			// next run starts.
			served.dumpCacheToFile();
			served.shutdown();
			cache.shutdown();
		}
		log.close();
		System.out.println("journal: " + new File(dir, "example.journal").length() + " bytes in " + dir);
	}
}
