/*
 * Tests MailSender against a GreenMail SMTP server on loopback. Success and failure mails each
 * write the send time, in epoch seconds, to a file under the sender's path. A mail of the same
 * kind is skipped while that file is within its throttle window. A body that names a file is
 * replaced by the file's text, and the command line prints usage when options are missing.
 */
package com.mividor.adsvc.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * javax.mail keeps the first session's properties for the whole JVM, so all tests share one server.
 */
public class MailSenderTest {
	private static GreenMail greenMail;
	/**
	 * A single port is chosen once for the class, because every test must reach the same server.
	 */
	private static int port;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		// The port is taken from a socket that is then closed, so GreenMail can bind it.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
	}

	@AfterClass
	public static void stopServer() {
		greenMail.stop();
	}

	@Before
	public void purge() throws Exception {
		// Mail is cleared before each test, so the count of received messages starts at zero.
		greenMail.purgeEmailFromAllMailboxes();
	}

	private MailSender sender() {
		// Each test gets a new sender over the temporary folder, so the throttle files start
		// absent.
		MailSender sender = new MailSender("ops@example.com", tmp.getRoot().getPath());
		sender.setSmtpHost("127.0.0.1");
		sender.setSmtpPort(port);
		sender.setFrom("batch@example.com");
		return sender;
	}

	private static MimeMessage[] received() {
		return greenMail.getReceivedMessages();
	}

	@Test
	public void successMailIsThrottled() throws Exception {
		// The time is taken before sending so the recorded timestamp can be checked as not
		// earlier.
		long before = System.currentTimeMillis() / 1000;
		sender().sendSuccessEmail("nightly ok", "all loaded");
		assertEquals(1, received().length);
		assertEquals("nightly ok", received()[0].getSubject());
		assertEquals("all loaded", GreenMailUtil.getBody(received()[0]).trim());
		// last_success_sent holds a plain count of seconds.
		long recorded = Long.parseLong(FileUtils.readFileToString(new File(tmp.getRoot(), "last_success_sent"), "UTF-8"));
		assertTrue(recorded >= before);

		sender().sendSuccessEmail("nightly ok again", "all loaded");
		// A second success mail straight after the first is throttled, so only one has arrived.
		assertEquals(1, received().length);
	}

	@Test
	public void failureMailHasItsOwnFileAndThrottle() throws Exception {
		sender().sendSuccessEmail("ok", "fine");
		// A failure mail is not held back by a recent success, because each kind keeps its own
		// file and throttle.
		sender().sendFailureEmail("failed", "broken");
		assertEquals(2, received().length);
		assertTrue(new File(tmp.getRoot(), "last_failure_sent").isFile());
		sender().sendFailureEmail("failed again", "broken");
		assertEquals(2, received().length);

		MailSender noThrottle = sender();
		// A negative throttle turns throttling off, so a failure mail goes out even though one was
		// just sent.
		noThrottle.setFailureThrottleMinutes(-1);
		noThrottle.sendFailureEmail("failed once more", "broken");
		assertEquals(3, received().length);
	}

	@Test
	public void bodyNamingAFileSendsItsText() throws Exception {
		File report = tmp.newFile("report.txt");
		FileUtils.writeStringToFile(report, "12 rows loaded", "UTF-8");
		// The body argument is the path of an existing file, so the file's text is mailed instead
		// of the path.
		sender().sendFailureEmail("report", report.getPath());
		assertEquals("12 rows loaded", GreenMailUtil.getBody(received()[0]).trim());
	}

	@Test
	public void unreadableLastSentFileStillSends() throws Exception {
		File lastSent = new File(tmp.getRoot(), "last_success_sent");
		// A last-sent file that cannot be parsed does not block sending.
		FileUtils.writeStringToFile(lastSent, "not a time", "UTF-8");
		sender().sendSuccessEmail("ok", "fine");
		assertEquals(1, received().length);
		// After sending, the file holds a number again; parsing throws if it does not.
		Long.parseLong(FileUtils.readFileToString(lastSent, "UTF-8"));
	}

	@Test
	public void missingOptionPrintsUsage() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped out so the usage text can be captured, and it is restored in the
		// finally block.
		System.setOut(new PrintStream(printed));
		try {
			// -subject and -body are missing, so main prints usage and throws a RuntimeException
			// without sending mail.
			MailSender.main(new String[] { "-to", "ops@example.com", "-path", tmp.getRoot().getPath() });
			fail("missing -subject and -body must fail");
		} catch (RuntimeException expected) {
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("usage: MailSender"));
		assertEquals(0, received().length);
	}
}
