/*
 * Keeps one UnitScore per unit and moves the persisted score counters to and from a JSON array of
 * objects. parse rebuilds the unit list from scratch, sized to the larger of unitCount and the
 * number of stored records, then copies each record's counters into a score. toJson writes the
 * same four keys back in list order.
 */
package com.ixvebex.vokTrainer.data;

import android.util.JsonWriter;

import com.welvedex.mathetrainer.MainActivity;
import com.ixvebex.vokTrainer.download.StreamParser;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;

public class HighscoreStore implements StreamParser {
    /**
     * Index i normally holds the score that resizeUnits created with unit number i.
     */
    ArrayList<UnitScore> units = new ArrayList<UnitScore>();
    /**
     * Minimum number of units parse creates, even when fewer records are stored.
     */
    public int unitCount = 0;


    @Override
    public int parse(MainActivity act, InputStream inputStream) {
        TreeParser parser = new TreeParser();
        parser.loadJson(inputStream, true);
        int scoreCount = parser.getRootChildCount();
        // E.g. unitCount 5 and 3 records give 5 fresh scores, of which only the first 3 are read.
        if (scoreCount < unitCount)
            resizeUnits(unitCount);
        else
            resizeUnits(scoreCount);
        try {
            for (int i = 0; i < scoreCount; ++i) {
                UnitScore score = units.get(i);
                TreeNode node = parser.root.children.get(i);
                // A record carrying a lowercase hiscore key only clears that score's session
                // counters and is not read further.
                if (parser.getValue("hiscore", node) != null)
                    score.resetSession();
                else {
                    String val = parser.getValue("Unit", node);
                    if (val != null)
                        score.unit = Math.round(FormatUtils.parseFloat(val, 0));

                    // A Unit value inside the record range redirects both the target score and the
                    // source record. For i 0 with Unit 2 and 3 records, units[0].unit becomes 2
                    // and the counters of record 2 go into units[2]. Without a Unit key the score
                    // keeps its own index and reads its own record.
                    if (score.unit >= 0 && score.unit < scoreCount) {
                        score = units.get(score.unit);
                        node = parser.root.children.get(score.unit);
                    }
                    val = parser.getValue("Highscore", node);
                    if (val != null)
                        score.highscore = Math.round(FormatUtils.parseFloat(val, 0));

                    val = parser.getValue("CorrectItems", node);
                    if (val != null)
                        score.correctItems = Math.round(FormatUtils.parseFloat(val, 0));

                    val = parser.getValue("AllItems", node);
                    if (val != null)
                        score.allItems = Math.round(FormatUtils.parseFloat(val, 0));
                }
            }
        } finally {
            parser.clearAll();
        }
        return scoreCount;
    }

    public void clearUnits() {
        units.clear();

    }

    public void resizeUnits(int n) {
        // Existing scores are discarded, so all counters start at zero; a negative n leaves the
        // list empty.
        clearUnits();
        if (n >= 0) {
            for (int i = 0; i < n; ++i)
                units.add(new UnitScore(i));
        }
    }

    public int size() {
        return units.size();
    }

    public String toJson() {


        // An empty list yields null rather than an empty array.
        if (size() == 0)
            return null;
        try {
            StringWriter sw = new StringWriter();
            JsonWriter jw = new JsonWriter(sw);
            try {
                jw.beginArray();
                int cnt = size();
                for (int i = 0; i < cnt; ++i) {
                    UnitScore score = units.get(i);
                    jw.beginObject();
                    jw.name("Highscore").value(score.highscore);
                    jw.name("CorrectItems").value(score.correctItems);
                    jw.name("AllItems").value(score.allItems);
                    jw.name("Unit").value(score.unit);
                    jw.endObject();
                }
                jw.endArray();
                sw.flush();
                return sw.getBuffer().toString();
            } finally {
                jw.close();
            }
        } catch (Exception e) {
            return null;
        }

    }
}
