/*
 * Builds one RabbitTopic per configured topic key, passing the whole topic configuration for
 * connection and retry settings.
 */
package com.obneria.xqueue.rabbitmq;

import com.obneria.xqueue.base.AbstractTopicFactory;

import java.util.Properties;

public class RabbitTopicFactory extends AbstractTopicFactory{
	@Override 
    public void initTopicMap(String topicKey,Properties topicConfig){
		this.getTopicMap().put(topicKey, new RabbitTopic(topicConfig.getProperty("Topic"), topicConfig));
	}
}
