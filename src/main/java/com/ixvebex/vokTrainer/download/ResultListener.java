/*
 * A callback base whose putLabel and setProgress do nothing until overridden. putValue turns any
 * value into text for putLabel. MainActivity's package download overrides putLabel and treats
 * result 1 as success.
 */
package com.ixvebex.vokTrainer.download;

import android.util.Log;

public class ResultListener {
    public Object data;
    private String label = "";
    private Object extra = null;

    /**
     * Hands the value on to putLabel as text (null stays null).
     */
    public void putValue(long id, Object value) {
        putLabel(id, value == null ? null : value.toString());
    }

    /**
     * Logged under the tag "VokabelTrainer".
     */
    public static void logError(String message) {
        Log.e("VokabelTrainer", message);
    }

    public void putLabel(long id, String text) {
    }

    public void setProgress(int percent) {
    }
}
