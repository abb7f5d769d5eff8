/*
 * Listener verdict: Commit accepts the message, and Resume asks for a delayed resend.
 */
package com.obneria.xqueue.base;

public enum  XAction {

    // 消费确认
    Commit(1),

    // 重试
    Resume(2);

    int type;

    XAction(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

}
