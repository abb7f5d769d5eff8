package com.obneria.xqueue.base;

/**
 * Builds topics from configuration and looks them up by name.
 */
public interface TopicFactory {


    /**
     * init topic
     */
    void init();

    /**
     * get a topic by topic name
     *
     * @param topicName
     * @return
     */
    Topic getTopic(String topicName);

}
