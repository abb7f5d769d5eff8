package com.obneria.xqueue.base;

import java.io.UnsupportedEncodingException;

/**
 * A named topic that can publish messages and dispatch consumed ones to listeners by tag.
 */
public interface Topic {

    /**
     * publish a msg
     * <p>
     * invoke Producer.send
     *
     * @param msg
     */
    Object publish(final XMessage msg) throws UnsupportedEncodingException;


    /**
     * register a consumer
     *
     * @param tag      tag is subtag of your Topic.
     * @param consumer listener for messages with this tag
     */
    void registerConsumer(String tag, final MessageConsumeListener consumer);

    /**
     * unregister a consumer.
     *
     * @param tag
     */
    void unregisterConsumer(String tag);

    /**
     * consume msg
     * Impl must keep consume msg unless close
     */
    void consume();

    /**
     * Close the topic and release its resources.
     */
    void close();
}
