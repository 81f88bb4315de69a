/*
 * Wraps one int in an object so that its holders can share and change it.
 */
package com.ixvebex.vokTrainer.data;

public class IndexHolder {
    public int index = 0;

    public IndexHolder(int _index) {
        index = _index;
    }
}
