/*
 * Holds the review state of one card: repetitions, interval, ease factor, lapse count and next and
 * last dates stored as "yyyy.MM.dd" strings. ReviewScheduler reads and updates the numeric fields
 * through the getters and setters. The static helpers build such date strings from today plus an
 * offset in days, and check a stored string against a target day, either for an exact match or for
 * being on or before it.
 */
package com.ixvebex.vokTrainer.download;

import java.util.Calendar;

public class CardState {
    private int repetitions = 0;
    private float interval = 0;
    private float easeFactor = 2.5f;

    public String nextDate = "2014.04.03";
    public String lastDate = "2014.04.03";
    public int lapses = 0;

    public CardState() {
        // The next date starts as today, so a new card is due at once.
        nextDate = formatDate(0);
    }

    public int getRepetitions() {
        return repetitions;
    }

    public void setInterval(float interval) {
        this.interval = interval;
    }

    // Packs a date into one comparable number
    private static long packDate(int y, int m, int d) {
        // Month and day never reach 1000 together (12 * 50 + 31 = 631), and a month step of 50 is
        // larger than any day, so the packed number orders dates the same way as year, month, day.
        return 50 * m + y * 1000 + d;
    }

    public void setRepetitions(int repetitions) {
        this.repetitions = repetitions;
    }

    public float getInterval() {
        return interval;
    }

    public void setEaseFactor(float easeFactor) {
        this.easeFactor = easeFactor;
    }

    /**
     * Lapses go back to 0 as well, but lastDate is kept.
     */
    public void reset() {
        repetitions = 0;
        interval = 0;
        easeFactor = 2.5f;

        nextDate = formatDate(0);
        lapses = 0;
    }

    public float getEaseFactor() {
        return easeFactor;
    }

    /**
     * The empty string becomes "00" and one digit gets a leading zero, so month 3 becomes "03";
     * longer values pass through unchanged.
     */
    private static String padTwo(String v) {
        if (v.isEmpty())
            return "00";
        else if (v.length() == 1)
            return "0" + v;

        return v;
    }

    public static String formatDate(int daysAhead) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysAhead);

        String result = "";

        result += String.valueOf(c.get(Calendar.YEAR)) + ".";
        // Calendar months count from 0, hence the +1 before padding.
        result += padTwo(String.valueOf(c.get(Calendar.MONTH) + 1)) + ".";
        result += padTwo(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));

        return result;
    }

    // Compares a "yyyy.MM.dd" date with today plus daysAhead; missing year or month default to that date's
    private static boolean matchesDate(String testDate, int daysAhead, boolean exactly) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysAhead);

        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH) + 1;
        int year = c.get(Calendar.YEAR);

        int testDay;
        int testMonth;
        int testYear;

        final char delimiter = '.';
        String block = "";

        int i;
        int len;
        int idx;

        idx = 0;

        testDay = 0;
        testMonth = month;
        testYear = year;

        try {
            len = testDate.length();

            for (i = 0; i < len; ++i) {
                char ch = testDate.charAt(i);

                if (ch == delimiter) {

                    if (idx == 0)
                        testYear = Integer.parseInt(block);
                    else if (idx == 1)
                        testMonth = Integer.parseInt(block);

                    block = "";
                    ++idx;
                } else {
                    block = block + ch;
                }
            }

            testDay = Integer.parseInt(block);
        } catch (Exception exc) {
            return false;
        }

        if (exactly)
            return (packDate(testYear, testMonth, testDay) == packDate(year, month, day));
        else
            return (packDate(testYear, testMonth, testDay) <= packDate(year, month, day));
    }

    /**
     * A missing date counts as due.
     */
    public static boolean isDue(String testDate, int daysAhead) {
        if (testDate == null || testDate.isEmpty())
            return true;

        return matchesDate(testDate, daysAhead, false);
    }

    /**
     * A missing date never matches a specific day.
     */
    public static boolean isOnDate(String testDate, int daysAhead) {
        if (testDate == null || testDate.isEmpty())
            return false;

        return matchesDate(testDate, daysAhead, true);
    }
}
