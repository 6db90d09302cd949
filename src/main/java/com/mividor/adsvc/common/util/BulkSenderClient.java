/*
 * Collects messages in a bounded queue until it fills to a threshold. It then drains them all into
 * one packet built by the PacketBuilder and hands that packet to the Publisher under the caller's
 * name. flush drains whatever remains and runs on container destroy through @PreDestroy. The
 * injected msgCount adds up every drained message.
 */
package com.mividor.adsvc.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class BulkSenderClient<T>
{

    @Autowired
    @Qualifier("tLogThreadSafe")
    protected TLogInterface tlog;
    public static final int FLUSH_BUFFER_SIZE = 500;
    @Autowired
    private AtomicLong msgCount;
    LinkedBlockingQueue<T> msgs;
    private final Publisher publisher;
    private final PacketBuilder<T> builder;

    public BulkSenderClient(int queueSize, Publisher publisher, PacketBuilder<T> builder) {
        this.publisher = publisher;
        this.builder = builder;

        // The extra FLUSH_BUFFER_SIZE slots make the send trigger at queueSize messages: with
        // queueSize 1000 the capacity is 1500, and after the 1000th offer 500 slots remain, which
        // meets the check in aggregateAndSendMessage.
        msgs = new LinkedBlockingQueue<T>(queueSize + FLUSH_BUFFER_SIZE);
    }

    public void aggregateAndSendMessage(String name, T msg) {

        if (!msgs.offer(msg)) {
            tlog.logWarning("dropping messages ");
            System.out.println("dropping messages ");
        }
        if (msgs.remainingCapacity() <= FLUSH_BUFFER_SIZE) {

            byte[] packet = buildPacket();
            publishMessage(packet, name);
        }

    }

    private byte[] buildPacket() {
        List<T> tdbMsgList = new ArrayList<T>();
        int count = msgs.drainTo(tdbMsgList);
        msgCount.addAndGet(count);
        tlog.logDebug("publishing " + count + " messages ");
        return builder.marshalSendPacket(tdbMsgList);
    }

    private void publishMessage(byte[] packet, String name) {
       publisher.publishMessage(name, packet);
    }

    @PreDestroy
    public void flush() {
        byte[] packet = buildPacket();
        publishMessage(packet, "flushing queue");
    }
}
