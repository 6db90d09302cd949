/*
 * Tests the journalling logs in their three emit modes. FILE writes events to a journal file only,
 * BOTH also sends them over LWES, and the constructor without a mode only sends. The gzip variant
 * must produce a complete gzip journal once closed. readJournal parses a journal back into events
 * so they can be checked.
 */
package com.mividor.adsvc.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwes.Event;
import org.lwes.MapEvent;

import com.mividor.adsvc.common.util.AbstractTFileLogThreadSafe.EmitMode;

public class TFileLogThreadSafeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A new receiver for each test gives every log its own free port.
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
	 * Reads the journal back: each event follows a 22-byte header whose first int is its length.
	 */
	static List<Event> readJournal(InputStream in) throws Exception {
		List<Event> events = new ArrayList<Event>();
		DataInputStream data = new DataInputStream(in);
		try {
			// The header is reused for every record. Only its first int, the body length, is read.
			byte[] header = new byte[22];
			while (true) {
				try {
					data.readFully(header);
				} catch (EOFException end) {
					// An EOF at a record boundary ends the journal normally. An EOF inside a body
					// is not caught, so it fails the test.
					return events;
				}
				// ByteBuffer reads big-endian by default, so the first four header bytes give the
				// length of the body that follows.
				byte[] body = new byte[ByteBuffer.wrap(header).getInt()];
				data.readFully(body);
				Event event = new MapEvent();
				event.deserialize(body, 0, body.length);
				events.add(event);
			}
		} finally {
			data.close();
		}
	}

	@Test
	public void fileModeJournalsEventsUntilClosed() throws Exception {
		File journal = new File(tmp.getRoot(), "events.log");
		// In FILE mode, events go to the journal and none are sent to the receiver's port.
		TFileLogThreadSafe log = new TFileLogThreadSafe("journal-app", "127.0.0.1", receiver.getPort(),
				TLogInterface.LOG_INFO, journal.getPath(), EmitMode.FILE);
		log.logInfo("first");
		log.incrementKey("hits");
		// flushStatsNow writes the "hits" counter out at once as a StatMsg event, instead of
		// waiting for a scheduled flush.
		log.flushStatsNow();
		log.close();
		long length = journal.length();
		// Logging after close is ignored, so the journal does not grow.
		log.logInfo("after close");
		assertEquals(length, journal.length());

		List<Event> events = readJournal(new FileInputStream(journal));
		assertEquals(2, events.size());
		// An info message is journalled as "YP::Mon::Info" with its text in the "msg" field.
		assertEquals("YP::Mon::Info", events.get(0).getEventName());
		assertEquals("first", events.get(0).get("msg"));
		assertEquals("StatMsg", events.get(1).getEventName());
		// A short 500 ms wait is enough to show that FILE mode sent nothing.
		assertEquals(null, receiver.next(500));
	}

	@Test
	public void bothModeAlsoSendsAndLwesModeWritesNoFile() throws Exception {
		File journal = new File(tmp.getRoot(), "both.log");
		TFileLogThreadSafe both = new TFileLogThreadSafe("journal-app", "127.0.0.1", receiver.getPort(),
				TLogInterface.LOG_INFO, journal.getPath(), EmitMode.BOTH);
		both.logWarning("twice");
		both.close();
		// BOTH mode delivers the same warning over UDP and also writes it to the journal.
		assertEquals("twice", receiver.next().get("msg"));
		assertEquals("twice", readJournal(new FileInputStream(journal)).get(0).get("msg"));

		File none = new File(tmp.getRoot(), "none.log");
		// Without an EmitMode argument the log only sends, and it never creates the journal file.
		TFileLogThreadSafe lwes = new TFileLogThreadSafe("journal-app", "127.0.0.1", receiver.getPort(),
				TLogInterface.LOG_INFO, none.getPath());
		lwes.logWarning("socket only");
		assertEquals("socket only", receiver.next().get("msg"));
		assertFalse(none.exists());
	}

	@Test
	public void gzipJournalReadsBackAfterClose() throws Exception {
		File journal = new File(tmp.getRoot(), "events.log.gz");
		TGzipFileLogThreadSafe log = new TGzipFileLogThreadSafe("journal-app", "127.0.0.1", receiver.getPort(),
				TLogInterface.LOG_INFO, journal.getPath(), EmitMode.FILE);
		log.logInfo("one");
		log.logCrit("two");
		// close must finish the gzip stream; otherwise GZIPInputStream cannot read the journal to
		// its end.
		log.close();
		assertTrue(journal.length() > 0);
		List<Event> events = readJournal(new GZIPInputStream(new FileInputStream(journal)));
		assertEquals(2, events.size());
		// Both levels are journalled, in the order they were logged.
		assertEquals("two", events.get(1).get("msg"));
	}
}
