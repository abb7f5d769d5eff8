/*
 * Runs the RabbitMQ topic against the broker in rabbitmq.properties. The first test checks
 * delivery by tag, and that a Resume requeues the message until RetryLimit is reached. The second
 * checks that an instance without listeners does not take the queues another instance listens on,
 * and that a listener that throws gets the delivery again after a delay instead of losing it.
 */
package com.obneria.xqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obneria.xqueue.base.MessageConsumeListener;
import com.obneria.xqueue.base.Topic;
import com.obneria.xqueue.base.XAction;
import com.obneria.xqueue.base.XMessage;
import com.obneria.xqueue.rabbitmq.RabbitTopicFactory;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RabbitTopicTest {

    @Test
    public void deliversEachTagAndRequeuesResumeUntilRetryLimit() throws Exception {
        Properties config = TestTopics.load("rabbitmq.properties");
        // With a limit of 1, the beta message is expected twice, both times with retry count 0 and
        // the id that publish returned.
        config.setProperty("demo.RetryLimit", "1");
        RabbitTopicFactory factory = new RabbitTopicFactory();
        BlockingQueue<String> committed = new LinkedBlockingQueue<String>();
        BlockingQueue<String> resumed = new LinkedBlockingQueue<String>();
        // Here publish returns the message id, which the listener sees as msgId on both
        // deliveries.
        Object betaId = TestTopics.roundTrip(factory, config, committed, resumed);

        assertEquals(config.getProperty("demo.Topic") + " alpha key-1", committed.poll(30, TimeUnit.SECONDS));
        assertEquals("beta 0 " + betaId, resumed.poll(30, TimeUnit.SECONDS));
        assertEquals("beta 0 " + betaId, resumed.poll(30, TimeUnit.SECONDS));
        // RetryLimit 1 reached: the second Resume acks and drops it, and a Commit is not redelivered.
        assertNull(resumed.poll(8, TimeUnit.SECONDS));
        assertNull(committed.poll());
        factory.getTopic("demo").close();
        TestTopics.assertThreadsEnd();
    }

    @Test
    public void leavesAnUnlistenedTagToItsListenerAndRequeuesAFailedDelivery() throws Exception {
        Properties config = TestTopics.load("rabbitmq.properties");
        Topic publisher = TestTopics.demo(new RabbitTopicFactory(), config);
        // No listener on this instance: publish binds the queues (an untagged one is named as the
        // topic), and consume() must not take them.
        publisher.publish(new XMessage("TagA", "gamma"));
        publisher.publish(new XMessage(null, "untagged"));
        publisher.consume();

        // A second factory and topic on the same config, as another process would have.
        Topic consumer = TestTopics.demo(new RabbitTopicFactory(), config);
        final BlockingQueue<String> seen = new LinkedBlockingQueue<String>();
        final AtomicInteger deliveries = new AtomicInteger();
        consumer.registerConsumer("TagA", new MessageConsumeListener() {
            @Override
            public XAction consume(XMessage msg) {
                seen.add(msg.getData() + " " + msg.getMsgId());
                // Only the first delivery throws; the counter makes the redelivery return Commit.
                if (deliveries.incrementAndGet() == 1) {
                    throw new IllegalStateException("first delivery fails");
                }
                return XAction.Commit;
            }
        });
        consumer.consume();
        // The first delivery is expected within 3 seconds, so the publisher's consume() must not
        // have held it.
        String first = seen.poll(3, TimeUnit.SECONDS);
        assertTrue(first.startsWith("gamma "));
        // The listener threw: the delivery is requeued after the first retry delay, not held.
        assertEquals(first, seen.poll(30, TimeUnit.SECONDS));
        // Both instances are closed before the check that no non-daemon thread remains.
        publisher.close();
        consumer.close();
        TestTopics.assertThreadsEnd();
    }
}
