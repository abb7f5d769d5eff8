package com.obneria.xqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obneria.xqueue.base.MessageConsumeListener;
import com.obneria.xqueue.base.Topic;
import com.obneria.xqueue.base.XAction;
import com.obneria.xqueue.base.XMessage;
import com.obneria.xqueue.rabbitmq.RabbitTopicFactory;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RabbitTopicTest {

    @Test
    public void deliversEachTagAndRequeuesResumeUntilRetryLimit() throws Exception {
        Properties config = TestConfig.load("rabbitmq.properties");
        config.setProperty("demo.RetryLimit", "1");
        RabbitTopicFactory factory = new RabbitTopicFactory();
        factory.setTopicConfig(config);
        factory.init();
        Topic topic = factory.getTopic("demo");
        final BlockingQueue<String> committed = new LinkedBlockingQueue<String>();
        final BlockingQueue<String> resumed = new LinkedBlockingQueue<String>();
        topic.registerConsumer("TagA", new MessageConsumeListener() {
            @Override
            public XAction consume(XMessage msg) {
                committed.add(msg.getTopic() + " " + msg.getData() + " " + msg.getKey());
                return XAction.Commit;
            }
        });
        topic.registerConsumer("TagB", new MessageConsumeListener() {
            @Override
            public XAction consume(XMessage msg) {
                resumed.add(msg.getData() + " " + msg.getMsgId());
                return XAction.Resume;
            }
        });
        topic.consume();
        XMessage message = new XMessage("TagA", "alpha");
        message.setKey("key-1");
        topic.publish(message);
        Object betaId = topic.publish(new XMessage("TagB", "beta"));

        assertEquals(config.getProperty("demo.Topic") + " alpha key-1", committed.poll(30, TimeUnit.SECONDS));
        assertEquals("beta " + betaId, resumed.poll(30, TimeUnit.SECONDS));
        assertEquals("beta " + betaId, resumed.poll(30, TimeUnit.SECONDS));
        // RetryLimit 1 reached: the second Resume acks and drops it, and a Commit is not redelivered.
        assertNull(resumed.poll(8, TimeUnit.SECONDS));
        assertNull(committed.poll());
        topic.close();
        TestConfig.assertThreadsEnd();
    }
}
