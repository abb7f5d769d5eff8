/*
 * Binds one Kafka topic to a producer, a consumer and two thread pools, so that a message
 * published with a tag reaches the listener registered under that tag. publish serializes the
 * message to JSON and sends it keyed by its tag. consume starts a thread that polls, hands each
 * record to the consume pool and commits offsets once the batch is done. A listener that returns
 * Resume or throws puts the message on a retry queue. A background thread started by the
 * constructor drains that queue into the scheduled pool for delayed republishing. The isStarted
 * flag is shared by both loops, and close() clears it.
 */
package com.obneria.xqueue.kafka;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obneria.xqueue.base.BaseTopic;
import com.obneria.xqueue.base.MessageConsumeListener;
import com.obneria.xqueue.base.Topic;
import com.obneria.xqueue.base.XAction;
import com.obneria.xqueue.base.XMessage;
import com.obneria.xqueue.base.XqueueException;
import com.obneria.xqueue.constant.DelayLevel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KafkaTopic extends BaseTopic implements Topic {

    private static Logger logger = LogManager.getLogger(KafkaTopic.class.getName());

    /**
     * Set by consume(); clean() checks it to tell whether the polling thread is the one that
     * closes the consumer.
     */
    private Thread workThread;
    /**
     * Most resends allowed per message. With the default of 5, failures one to five are queued at
     * counts 1 to 5, and the sixth failure is dropped.
     */
    private int retryLimit = 5;
    /**
     * Pool sizes that the consumeThreadNums and retryThreadNums properties can override; the
     * constructor reads them before it builds the pools.
     */
    private int consumeThreadNums = 20;
    private int retryThreadNums = 10;
    /**
     * True from construction until clean(); the poll loop and the retry loop both exit once it is
     * false.
     */
    private AtomicBoolean isStarted = new AtomicBoolean(false);
    private ScheduledExecutorService retryServicePool;
    private ExecutorService consumeServicePool;
    private final KafkaProducer<String, String> producer;
    private final KafkaConsumer<String, String> consumer;
    /**
     * Messages awaiting resend, filled by consume workers and drained by the retry thread.
     */
    private ConcurrentLinkedQueue<XMessage> retryQueue = new ConcurrentLinkedQueue<XMessage>();

    /**
     * KafkaTopic
     *
     * @param topic
     * @param properties
     */
    public KafkaTopic(final String topic, Properties properties) {
        super(topic);
        // Tuning values are parsed with Integer.valueOf, so a non-numeric value makes construction
        // fail with NumberFormatException.
        if (properties.containsKey("consumeThreadNums")) {
            consumeThreadNums = Integer.valueOf(properties.getProperty("consumeThreadNums"));
        }
        if (properties.containsKey("retryThreadNums")) {
            retryThreadNums = Integer.valueOf(properties.getProperty("retryThreadNums"));
        }
        if (properties.containsKey("retryLimit")) {
            retryLimit = Integer.valueOf(properties.getProperty("retryLimit"));
        }

        this.retryServicePool = Executors.newScheduledThreadPool(retryThreadNums);
        this.consumeServicePool = Executors.newFixedThreadPool(consumeThreadNums);

        // Written into the caller's Properties object, which then configures both clients.
        properties.put("partitioner.class", "com.obneria.xqueue.kafka.EasyPartitioner");
        consumer = new KafkaConsumer<String, String>(properties);
        producer = new KafkaProducer<String, String>(properties);


        if (isStarted()) {
            logger.info("ThreadPool is running , is no need to start");
        } else {
            isStarted.set(true);
        }
        // The retry thread runs from construction onward, even if consume() is never called.
        retryTask();
    }

    @Override
    public Object publish(final XMessage message) throws UnsupportedEncodingException {
        XqueueException.isNull(producer, "ons producer cannot be null");
        if (null == this.getTopic()) {
            throw new XqueueException("topic cannot be null");
        }

        if (null != message.getKey()) {
            logger.info("MessageKey is : " + message.getKey());
        }
        // Uniquely identifies the message
        String messageId = UUID.randomUUID().toString();
        // A fresh id is generated on every call, including resends, so a retried message goes out
        // under a new id.
        message.setMsgId(messageId);
        logger.info("MessageId :" + messageId);

        if (null == message.getTag()) {
            throw new XqueueException("your message should have a tag");
        }
        // The tag becomes the record key, and doConsume matches that key against the registered
        // tags.
        ProducerRecord<String, String> record = new ProducerRecord<String, String>(this.getTopic(), message.getTag(), JSON.toJSONString(message));

        // send it to the topic with message.getTag() as the record key
        producer.send(record, new Callback() {
            @Override
            public void onCompletion(RecordMetadata metadata, Exception e) {
                if (e != null) {
                    logger.error("kafka推送消息发生异常");
                    e.printStackTrace();
                    logger.info("The offset of the record we just sent is: " + metadata.offset());
                }
            }
        });
        return messageId;
    }

    @Override
    public void consume() {
        XqueueException.isNull(consumer, "ons consumer cannot be null");
        Runnable consumeTask = new Runnable() {
            @Override
            public void run() {
                // Subscribing inside the work thread keeps polling, committing and closing on that
                // one thread.
                KafkaTopic.this.consumer.subscribe(Arrays.asList(KafkaTopic.this.getTopic()));
                // Polls with a 100 ms timeout until close(), then closes the consumer on this thread.
                while (isStarted()) {
                    ConsumerRecords<String, String> records = consumer.poll(100L);
                    if (null != records) {
                        doConsume(records);
                    }
                }
                consumer.close();
            }
        };

        workThread = new Thread(consumeTask);
        workThread.start();

    }

    /**
     * Runs on the polling thread once per batch. Records are processed in parallel, so completion
     * order is not tied to record order, and the method blocks until all of them finish.
     */
    private void doConsume(final ConsumerRecords<String, String> records) {

        // A live view of the registered tags, so registrations made while the batch runs may be
        // seen.
        final Set<String> keys = this.getConsumerTable().keySet();

        Iterator<ConsumerRecord<String, String>> iterator = records.iterator();
        List<Future<?>> futures = new ArrayList<Future<?>>();
        while (iterator.hasNext()) {
            final ConsumerRecord<String, String> record = iterator.next();
            Runnable doConsume = new Runnable() {
                @Override
                public void run() {
                    XMessage xMessage = JSONObject.parseObject(record.value(), XMessage.class);
                    try {
                        for (String key : keys) {
                            // Only the listener whose tag equals the record key is called. A
                            // record whose key has no listener is passed over without retry, and
                            // its offset is still committed.
                            if (key.equals(record.key())) {
                                xMessage.setTopic(KafkaTopic.this.getTopic());
                                XAction xAction = KafkaTopic.this.getConsumerTable().get(key).consume(xMessage);
                                // Resume schedules a resend. Commit needs no action because
                                // offsets are committed per batch.
                                switch (xAction) {
                                    case Resume:
                                        KafkaTopic.this.addRetryMessage(xMessage);
                                        break;
                                    case Commit:
                                        break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error("消息处理过程发生异常,");
                        e.printStackTrace();
                        // A listener that throws is handled the same way as a Resume verdict.
                        KafkaTopic.this.addRetryMessage(xMessage);
                    }

                }
            };
            futures.add(consumeServicePool.submit(doConsume));
            // Offsets are committed once the pool has processed every record of the batch, so a
            // stop before that redelivers them.
            if (!iterator.hasNext()) {
                for (Future<?> future : futures) {
                    try {
                        future.get();
                    } catch (Exception e) {
                        // A record whose value is not message JSON fails before its listener.
                        logger.error("消息处理过程发生异常,");
                        e.printStackTrace();
                    }
                }
                consumer.commitSync();
            }
        }
    }

    private void addRetryMessage(XMessage xMessage) {
        int retryCount = xMessage.getRetryCount();
        logger.info("消息处理失败,准备重发");
        // For example, a first failure turns count 0 into 1 and queues the message, which is later
        // delayed 5 s. With retryLimit 5, a message already at count 5 is logged and discarded.
        if (retryCount < retryLimit) {
            retryCount++;
            xMessage.setRetryCount(retryCount);
            retryQueue.add(xMessage);
            logger.info("当前消息重发重试次数为:" + xMessage.getRetryCount());
        } else {
            logger.info("重试次数超过限制,消息将被丢弃");
        }
    }

    private void retryTask() {
        Runnable retryTask = new Runnable() {
            @Override
            public void run() {
                // Checks the queue continuously, holding its lock only long enough to move one
                // message to the scheduled pool.
                while (isStarted()) {
                    synchronized (retryQueue) {
                        if (!retryQueue.isEmpty()) {
                            XMessage message = retryQueue.poll();
                            doRetry(message);
                        }
                    }
                }
            }
        };
        Thread retryThread = new Thread(retryTask);
        retryThread.start();
    }

    private void doRetry(final XMessage message) {
        Runnable doRetry = new Runnable() {
            @Override
            public void run() {
                try {
                    KafkaTopic.this.publish(message);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        };
        // The delay comes from the incremented count: count 1 waits 5 s, count 2 waits 10 s and
        // count 5 waits 120 s. The resend goes through publish, so it keeps its tag and receives a
        // new id.
        retryServicePool.schedule(doRetry,
                DelayLevel.getDelayTime(message.getRetryCount()), TimeUnit.SECONDS);
    }

    private Boolean isStarted() {
        return isStarted.get();
    }

    @Override
    public void close() {
        clean();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        // Release producer, consumer and thread pools
        clean();
    }

    /**
     * Shared by close() and finalize(). The producer closes first, then the consumer if no work
     * thread owns it, then the flag and pools. The pools are shut down only on the first call.
     */
    private void clean() {
        if (null != producer) {
            producer.close();
        }
        // Once consume() has run, the work thread closes the consumer when its loop ends.
        if (null != consumer && null == workThread) {
            consumer.close();
        }
        // Clearing the flag ends the poll and retry loops.
        if (isStarted()) {
            isStarted.set(false);
            // shutdown() lets consume tasks that were already submitted finish instead of
            // interrupting them.
            retryServicePool.shutdown();
            consumeServicePool.shutdown();
        } else {
            logger.info("ThreadPool has stopped , is no need to shutdown");
        }

    }
}
