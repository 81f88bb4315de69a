/*
 * Remembers the ids of the last training run and the date they were stored, and moves both to and
 * from JSON. setLastTrainingList copies a new list and stamps the date through
 * CardState.formatDate. parse reads both values from the first root child of the loaded tree, and
 * toJson writes them as one object with TrainingDate and LastTrainingListFull.
 */
package com.ixvebex.vokTrainer.data;

import android.util.JsonWriter;

import com.welvedex.mathetrainer.MainActivity;
import com.ixvebex.vokTrainer.download.CardState;
import com.ixvebex.vokTrainer.download.StreamParser;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;

public class TrainingHistory implements StreamParser {
    /**
     * getLastTrainingList hands out this list itself, so changes made by callers affect what
     * toJson writes.
     */
    private ArrayList<String> lastTrainingList = new ArrayList<String>();
    private String trainingDate = "2014.04.03";

    @Override
    public int parse(MainActivity act, InputStream inputStream) {
        // A null stream leaves both fields unchanged; parse returns 0 in every case.
        if (inputStream != null) {
            TreeParser parser = new TreeParser();
            parser.loadJson(inputStream, true);
            TreeNode node = parser.findNode("[0]/TrainingDate", null);
            // A missing or valueless date keeps the previous value.
            if (node != null && node.value != null) {
                trainingDate = node.value;
            }
            node = parser.findNode("[0]/LastTrainingListFull", null);
            // The old list is replaced only when the stored list exists; ids for which act.indexOfCard gives
            // a negative result are dropped.
            if (node != null) {
                int cnt = node.ChildCount();
                lastTrainingList.clear();
                for (int i = 0; i < cnt; ++i) {
                    TreeNode child = node.children.get(i);
                    if (child != null && child.value != null) {
                        if (act.indexOfCard(child.value) >= 0)
                            lastTrainingList.add(child.value);
                    }
                }
            }
        }
        return 0;
    }


    public ArrayList<String> getLastTrainingList() {
        return lastTrainingList;
    }

    public void setLastTrainingList(ArrayList<String> value) {
        // Null or empty input is ignored, keeping the old list and date; otherwise the elements
        // are copied, so later changes to value do not reach this list.
        if (value != null && value.size() != 0) {
            lastTrainingList.clear();
            for (int i = 0; i < value.size(); ++i) {
                lastTrainingList.add(value.get(i));
            }
            trainingDate = CardState.formatDate(0);
        }
    }

    /**
     * Writes the date and then every id in list order; any exception gives null.
     */
    public String toJson() {
        try {
            StringWriter sw = new StringWriter();
            JsonWriter jw = new JsonWriter(sw);
            try {
                jw.beginObject();
                jw.name("TrainingDate").value(trainingDate);
                jw.name("LastTrainingListFull");
                jw.beginArray();
                for (int i = 0; i < lastTrainingList.size(); ++i)
                    jw.value(lastTrainingList.get(i));

                jw.endArray();
                jw.endObject();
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
