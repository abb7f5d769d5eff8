package com.obneria.xqueue.base;

/**
 * Callback for one message; the returned action decides whether it is retried.
 */
public interface MessageConsumeListener {

    /**
     * consume
     *
     * @param msg
     * @return
     */
    XAction consume(final XMessage msg);

}
