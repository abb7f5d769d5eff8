/*
 * Builds one ONSTopic per configured topic key, taking the ONS topic name from the "Topic"
 * property.
 */
package com.obneria.xqueue.ons;

import com.obneria.xqueue.base.AbstractTopicFactory;

import java.util.Properties;

public class ONSTopicFactory extends AbstractTopicFactory{
	@Override 
	public void initTopicMap(String topicKey,Properties topicConfig){
		this.getTopicMap().put(topicKey,new ONSTopic(topicConfig.getProperty("Topic"),topicConfig));
	}
}
