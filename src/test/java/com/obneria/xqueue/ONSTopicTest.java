/*
 * Runs the round trip against the ONS topic in ons.properties: the TagA message is expected once,
 * with its topic, data and key, and the Resume from TagB is expected to bring beta back a second
 * time.
 */
package com.obneria.xqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obneria.xqueue.ons.ONSTopicFactory;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ONSTopicTest {

    @Test
    public void deliversEachTagAndReconsumesResume() throws Exception {
        Properties config = TestTopics.load("ons.properties");
        ONSTopicFactory factory = new ONSTopicFactory();
        BlockingQueue<String> committed = new LinkedBlockingQueue<String>();
        BlockingQueue<String> resumed = new LinkedBlockingQueue<String>();
        TestTopics.roundTrip(factory, config, committed, resumed);

        assertEquals(config.getProperty("demo.Topic") + " alpha key-1", committed.poll(90, TimeUnit.SECONDS));
        // On ONS the listener sees retry count 0 and msgId null on each delivery, the redelivery
        // included.
        assertEquals("beta 0 null", resumed.poll(90, TimeUnit.SECONDS));
        assertEquals("beta 0 null", resumed.poll(60, TimeUnit.SECONDS));
        assertNull(committed.poll());
        factory.getTopic("demo").close();
        TestTopics.assertThreadsEnd();
    }
}
