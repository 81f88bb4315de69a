/*
 * A mutable pair of x and y offsets, both starting at zero.
 */
package com.ixvebex.vokTrainer.download;

public class FloatPair {
    public float offsetX = 0.0f;
    public float offsetY = 0.0f;
}
