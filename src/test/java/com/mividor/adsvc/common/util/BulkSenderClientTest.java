/*
 * Tests BulkSenderClient inside a Spring context. The client batches three messages per packet,
 * counts them in the shared AtomicLong, and flushes what is left when the context closes.
 * QPSLogger then reads that count and resets it.
 */
package com.mividor.adsvc.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class BulkSenderClientTest {

	@Test
	public void sendsFullQueueAsOnePacketAndFlushesOnClose() throws Exception {
		// Each publish is recorded as "topic:payload", so a packet's topic and contents can be
		// checked as one string.
		final List<String> published = new ArrayList<String>();
		Publisher publisher = (topic, message) -> published.add(topic + ":" + new String(message));
		// Joins a batch with commas, so a packet holding m1, m2 and m3 reads "m1,m2,m3".
		PacketBuilder<String> builder = messages -> String.join(",", messages).getBytes();
		AtomicLong msgCount = new AtomicLong();
		// Uses a log aimed at a port nobody reads, so the client's logging sends nothing the test
		// has to consume.
		TLogThreadSafe log = LwesReceiver.quietLog();

		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// The log, the counter and the client are all taken from the context, so the client gets
		// the same AtomicLong instance the test asserts on.
		context.registerBean("tLogThreadSafe", TLogThreadSafe.class, () -> log);
		context.registerBean(AtomicLong.class, () -> msgCount);
		// A batch size of 3 means nothing is published until three messages have queued.
		context.registerBean(BulkSenderClient.class, () -> new BulkSenderClient<String>(3, publisher, builder));
		context.refresh();
		@SuppressWarnings("unchecked")
		BulkSenderClient<String> sender = context.getBean(BulkSenderClient.class);

		sender.aggregateAndSendMessage("clicks", "m1");
		sender.aggregateAndSendMessage("clicks", "m2");
		// Two queued messages are below the batch size, so nothing has been published yet.
		assertTrue(published.isEmpty());
		sender.aggregateAndSendMessage("clicks", "m3");
		sender.aggregateAndSendMessage("clicks", "m4");
		// Only m1 to m3 make up the packet; m4 waits in the queue, yet the count is already 3.
		assertEquals("[clicks:m1,m2,m3]", published.toString());
		assertEquals(3, msgCount.get());

		// Closing the context sends the leftover m4 under the topic "flushing queue" and adds it
		// to the count, which becomes 4.
		context.close();
		assertEquals("[clicks:m1,m2,m3, flushing queue:m4]", published.toString());
		assertEquals(4, msgCount.get());
		// logTime reports the count it has gathered and resets the counter to zero.
		new QPSLogger("clicks", msgCount, 1000).logTime();
		assertEquals(0, msgCount.get());
	}
}
