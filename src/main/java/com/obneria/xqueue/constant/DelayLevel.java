/*
 * Maps retry counts 1 to 10 to the delay before the next resend, which KafkaTopic schedules in
 * seconds. getDelayTime scans the levels for an exact count match.
 */
package com.obneria.xqueue.constant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum DelayLevel {

    level1(1, 5),
    level2(2, 10),
    level3(3, 30),
    level4(4, 60),
    level5(5, 120),
    level6(6, 300),
    level7(7, 600),
    level8(8, 1200),
    level9(9, 1800),
    level10(10, 3600);

    private static Logger logger = LogManager.getLogger(DelayLevel.class.getName());

    private int retryCount;
    private long delay;

    DelayLevel(int retryCount, long delay) {
        this.retryCount = retryCount;
        this.delay = delay;
    }

    /**
     * 根据当前重试次数计算下一次的延迟时间
     *
     * @param retryCount
     * @return
     */
    public static long getDelayTime(int retryCount) {
        if (retryCount < 0) {
            logger.warn("retryCount小于0,请排查");
        }
        for (DelayLevel delayLevel : DelayLevel.values()) {
            if (delayLevel.getRetryCount() == retryCount) {
                return delayLevel.getDelay();
            }
        }
        // Any count without a level falls through to level10. For example, getDelayTime(3) returns
        // 30, while 0, negatives and 11 all return 3600.
        logger.warn("重试次数超过10次,按最大延迟发送");
        return DelayLevel.level10.getDelay();
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getDelay() {
        return delay;
    }
}
