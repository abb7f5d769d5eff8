package com.obneria.xqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obneria.xqueue.rabbitmq.RabbitTopicFactory;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RabbitTopicTest {

    @Test
    public void deliversEachTagAndRequeuesResumeUntilRetryLimit() throws Exception {
        Properties config = TestTopics.load("rabbitmq.properties");
        config.setProperty("demo.RetryLimit", "1");
        RabbitTopicFactory factory = new RabbitTopicFactory();
        BlockingQueue<String> committed = new LinkedBlockingQueue<String>();
        BlockingQueue<String> resumed = new LinkedBlockingQueue<String>();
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
}
