/*
 * Checks DelayLevel.getDelayTime: retry counts 1 to 10 map in order to the seconds in the table,
 * and any count outside that range, such as 0, 11 or -1, gets the last, 3600.
 */
package com.obneria.xqueue;

import static org.junit.Assert.assertEquals;

import com.obneria.xqueue.constant.DelayLevel;

import org.junit.Test;

public class DelayLevelTest {

    @Test
    public void countsOneToTenGetTheirDelayAndOthersTheLongest() {
        long[] seconds = {5, 10, 30, 60, 120, 300, 600, 1200, 1800, 3600};
        for (int count = 1; count <= 10; count++) {
            assertEquals(seconds[count - 1], DelayLevel.getDelayTime(count));
        }
        assertEquals(3600, DelayLevel.getDelayTime(0));
        assertEquals(3600, DelayLevel.getDelayTime(11));
        assertEquals(3600, DelayLevel.getDelayTime(-1));
    }
}
