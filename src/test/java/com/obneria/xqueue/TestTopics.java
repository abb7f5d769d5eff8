package com.obneria.xqueue;

import static org.junit.Assert.fail;

import com.obneria.xqueue.base.AbstractTopicFactory;
import com.obneria.xqueue.base.MessageConsumeListener;
import com.obneria.xqueue.base.Topic;
import com.obneria.xqueue.base.XAction;
import com.obneria.xqueue.base.XMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;

/**
 * Test helper: loads a shipped config file and gives its "demo" topic fresh names for this run, so
 * that an earlier run's messages do not interfere; runs one round trip as a caller does.
 */
final class TestTopics {

    static Properties load(String file) throws IOException {
        Properties config = new Properties();
        // The file is looked up at the classpath root.
        InputStream in = TestTopics.class.getResourceAsStream("/" + file);
        config.load(in);
        in.close();
        // The current millisecond time is appended to each name, so each run gets different names.
        String run = "-" + System.currentTimeMillis();
        // Covers the name keys of the three config files. A key a file lacks is left out, not
        // added.
        for (String name : new String[] {"demo.Topic", "demo.group.id", "demo.GROUP_ID", "demo.ExchangeName"}) {
            if (config.containsKey(name)) {
                config.setProperty(name, config.getProperty(name) + run);
            }
        }
        return config;
    }

    /** Initialises the factory with the config, as a caller does, and returns its "demo" topic. */
    static Topic demo(AbstractTopicFactory factory, Properties config) {
        factory.setTopicConfig(config);
        factory.init();
        return factory.getTopic("demo");
    }

    /**
     * Builds the "demo" topic, has "TagA" commit and record "topic data key", has "TagB" resume
     * and record "data retryCount msgId", consumes and publishes "alpha" (key "key-1") to TagA and
     * "beta" to TagB; returns what publish returned for "beta".
     */
    static Object roundTrip(AbstractTopicFactory factory, Properties config, final BlockingQueue<String> committed,
            final BlockingQueue<String> resumed) throws Exception {
        Topic topic = demo(factory, config);
        topic.registerConsumer("TagA", new MessageConsumeListener() {
            @Override
            public XAction consume(XMessage msg) {
                // Records topic, data and key, so the test can check all three reached the
                // listener.
                committed.add(msg.getTopic() + " " + msg.getData() + " " + msg.getKey());
                return XAction.Commit;
            }
        });
        topic.registerConsumer("TagB", new MessageConsumeListener() {
            @Override
            public XAction consume(XMessage msg) {
                // Records data, retryCount and msgId, so the test can tell a redelivery from a
                // republished copy.
                resumed.add(msg.getData() + " " + msg.getRetryCount() + " " + msg.getMsgId());
                return XAction.Resume;
            }
        });
        // Consumption starts before publishing, so both messages find their listeners in place.
        topic.consume();
        XMessage message = new XMessage("TagA", "alpha");
        message.setKey("key-1");
        // Set to now so ONS delivers at once. The other topics do not use it.
        message.setStartDeliverTime(System.currentTimeMillis());
        topic.publish(message);
        // Returned so RabbitTopicTest can compare it with the msgId the listener sees.
        return topic.publish(new XMessage("TagB", "beta"));
    }

    /**
     * After close() the program must be able to end: every thread but this one that would keep
     * the JVM alive ends.
     */
    static void assertThreadsEnd() throws InterruptedException {
        String alive = null;
        // Up to 150 checks at 100 ms, about 15 seconds, for threads to finish after close().
        for (int i = 0; i < 150; i++) {
            alive = null;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Daemon threads do not keep the JVM alive, so they are not counted.
                if (thread.isAlive() && !thread.isDaemon() && thread != Thread.currentThread()) {
                    // Only the last live thread found is named in the failure.
                    alive = thread.getName();
                }
            }
            if (alive == null) {
                return;
            }
            Thread.sleep(100);
        }
        fail("thread still running after close: " + alive);
    }
}
