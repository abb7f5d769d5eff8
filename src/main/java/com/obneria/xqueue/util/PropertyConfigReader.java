package com.obneria.xqueue.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Splits one Properties object into one Properties per topic key: the text of each key before its
 * first "." is the topic key, the rest is the property name, so "orders.bootstrap.servers" gives
 * topic "orders" the property "bootstrap.servers".
 */
public class PropertyConfigReader {

    /**
     * stringPropertyNames also returns defaults and skips non-String keys or values. An empty
     * input gives an empty map.
     */
    public static Map<String, Properties> read(Properties properties) {
        Map<String, Properties> configMap = new HashMap<String, Properties>();
        for (String name : properties.stringPropertyNames()) {
            // Only the first dot splits, so "orders.bootstrap.servers" keeps "bootstrap.servers"
            // whole.
            int dot = name.indexOf('.');
            // A key without a topic key in front of it belongs to no topic.
            if (dot <= 0) {
                continue;
            }
            String topicKey = name.substring(0, dot);
            if (!configMap.containsKey(topicKey)) {
                configMap.put(topicKey, new Properties());
            }
            // A later key for the same topic key is added to the same Properties.
            configMap.get(topicKey).setProperty(name.substring(dot + 1), properties.getProperty(name));
        }
        return configMap;
    }
}
