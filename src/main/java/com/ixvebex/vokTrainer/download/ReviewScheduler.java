/*
 * Updates a CardState after one review graded from 0 to 5. It sets the next interval, adjusts the
 * ease factor and counts successful repetitions.
 */
package com.ixvebex.vokTrainer.download;

public class ReviewScheduler {
    public static void applyReview(CardState state, int quality) {
        if (quality < 0)
            quality = 0;
        else if (quality > 5)
            quality = 5;

        // For a correct answer the interval becomes 1, then 6, then the old interval times the
        // ease factor from before this review, rounded; for example 6 * 2.5 gives 15.
        if (quality >= 3) // correct response
            if (state.getRepetitions() == 0)
                state.setInterval(1);
            else if (state.getRepetitions() == 1)
                state.setInterval(6);
            else
                state.setInterval(Math.round(state.getInterval() * state.getEaseFactor()));
        else { // incorrect response
            state.setRepetitions(0);
            state.setInterval(1);
        }

        // The change in ease depends only on quality: 5 adds 0.1, 3 subtracts 0.14 and 0 subtracts
        // 0.8, before the result is clamped to 1.3..2.5.
        state.setEaseFactor(state.getEaseFactor() - 0.8f + 0.28f * quality - 0.02f * quality * quality);

        if (state.getEaseFactor() < 1.3f)
            state.setEaseFactor(1.3f);
        else if (state.getEaseFactor() > 2.5f)
            state.setEaseFactor(2.5f);

        // The increment runs after the interval is chosen, so that step still sees the old count.
        if (quality >= 3)
            state.setRepetitions(state.getRepetitions() + 1);
    }
}
