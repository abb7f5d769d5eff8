package com.obneria.xqueue.util;

import com.obneria.xqueue.base.XqueueException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.io.Resource;

/**
 * Reads the topic config from an XML resource in the java.util.Properties XML format, with the same
 * "topicKey.property" keys that PropertyConfigReader takes.
 */
public class XmlConfigReader {

    public static Map<String, Properties> read(Resource resource) {
        Properties properties = new Properties();
        try {
            InputStream in = resource.getInputStream();
            try {
                properties.loadFromXML(in);
            } finally {
                // Closed in finally, so the stream is released even when loadFromXML throws.
                in.close();
            }
        } catch (IOException e) {
            // Malformed XML is an InvalidPropertiesFormatException, an IOException, so it is also
            // reported here, unchecked.
            throw new XqueueException("cannot read xml config " + resource, e);
        }
        return PropertyConfigReader.read(properties);
    }
}
