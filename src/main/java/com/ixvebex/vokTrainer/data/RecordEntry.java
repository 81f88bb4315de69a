/*
 * Pairs an int value with optional text, which starts as null.
 */
package com.ixvebex.vokTrainer.data;

public class RecordEntry {
    public int value;
    public String text = null;
}
