/*
 * Static helpers that parse numbers and short locale dates and format strings without letting
 * exceptions escape; each returns a fallback value on bad input.
 */
package com.ixvebex.vokTrainer.data;

import android.content.Context;

import java.text.DateFormat;

public class FormatUtils {
    /**
     * Null or unparsable text returns def, e.g. parseFloat("x", 1.5f) gives 1.5.
     */
    public static float parseFloat(String s, float def) {
        float res;
        res = def;
        if (s == null)
            return res;
        try {
            res = Float.parseFloat(s);
        } catch (Exception e) {
            // Standardwert beibehalten
        }
        return (res);
    }

    public static int parseInt(String s, int def) {
        int res;
        res = def;
        if (s == null)
            return res;
        try {
            res = Integer.parseInt(s);
        } catch (Exception e) {
            // Standardwert beibehalten
        }
        return (res);
    }

    /**
     * Parses with the default locale's SHORT date style; on failure it returns the time held by
     * the formatter's own calendar instead of throwing.
     */
    public static long parseDate(String s, Context context) {
        DateFormat df;

        df = DateFormat.getDateInstance(DateFormat.SHORT);
        try {
            return (df.parse(s).getTime());
        } catch (Exception e) {
            return (df.getCalendar().getTime().getTime());
        }
    }

    /**
     * Returns null if formatting fails.
     */
    public static String formatDate(long t, Context context) {
        String res = null;
        try {
            DateFormat df;
            df = DateFormat.getDateInstance(DateFormat.SHORT);
            res = df.format(Long.valueOf(t));
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * A bad pattern or mismatched arguments leave the pattern text itself as the result.
     */
    public static String format(String sFormat, Object... args) {
        String res = sFormat;
        try {
            res = String.format(sFormat, args);
        } catch (Exception e) {
        }
        return res;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
