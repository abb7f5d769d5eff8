/*
 * Keeps the tag-to-listener table that concrete topics dispatch from, together with the topic
 * name. A name is required at construction. Each tag maps to at most one listener, and a tag must
 * be unregistered before it can be bound again. Subclasses read the table through getConsumerTable
 * when handing out received messages.
 */
package com.obneria.xqueue.base;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseTopic implements Topic {

    private static Logger logger = LogManager.getLogger(BaseTopic.class.getName());

    private final ConcurrentHashMap<String, MessageConsumeListener> consumerTable = new ConcurrentHashMap<String, MessageConsumeListener>();

    private final String topic;

    public BaseTopic(final String topic) {
        if (null == topic) {
            throw new XqueueException("Topic cannot be null");
        }
        this.topic = topic;
    }

    @Override
    public void registerConsumer(String tag, final MessageConsumeListener consumer) {
        // Only null is rejected here, so an empty or blank tag passes every check.
        if (null == tag) {
            throw new XqueueException("tag cannot be null or whitespace");
        }
        if (null == consumer) {
            throw new XqueueException("consumer cannot be null");
        }
        // A duplicate tag fails before checkTag runs, so the character rule is applied only to new
        // tags.
        if (consumerTable.containsKey(tag)) {
            throw new XqueueException("该tag已存在，请先调用unregisterConsumer进行解绑，再绑定");
        }

        checkTag(tag);

        // Put tag-listener to consumerTable
        consumerTable.put(tag, consumer);

    }

    /**
     * check tag, rejecting "*" and "||"
     *
     * @param tag
     */
    private void checkTag(String tag) {
        // For example, "a*b" and "a||b" are rejected, while a single "|" is allowed.
        if (tag.contains("*") || tag.contains("||")) {
            throw new XqueueException("tag中不允许出线*或者||");
        }
    }

    @Override
    public void unregisterConsumer(String tag) {
        if (null == tag) {
            throw new XqueueException("tag cannot be null or whitespace");
        }
        // Removing a tag that is not registered does nothing.
        if (consumerTable.containsKey(tag)) {
            consumerTable.remove(tag);
        }
    }

    public ConcurrentHashMap<String, MessageConsumeListener> getConsumerTable() {
        return consumerTable;
    }

    public String getTopic() {
        return topic;
    }


}
