package com.ixvebex.vokTrainer.download;

import android.util.Log;

public class DataHolder {
    public Object data;
    private String label = "";
    private Object extra = null;

    /**
     * Hands the value on to putLabel as text (null stays null).
     */
    public void putValue(long id, Object tag) {
        putLabel(id, tag == null ? null : tag.toString());
    }

    /**
     * Logged under the tag "VokabelTrainer".
     */
    public static void logError(String message) {
        Log.e("VokabelTrainer", message);
    }

    public void putLabel(long id, String text) {
    }

    public void setIndex(int idx) {
    }
}
