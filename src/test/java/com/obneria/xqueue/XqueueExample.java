package com.obneria.xqueue;

import com.obneria.xqueue.base.AbstractTopicFactory;
import com.obneria.xqueue.base.MessageConsumeListener;
import com.obneria.xqueue.base.Topic;
import com.obneria.xqueue.base.XAction;
import com.obneria.xqueue.base.XMessage;
import com.obneria.xqueue.kafka.KafkaTopicFactory;
import com.obneria.xqueue.ons.ONSTopicFactory;
import com.obneria.xqueue.rabbitmq.RabbitTopicFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.core.io.FileSystemResource;

/**
 * The library's example, not a test: builds the factory of one broker kind from a config file,
 * listens on one tag, publishes each text with that tag, waits until all have arrived and closes.
 * Arguments: kafka|rabbitmq|ons, a .properties or .xml config file, a topic key, a tag, texts.
 */
public class XqueueExample {

    public static void main(String[] args) throws Exception {
        AbstractTopicFactory factory;
        // At least four arguments are needed; texts are optional.
        if ("kafka".equals(args[0])) {
            factory = new KafkaTopicFactory();
        } else if ("rabbitmq".equals(args[0])) {
            factory = new RabbitTopicFactory();
        } else {
            // Any first argument other than kafka or rabbitmq selects ONS, not only "ons".
            factory = new ONSTopicFactory();
        }
        // Chosen by file extension alone; any other name is read as a .properties file.
        if (args[1].endsWith(".xml")) {
            factory.setTopicResource(new FileSystemResource(args[1]));
        } else {
            Properties config = new Properties();
            InputStream in = new FileInputStream(args[1]);
            config.load(in);
            in.close();
            factory.setTopicConfig(config);
        }
        factory.init();
        Topic topic = factory.getTopic(args[2]);
        final String tag = args[3];
        // One count per text after the four fixed arguments. With no texts the count is 0 and
        // await returns at once.
        final CountDownLatch arrived = new CountDownLatch(args.length - 4);
        topic.registerConsumer(tag, new MessageConsumeListener() {
            @Override
            public XAction consume(XMessage msg) {
                System.out.println("received " + msg.getTag() + ": " + msg.getData());
                arrived.countDown();
                return XAction.Commit;
            }
        });
        // Started before publishing, so the first texts already find the listener.
        topic.consume();
        for (int i = 4; i < args.length; i++) {
            topic.publish(new XMessage(tag, args[i]));
        }
        // After 120 seconds await returns false and the missing count is printed.
        if (arrived.await(120, TimeUnit.SECONDS)) {
            System.out.println("all " + (args.length - 4) + " messages received");
        } else {
            System.out.println("time limit passed with " + arrived.getCount() + " messages missing");
        }
        // Only this topic is closed, not the others the factory built.
        topic.close();
    }
}
