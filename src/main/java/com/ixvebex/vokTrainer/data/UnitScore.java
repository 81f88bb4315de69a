/*
 * Holds the stored counters for one unit, plus private session counters that only resetSession
 * changes in this class.
 */
package com.ixvebex.vokTrainer.data;

public class UnitScore {
    private int sessionStart = 0;
    private int sessionCorrect = 0;
    private int sessionAll = 0;

    public int unit = 0;
    public int allItems = 0;
    public int correctItems = 0;
    public int highscore = 0;


    public UnitScore(int nunit) {
        unit = nunit;
    }


    public void resetSession() {
        sessionAll = sessionCorrect = sessionStart = 0;
    }

}
