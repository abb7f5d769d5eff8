/*
 * Builds and holds a factory's topics from one of two configuration sources. init() reads either
 * the XML resource or the Properties into a map from topic key to per-topic Properties. It then
 * calls the subclass's initTopicMap once per key, and that method puts the built topic into the
 * shared topicMap. The setters must run before init().
 */
package com.obneria.xqueue.base;

import com.obneria.xqueue.util.PropertyConfigReader;
import com.obneria.xqueue.util.XmlConfigReader;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.Resource;

public abstract class AbstractTopicFactory implements TopicFactory {

    private static Logger logger = LogManager.getLogger(AbstractTopicFactory.class.getName());

    private Properties topicConfig;

    private Resource topicResource;

    private final Map<String, Topic> topicMap = new HashMap<String, Topic>();


    public void init() {
        Map<String, Properties> configMap;
        // The XML resource wins when both sources are set; with neither set, the Properties reader
        // receives null.
        if (topicResource != null) {
            logger.info("init from xml config");
            configMap = XmlConfigReader.read(topicResource);
        } else {
            logger.info("init from properties config");
            configMap = PropertyConfigReader.read(topicConfig);
        }
        for (String topicKey : configMap.keySet()) {
            initTopicMap(topicKey, configMap.get(topicKey));
        }
    }

    public abstract void initTopicMap(String topicKey, Properties topicConfig);

    public Topic getTopic(String topicName) {
        // Looks up by configuration key and returns null for any key that init() did not register.
        return topicMap.get(topicName);
    }

    public Map<String, Topic> getTopicMap() {
        return topicMap;
    }

    public Properties getTopicConfig() {
        return topicConfig;
    }

    public void setTopicConfig(Properties topicConfig) {
        this.topicConfig = topicConfig;
    }

    public Resource getTopicResource() {
        return topicResource;
    }

    public void setTopicResource(Resource topicResource) {
        this.topicResource = topicResource;
    }
}
