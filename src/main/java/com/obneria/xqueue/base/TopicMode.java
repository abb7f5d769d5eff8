package com.obneria.xqueue.base;

/**
 * Whether a topic produces, consumes or both; each constant carries its config string.
 */
public enum TopicMode {

    // Only Producer
    ONLY_PRODUCER("producer"),

    // Only Consumer
    ONLY_CONSUMER("consumer"),

    // Both Producer and Consumer
    PRODUCER_AND_CONSUMER("both");


    private String mode;

    TopicMode(String mode) {
        this.mode = mode;
    }

}
