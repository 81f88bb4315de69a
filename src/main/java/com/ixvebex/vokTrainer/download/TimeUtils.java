/*
 * Thin wrappers over the system clock and Calendar for current time, day offsets and ordering of
 * millisecond timestamps.
 */
package com.ixvebex.vokTrainer.download;

import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Keeps the current time of day, so 1 gives this moment tomorrow.
     */
    public static long daysFromNowMillis(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);

        return calendar.getTime().getTime();
    }

    public static boolean isBefore(long first, long second) {
        Date firstDate = new Date();
        firstDate.setTime(first);

        Date secondDate = new Date();
        secondDate.setTime(second);

        // Equal timestamps give false.
        return firstDate.before(secondDate);
    }
}
