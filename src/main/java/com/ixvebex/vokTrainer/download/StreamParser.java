/*
 * Contract for reading an input stream with the activity, returning an int.
 */
package com.ixvebex.vokTrainer.download;

import com.welvedex.mathetrainer.MainActivity;

import java.io.InputStream;

public interface StreamParser {
    public int parse(MainActivity activity, InputStream input);
}
