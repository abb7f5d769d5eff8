package com.obneria.xqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obneria.xqueue.kafka.KafkaTopicFactory;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class KafkaTopicTest {

    @Test
    public void deliversEachTagAndRepublishesResumeUpToRetryLimit() throws Exception {
        Properties config = TestTopics.load("kafka.properties");
        config.setProperty("demo.retryLimit", "1");
        KafkaTopicFactory factory = new KafkaTopicFactory();
        BlockingQueue<String> committed = new LinkedBlockingQueue<String>();
        BlockingQueue<String> resumed = new LinkedBlockingQueue<String>();
        TestTopics.roundTrip(factory, config, committed, resumed);

        assertEquals(config.getProperty("demo.Topic") + " alpha key-1", committed.poll(60, TimeUnit.SECONDS));
        assertTrue(resumed.poll(60, TimeUnit.SECONDS).startsWith("beta 0 "));
        assertTrue(resumed.poll(30, TimeUnit.SECONDS).startsWith("beta 1 "));
        // retryLimit 1 reached: it is not republished again, and TagA got nothing more.
        assertNull(resumed.poll(8, TimeUnit.SECONDS));
        assertNull(committed.poll());
        factory.getTopic("demo").close();
        TestTopics.assertThreadsEnd();
    }
}
