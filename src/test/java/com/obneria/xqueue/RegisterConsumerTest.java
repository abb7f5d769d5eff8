/*
 * Checks the rules of registerConsumer on a Kafka topic: a null tag, a null listener, a tag
 * already bound and tags containing * or || are refused with XqueueException, and unregistering a
 * tag frees it to be registered again.
 */
package com.obneria.xqueue;

import static org.junit.Assert.fail;

import com.obneria.xqueue.base.MessageConsumeListener;
import com.obneria.xqueue.base.Topic;
import com.obneria.xqueue.base.XAction;
import com.obneria.xqueue.base.XMessage;
import com.obneria.xqueue.base.XqueueException;
import com.obneria.xqueue.kafka.KafkaTopicFactory;

import org.junit.Test;

public class RegisterConsumerTest {

    private static final MessageConsumeListener LISTENER = new MessageConsumeListener() {
        @Override
        public XAction consume(XMessage msg) {
            return XAction.Commit;
        }
    };

    @Test
    public void refusesBadOrBoundTagsUntilUnregistered() throws Exception {
        KafkaTopicFactory factory = new KafkaTopicFactory();
        factory.setTopicConfig(TestTopics.load("kafka.properties"));
        factory.init();
        // The topic is closed in the finally block, so a failed assertion does not leave its
        // threads running.
        Topic topic = factory.getTopic("demo");
        try {
            assertRefused(topic, null, LISTENER);
            assertRefused(topic, "TagA", null);
            topic.registerConsumer("TagA", LISTENER);
            assertRefused(topic, "TagA", LISTENER);
            assertRefused(topic, "Tag*", LISTENER);
            assertRefused(topic, "TagB||TagC", LISTENER);
            topic.unregisterConsumer("TagA");
            topic.registerConsumer("TagA", LISTENER);
        } finally {
            topic.close();
        }
    }

    /**
     * fail throws an AssertionError, which is not an XqueueException and so escapes the catch;
     * only an XqueueException counts as a refusal.
     */
    private static void assertRefused(Topic topic, String tag, MessageConsumeListener listener) {
        try {
            topic.registerConsumer(tag, listener);
            fail("registered tag " + tag);
        } catch (XqueueException expected) {
        }
    }
}
