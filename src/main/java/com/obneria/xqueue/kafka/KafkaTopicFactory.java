/*
 * Builds one KafkaTopic per configuration key, naming it from the entry's Topic property and
 * passing the whole entry as client settings.
 */
package com.obneria.xqueue.kafka;

import com.obneria.xqueue.base.AbstractTopicFactory;

import java.util.Properties;

public class KafkaTopicFactory extends AbstractTopicFactory {

    public void initTopicMap(String topicKey, Properties topicConfig) {
        this.getTopicMap().put(topicKey, new KafkaTopic(topicConfig.getProperty("Topic"), topicConfig));
    }

}
