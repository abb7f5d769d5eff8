package com.obneria.xqueue.base;

/**
 * A message as published and as handed to a MessageConsumeListener; fastjson writes it to JSON
 * for the Kafka and RabbitMQ topics and reads it back.
 */
public class XMessage {

    /**
     * Topic the message was read from; the listener in TestTopics reads it back as the name with
     * this run's suffix.
     */
    private String topic;

    private String tag;

    private String key;

    private String msgId;

    private Object data;

    /**
     * Count of earlier deliveries. A new message has 0, and the Kafka topic's republished copy
     * after a Resume carries 1.
     */
    private int retryCount;

    // Delivery time in milliseconds, only used by the ONS topic; null sends at once.
    private Long startDeliverTime;

    /**
     * Needed by fastjson, which builds a new XMessage and fills it through the setters when
     * reading the JSON back.
     */
    public XMessage() {
    }

    /**
     * Topic, key and msgId stay null here. RabbitTopicTest publishes with a null tag.
     */
    public XMessage(String tag, Object data) {
        this.tag = tag;
        this.data = data;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public Long getStartDeliverTime() {
        return startDeliverTime;
    }

    public void setStartDeliverTime(Long startDeliverTime) {
        this.startDeliverTime = startDeliverTime;
    }
}
