/*
 * Checks how KafkaTopicFactory builds topics from its config: one topic for each key before the
 * first dot, null from getTopic for an unknown key, and an XML resource replacing the Properties
 * when both are set.
 */
package com.obneria.xqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obneria.xqueue.base.BaseTopic;
import com.obneria.xqueue.base.Topic;
import com.obneria.xqueue.kafka.KafkaTopicFactory;

import java.util.Properties;

import org.junit.Test;
import org.springframework.core.io.ClassPathResource;

public class TopicFactoryTest {

    @Test
    public void buildsOneTopicPerKeyFromProperties() throws Exception {
        Properties config = TestTopics.load("kafka.properties");
        // Copies every entry to an other.* key with the same suffix, so the second topic differs
        // only in the Topic name set next.
        for (String name : config.stringPropertyNames()) {
            config.setProperty("other" + name.substring(name.indexOf('.')), config.getProperty(name));
        }
        config.setProperty("other.Topic", "xqueue-other");
        KafkaTopicFactory factory = new KafkaTopicFactory();
        factory.setTopicConfig(config);
        factory.init();
        try {
            assertEquals(config.getProperty("demo.Topic"), ((BaseTopic) factory.getTopic("demo")).getTopic());
            assertEquals("xqueue-other", ((BaseTopic) factory.getTopic("other")).getTopic());
            assertNull(factory.getTopic("missing"));
        } finally {
            // Closes every topic the factory built, both demo and other.
            for (Topic topic : factory.getTopicMap().values()) {
                topic.close();
            }
        }
        TestTopics.assertThreadsEnd();
    }

    @Test
    public void xmlResourceTakesPrecedenceOverProperties() throws Exception {
        Properties config = new Properties();
        config.setProperty("fromProperties.Topic", "xqueue-ignored");
        KafkaTopicFactory factory = new KafkaTopicFactory();
        factory.setTopicConfig(config);
        factory.setTopicResource(new ClassPathResource("kafka.xml"));
        factory.init();
        try {
            // xqueue-demo comes from kafka.xml as shipped; this config does not pass through
            // TestTopics.load, so no run suffix is added.
            assertEquals("xqueue-demo", ((BaseTopic) factory.getTopic("demo")).getTopic());
            assertNull(factory.getTopic("fromProperties"));
        } finally {
            // Only demo is closed, since no fromProperties topic was built.
            factory.getTopic("demo").close();
        }
    }
}
