/*
 * Runs the Kafka topic against the broker in kafka.properties, with topic and group names that
 * TestTopics.load makes unique for each run. The first test checks delivery by tag, and that a
 * Resume republishes the message with a higher retry count until demo.retryLimit is reached. The
 * second checks that the group's offset is committed only after the listener has returned, so a
 * stop while the listener runs would redeliver the message.
 */
package com.obneria.xqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obneria.xqueue.base.MessageConsumeListener;
import com.obneria.xqueue.base.Topic;
import com.obneria.xqueue.base.XAction;
import com.obneria.xqueue.base.XMessage;
import com.obneria.xqueue.kafka.KafkaTopicFactory;

import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.Test;

public class KafkaTopicTest {

    @Test
    public void deliversEachTagAndRepublishesResumeUpToRetryLimit() throws Exception {
        Properties config = TestTopics.load("kafka.properties");
        // With a limit of 1, the beta message is expected twice: once as published with retry
        // count 0, then once republished with count 1.
        config.setProperty("demo.retryLimit", "1");
        KafkaTopicFactory factory = new KafkaTopicFactory();
        BlockingQueue<String> committed = new LinkedBlockingQueue<String>();
        BlockingQueue<String> resumed = new LinkedBlockingQueue<String>();
        TestTopics.roundTrip(factory, config, committed, resumed);

        assertEquals(config.getProperty("demo.Topic") + " alpha key-1", committed.poll(60, TimeUnit.SECONDS));
        // Only data and retry count are compared, because the trailing msgId is not known in
        // advance.
        assertTrue(resumed.poll(60, TimeUnit.SECONDS).startsWith("beta 0 "));
        assertTrue(resumed.poll(30, TimeUnit.SECONDS).startsWith("beta 1 "));
        // retryLimit 1 reached: it is not republished again, and TagA got nothing more.
        assertNull(resumed.poll(8, TimeUnit.SECONDS));
        assertNull(committed.poll());
        factory.getTopic("demo").close();
        TestTopics.assertThreadsEnd();
    }

    @Test
    public void commitsTheOffsetOnlyAfterTheListenerReturns() throws Exception {
        Properties config = TestTopics.load("kafka.properties");
        Topic topic = TestTopics.demo(new KafkaTopicFactory(), config);
        // entered shows that the listener has started; release holds it inside consume until the
        // committed offset has been checked.
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        topic.registerConsumer("TagA", new MessageConsumeListener() {
            @Override
            public XAction consume(XMessage msg) {
                entered.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return XAction.Commit;
            }
        });
        topic.consume();
        topic.publish(new XMessage("TagA", "slow"));
        assertTrue(entered.await(60, TimeUnit.SECONDS));

        // The group's committed offset, read as a separate client; a stop now must redeliver "slow".
        Properties props = new Properties();
        for (String name : new String[] {"bootstrap.servers", "group.id", "key.deserializer", "value.deserializer"}) {
            props.setProperty(name, config.getProperty("demo." + name));
        }
        KafkaConsumer<String, String> reader = new KafkaConsumer<String, String>(props);
        TopicPartition partition = new TopicPartition(config.getProperty("demo.Topic"), 0);
        // Gives an early commit time to show up before the test asserts that none exists yet.
        Thread.sleep(2000);
        assertNull(reader.committed(Collections.singleton(partition)).get(partition));
        release.countDown();
        OffsetAndMetadata offset = null;
        // Polls up to 100 times at 100 ms, about ten seconds in all, for the commit that should
        // follow the listener's return.
        for (int i = 0; i < 100 && offset == null; i++) {
            Thread.sleep(100);
            offset = reader.committed(Collections.singleton(partition)).get(partition);
        }
        // A committed offset of 1 is the position after the single record at offset 0 of the fresh
        // topic.
        assertEquals(1L, offset.offset());
        reader.close();
        topic.close();
        TestTopics.assertThreadsEnd();
    }
}
