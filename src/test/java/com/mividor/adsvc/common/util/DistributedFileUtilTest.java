/*
 * Tests the distributed file tool through its command-line modes and its static methods.
 * publishLocal writes numbered copies of each source file and records their sequence number in
 * ready.txt. getLocal and getRemote copy feed.<sequence> to a destination only when that sequence
 * differs from the one saved in dest.ready, reading from a local path or over HTTP. writeLock and
 * readLock copy a file while holding a file lock.
 */
package com.mividor.adsvc.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class DistributedFileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * UTF-8 is fixed on both write and read, so that text compares the same whatever the platform
	 * charset.
	 */
	private static void write(File file, String text) throws Exception {
		FileUtils.writeStringToFile(file, text, "UTF-8");
	}

	private static String read(File file) throws Exception {
		return FileUtils.readFileToString(file, "UTF-8");
	}

	@Test
	public void publishKeepsNewestCopiesAndWritesReady() throws Exception {
		File area = tmp.newFolder("area");
		File a = tmp.newFile("a.txt");
		File b = tmp.newFile("b.txt");
		write(a, "listings");
		write(b, "menus");
		write(new File(area, "listings.1000000000"), "oldest");
		write(new File(area, "listings.1000000001"), "older");

		// Arguments: mode, area folder, comma-separated names, comma-separated source paths
		// matched to names by position, and how many copies per name to keep.
		DistributedFileUtil.main(new String[] { "publishLocal", area.getPath(), "listings,menus",
				a.getPath() + "," + b.getPath(), "2" });

		// ready.txt holds the new sequence number; it is trimmed because the file may end in a
		// newline.
		String sequence = read(new File(area, "ready.txt")).trim();
		assertEquals("listings", read(new File(area, "listings." + sequence)));
		assertEquals("menus", read(new File(area, "menus." + sequence)));
		// With a keep count of 2, the new listings copy and the newest older one survive and
		// listings.1000000000 is deleted. menus had no older copy, so only its new one exists.
		assertArrayEquals(new String[] { "listings.1000000001", "listings." + sequence, "menus." + sequence,
				"ready.txt" }, sortedNames(area));
	}

	/**
	 * File.list gives names in no fixed order, so they are sorted before being compared with an
	 * array.
	 */
	private static String[] sortedNames(File dir) {
		String[] names = dir.list();
		java.util.Arrays.sort(names);
		return names;
	}

	@Test
	public void getLocalCopiesOnlyNewerSequence() throws Exception {
		File area = tmp.newFolder("area");
		File dest = new File(tmp.getRoot(), "dest.txt");
		// The ready file names sequence 100, so getLocal must copy feed.100.
		write(new File(area, "ready.txt"), "100\n");
		write(new File(area, "feed.100"), "first");

		DistributedFileUtil.main(new String[] { "getLocal", area.getPath(), "feed", dest.getPath() });
		assertEquals("first", read(dest));
		// The sidecar file dest + ".ready" stores the ready file's contents verbatim, newline
		// included, and later calls compare against it.
		assertEquals("100\n", read(new File(dest.getPath() + ".ready")));

		// Overwriting dest makes a skipped copy visible: if getLocal copied again, the file would
		// read "first".
		write(dest, "kept");
		DistributedFileUtil.main(new String[] { "getLocal", area.getPath(), "feed", dest.getPath() });
		assertEquals("kept", read(dest));

		// The data file is written before ready.txt moves to 101, so the sequence named there
		// always has a file behind it.
		write(new File(area, "feed.101"), "second");
		write(new File(area, "ready.txt"), "101\n");
		DistributedFileUtil.main(new String[] { "getLocal", area.getPath(), "feed", dest.getPath() });
		assertEquals("second", read(dest));
	}

	@Test(expected = RuntimeException.class)
	public void getLocalRefusesEmptyReadyFile() throws Exception {
		File area = tmp.newFolder("area");
		write(new File(area, "ready.txt"), "");
		// An empty ready file names no sequence, so getLocalFile must throw rather than copy
		// anything.
		DistributedFileUtil.getLocalFile(area.getPath(), "feed", new File(tmp.getRoot(), "d").getPath());
	}

	@Test
	public void getRemoteDownloadsOverHttp() throws Exception {
		final File area = tmp.newFolder("area");
		File source = tmp.newFile("feed.txt");
		write(source, "remote content");
		// Publishes with a keep count of 3, which sets up ready.txt and feed.<sequence> for the
		// HTTP server to serve.
		DistributedFileUtil.publishLocalFiles(new String[] { source.getPath() }, area.getPath(),
				new String[] { "feed" }, 3);

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/area/", exchange -> {
			// Removes the "/area/" prefix, so a request for "/area/ready.txt" maps to ready.txt in
			// the area folder.
			File file = new File(area, exchange.getRequestURI().getPath().substring("/area/".length()));
			// A file that is missing gets status 404 and a short body, which is the case the
			// download must treat as an error.
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/area";
			File dest = new File(tmp.getRoot(), "dest.txt");
			DistributedFileUtil.main(new String[] { "getRemote", url, "feed", dest.getPath() });
			assertEquals("remote content", read(dest));
			// As with getLocal, the remote ready file's text is saved verbatim beside the
			// destination.
			assertEquals(read(new File(area, "ready.txt")), read(new File(dest.getPath() + ".ready")));

			write(dest, "kept");
			// The sequence has not changed since the last download, so dest keeps the "kept" text.
			DistributedFileUtil.main(new String[] { "getRemote", url, "feed", dest.getPath() });
			assertEquals("kept", read(dest));

			// the ready file names a sequence whose data file the server no longer has
			String ready = read(new File(dest.getPath() + ".ready"));
			// Moving ready.txt to the next sequence, for which no feed file exists, makes the
			// server answer 404 for the data.
			write(new File(area, "ready.txt"), (Long.parseLong(ready.trim()) + 1) + "\n");
			try {
				// getRemoteFile is called directly so that its IOException reaches the catch
				// below.
				DistributedFileUtil.getRemoteFile(url, "feed", dest.getPath());
				fail("an error status must fail the download");
			} catch (IOException expected) {
			}
			// A failed download changes neither dest nor dest.ready, so the old sequence is still
			// on record.
			assertEquals("kept", read(dest));
			assertEquals(ready, read(new File(dest.getPath() + ".ready")));
		} finally {
			// A delay of 0 stops the server at once, whether the assertions passed or not.
			server.stop(0);
		}
	}

	@Test
	public void lockedCopyInBothDirections() throws Exception {
		File source = tmp.newFile("source.txt");
		File pub = new File(tmp.getRoot(), "public.txt");
		File dest = new File(tmp.getRoot(), "dest.txt");
		write(source, "locked content");

		// writeLock copies source into the public file, and readLock then copies the public file
		// into dest.
		DistributedFileUtil.main(new String[] { "writeLock", pub.getPath(), source.getPath() });
		assertEquals("locked content", read(pub));
		DistributedFileUtil.main(new String[] { "readLock", pub.getPath(), dest.getPath() });
		assertEquals("locked content", read(dest));

		write(dest, "newer");
		// dest's timestamp is set a minute after the public file's, so readFileWithLock treats
		// dest as newer and leaves it alone.
		dest.setLastModified(pub.lastModified() + 60000);
		DistributedFileUtil.readFileWithLock(pub.getPath(), dest.getPath());
		assertEquals("newer", read(dest));

		File missingDest = new File(tmp.getRoot(), "none.txt");
		// When the public file does not exist, readFileWithLock throws nothing and does not create
		// dest.
		DistributedFileUtil.readFileWithLock(new File(tmp.getRoot(), "missing").getPath(), missingDest.getPath());
		assertFalse(missingDest.exists());
	}

	@Test
	public void lockHeldElsewhereLeavesBothFilesIntact() throws Exception {
		File source = tmp.newFile("source.txt");
		File pub = tmp.newFile("public.txt");
		File dest = tmp.newFile("dest.txt");
		write(source, "new content");
		write(pub, "published");
		write(dest, "old copy");
		// dest is made older than the public file, so only the held lock can be what stops the
		// copy.
		dest.setLastModified(pub.lastModified() - 60000);
		// in this JVM a lock held on another channel makes tryLock throw instead of waiting
		try (FileChannel reader = new RandomAccessFile(pub, "rw").getChannel(); FileLock held = reader.lock()) {
			try {
				DistributedFileUtil.writeFileWithLock(source.getPath(), pub.getPath());
				fail("writeLock must fail while the lock is held");
			} catch (OverlappingFileLockException expected) {
			}
			try {
				DistributedFileUtil.readFileWithLock(pub.getPath(), dest.getPath());
				fail("readLock must fail while the lock is held");
			} catch (OverlappingFileLockException expected) {
			}
		}
		// Neither failed call touched either file.
		assertEquals("published", read(pub));
		assertEquals("old copy", read(dest));
	}
}
