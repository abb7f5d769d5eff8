package com.obneria.xqueue.kafka;

import java.util.Map;

import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.common.Cluster;

/**
 * The producer's partitioner for KafkaTopic: the record key is the message's tag, so every message
 * of one tag goes to the same partition.
 */
public class EasyPartitioner implements Partitioner {

    @Override
    public int partition(String topic, Object key, byte[] keyBytes, Object value, byte[] valueBytes, Cluster cluster) {
        // The mask clears the sign bit, so a negative hashCode still gives 0..size-1. For example,
        // -7 becomes 2147483641 before the modulo.
        return (key.hashCode() & Integer.MAX_VALUE) % cluster.partitionsForTopic(topic).size();
    }

    @Override
    public void close() {
    }

    @Override
    public void configure(Map<String, ?> configs) {
    }
}
