/*
 * Runs TokyoCabinetTCH over an HDB on a file in a temporary folder: put, get and list, an aborted
 * and a committed transaction, reads after cleanup, deleteDB, and a path that cannot be opened.
 * The open helper only wires the store, file path and a quiet log. The test therefore relies on
 * the first get or put opening the file, and on the next call reopening it after cleanup.
 */
package com.mividor.adsvc.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tokyocabinet.HDB;

public class TokyoCabinetTCHTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TokyoCabinetTCH open(String path) throws Exception {
		TokyoCabinetTCH tch = new TokyoCabinetTCH();
		tch.setTokyoCabinet(new HDB());
		tch.setTch_file(path);
		tch.setTLog(LwesReceiver.quietLog());
		return tch;
	}

	@Test
	public void storesListsAndKeepsCommittedData() throws Exception {
		TokyoCabinetTCH tch = open(new File(tmp.getRoot(), "data.tch").getPath());
		tch.put("a", "1".getBytes());
		tch.put("b", "2".getBytes());
		assertArrayEquals("1".getBytes(), tch.get("a"));
		final List<String> values = new ArrayList<String>();
		// list hands each stored value to the callback in no set order, so the values are sorted
		// before comparing.
		tch.list(value -> values.add(new String(value)));
		Collections.sort(values);
		assertEquals("[1, 2]", values.toString());

		tch.beingTransaction();
		tch.put("c", "3".getBytes());
		// The put inside the aborted transaction is rolled back, so c stays absent.
		tch.abortTransaction();
		assertNull(tch.get("c"));
		tch.beingTransaction();
		tch.put("d", "4".getBytes());
		tch.commitTransaction();
		tch.cleanup();

		// These reads come after cleanup, so they show that committed data persisted and that the
		// store opens again on demand.
		assertArrayEquals("4".getBytes(), tch.get("d"));
		assertArrayEquals("2".getBytes(), tch.get("b"));
		tch.deleteDB();
		assertNull(tch.get("a"));
		tch.cleanup();
	}

	@Test(expected = RuntimeException.class)
	public void pathThatCannotOpenIsRefused() throws Exception {
		// A folder cannot be opened as a database file; the failure surfaces from get as a
		// RuntimeException.
		open(tmp.newFolder("folder").getPath()).get("a");
	}
}
