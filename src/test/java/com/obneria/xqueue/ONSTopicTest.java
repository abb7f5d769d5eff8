package com.obneria.xqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obneria.xqueue.base.MessageConsumeListener;
import com.obneria.xqueue.base.Topic;
import com.obneria.xqueue.base.XAction;
import com.obneria.xqueue.base.XMessage;
import com.obneria.xqueue.ons.ONSTopicFactory;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ONSTopicTest {

    @Test
    public void deliversEachTagAndReconsumesResume() throws Exception {
        Properties config = TestConfig.load("ons.properties");
        ONSTopicFactory factory = new ONSTopicFactory();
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
                resumed.add(msg.getTag() + " " + msg.getData());
                return resumed.size() == 1 ? XAction.Resume : XAction.Commit;
            }
        });
        topic.consume();
        XMessage message = new XMessage("TagA", "alpha");
        message.setKey("key-1");
        message.setStartDeliverTime(System.currentTimeMillis());
        topic.publish(message);
        topic.publish(new XMessage("TagB", "beta"));

        assertEquals(config.getProperty("demo.Topic") + " alpha key-1", committed.poll(90, TimeUnit.SECONDS));
        assertEquals("TagB beta", resumed.poll(90, TimeUnit.SECONDS));
        assertEquals("TagB beta", resumed.poll(60, TimeUnit.SECONDS));
        assertNull(committed.poll());
        topic.close();
        TestConfig.assertThreadsEnd();
    }
}
