package com.obneria.xqueue;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Test helper: loads a shipped config file and gives its "demo" topic fresh names for this run, so
 * that an earlier run's messages do not interfere.
 */
final class TestConfig {

    static Properties load(String file) throws IOException {
        Properties config = new Properties();
        InputStream in = TestConfig.class.getResourceAsStream("/" + file);
        config.load(in);
        in.close();
        String run = "-" + System.currentTimeMillis();
        for (String name : new String[] {"demo.Topic", "demo.group.id", "demo.GROUP_ID", "demo.ExchangeName"}) {
            if (config.containsKey(name)) {
                config.setProperty(name, config.getProperty(name) + run);
            }
        }
        return config;
    }

    /**
     * After close() the program must be able to end: every thread but this one that would keep
     * the JVM alive ends.
     */
    static void assertThreadsEnd() throws InterruptedException {
        String alive = null;
        for (int i = 0; i < 150; i++) {
            alive = null;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.isAlive() && !thread.isDaemon() && thread != Thread.currentThread()) {
                    alive = thread.getName();
                }
            }
            if (alive == null) {
                return;
            }
            Thread.sleep(100);
        }
        assertTrue("thread still running after close: " + alive, alive == null);
    }
}
