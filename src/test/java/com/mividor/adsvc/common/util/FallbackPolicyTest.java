/*
 * Tests the fallback policies that save a value to disk and read it back.
 * SimpleStringFallbackPolicy stores one string and can also write it to a ".old" file. MapFile
 * alternates between two files, reads the newer one first, and falls back to the other and then to
 * the backupToOld copy when a file cannot be parsed.
 */
package com.mividor.adsvc.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.mividor.adsvc.common.util.cache.CacheExample.MapFile;
import com.mividor.adsvc.common.util.cache.CacheExample.Result;

public class FallbackPolicyTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stringBackupRetrieveAndOld() throws Exception {
		File file = new File(tmp.getRoot(), "fallback.txt");
		SimpleStringFallbackPolicy policy = new SimpleStringFallbackPolicy(file.getPath(), LwesReceiver.quietLog(), "test");
		// Nothing has been backed up yet, so retrieve gives null.
		assertNull(policy.retrieve());
		policy.backup("saved");
		// backup writes a line separator after the value, so the text read back ends with one.
		assertEquals("saved" + System.lineSeparator(), policy.retrieve());
		// Backing up null leaves the last saved value in place.
		policy.backup(null);
		assertEquals("saved" + System.lineSeparator(), policy.retrieve());
		policy.backupToOld("previous");
		// backupToOld writes to the same path with ".old" added and leaves the main file alone.
		assertEquals("previous" + System.lineSeparator(), FileUtils.readFileToString(new File(file.getPath() + ".old")));
	}

	private static Map<String, Result> map(String value) {
		return Collections.singletonMap("k", new Result(value));
	}

	private static String valueOf(Map<String, Result> map) {
		// Result.toString gives back the value it was built with, so each retrieved map can be
		// checked by its single key "k".
		return map.get("k").toString();
	}

	@Test
	public void twoFilesAlternateAndFallBackInOrder() throws Exception {
		File file1 = new File(tmp.getRoot(), "cache.txt");
		File file2 = new File(tmp.getRoot(), "cache.txt.2");
		MapFile policy = new MapFile(file1.getPath(), LwesReceiver.quietLog());
		// The first backup goes to cache.txt and the second to cache.txt.2. backupToOld stores
		// "oldest" as a third copy.
		policy.backup(map("first"));
		policy.backup(map("second"));
		policy.backupToOld(map("oldest"));
		// A MapFile stores each entry as a "key=value" line.
		assertEquals("k=first", FileUtils.readFileToString(file1).trim());
		assertEquals("k=second", FileUtils.readFileToString(file2).trim());

		long now = System.currentTimeMillis();
		file1.setLastModified(now - 20000);
		// file2 is made 10 seconds newer than file1, so retrieve reads file2 first.
		file2.setLastModified(now - 10000);
		assertEquals("second", valueOf(policy.retrieve()));

		FileUtils.writeStringToFile(file2, "not parsable");
		// Writing the file updates its timestamp, so it is set back to keep file2 as the newer of
		// the two.
		file2.setLastModified(now - 10000);
		// file2 cannot be parsed, so retrieve falls back to file1.
		assertEquals("first", valueOf(policy.retrieve()));

		FileUtils.writeStringToFile(file1, "not parsable");
		// Neither main file can be parsed now, so the copy written by backupToOld is returned.
		assertEquals("oldest", valueOf(policy.retrieve()));
	}
}
