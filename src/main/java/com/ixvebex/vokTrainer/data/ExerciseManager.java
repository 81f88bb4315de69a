/*
 * Keeps an ordered list of training entries plus one separate special entry, and moves the list to
 * and from JSON. parse empties the list and builds one entry per root child of the loaded tree
 * through createEntry. It then gathers the item ids those entries reference and strips every id
 * the activity cannot find from all entries. indexOf, get and getEntry map entries to positions,
 * with SPECIAL_INDEX standing for the special entry, which clear, insert and remove leave alone.
 * importFromActivity fills an empty list with one entry per activity unit that has items.
 */
package com.ixvebex.vokTrainer.data;

import android.util.JsonWriter;

import com.welvedex.mathetrainer.MainActivity;
import com.ixvebex.vokTrainer.download.StreamParser;
import com.ixvebex.vokTrainer.download.TimeUtils;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Holds the parsed exercise entries plus one special entry that lives outside the list and is
 * addressed by SPECIAL_INDEX.
 */
public class ExerciseManager implements StreamParser {
    /**
     * Activity passed in at construction; only importFromActivity reads it, and a null value makes
     * that method return at once.
     */
    private MainActivity activity = null;

    public ExerciseManager(MainActivity mainActivity) {
        activity = mainActivity;
    }

    // Entfernt aus allen Einträgen die IDs, die die Activity nicht kennt
    private void removeUnknownIds(MainActivity act, ArrayList<String> ids) {
        // Walks backwards so that removing index i does not shift ids still to be checked; ids the
        // activity does find are dropped, leaving only the unknown ones.
        for (int i = ids.size() - 1; i >= 0; --i) {
            Object item = act.findCard(ids.get(i));
            if (item != null) ids.remove(i);
        }
        // Each remaining id is then removed from the special entry and from every list entry
        // through removeItem.
        int len = ids.size();
        if (len != 0) {
            for (int i = 0; i < len; ++i)
                removeItem(ids.get(i));
        }
    }


    /**
     * Created lazily by ensureEntries, so it stays null until the first entry is created or
     * inserted; every reader here treats null as an empty list.
     */
    private ArrayList<ExtraTrainingElement> entries = null;
    private ExtraTrainingElement specialEntry = null;

    // Index des Sondereintrags
    public static int SPECIAL_INDEX = 0x00FFFFFF;

    @Override
    public int parse(MainActivity act, InputStream input) {
        // Old entries are reset and dropped first; createEntry then appends, so the list ends up
        // in the order of the root children.
        clear();

        TreeParser parser = new TreeParser();
        parser.loadJson(input, true);

        ArrayList<String> itemIds = new ArrayList<String>();

        int count = parser.getRootChildCount();
        try {
            for (int i = 0; i < count; ++i) {
                ExtraTrainingElement entry = createEntry();
                entry.loadFromTree(parser, parser.root.children.get(i));
                entry.collectIds(itemIds);
            }
        } finally {
            // The parser tree is released even if loading an entry throws, and the id check runs
            // only after a full pass.
            parser.clearAll();
        }
        if (itemIds.size() > 0)
            removeUnknownIds(act, itemIds);
        // Returns the root child count, which matches the number of entries appended during the
        // loop.
        return count;
    }

    /**
     * Gives -1 for null or unknown elements, SPECIAL_INDEX for the special entry, else the list
     * position.
     */
    public int indexOf(ExtraTrainingElement element) {
        int idx = -1;
        if (element != null) {
            if (element == specialEntry)
                idx = SPECIAL_INDEX;
            else if (entries != null)
                idx = entries.indexOf(element);
        }
        return idx;
    }

    public ExtraTrainingElement get(int index) {
        return (index == SPECIAL_INDEX) ? specialEntry : ((entries != null && index >= 0 && index < entries.size()) ? entries.get(index) : null);
    }

    /**
     * Resets each entry before clearing the list; the special entry is not touched.
     */
    public void clear() {
        if (entries != null) {
            int cnt = entries.size();
            for (int i = 0; i < cnt; ++i) {
                entries.get(i).reset();
            }
            entries.clear();
        }
    }

    /**
     * Also applies to the special entry, so an id removed here vanishes from every entry the
     * manager holds.
     */
    public void removeItem(String id) {
        if (specialEntry != null)
            specialEntry.removeItem(id);
        if (entries != null) {
            int cnt = entries.size();
            for (int i = 0; i < cnt; ++i) {
                entries.get(i).removeItem(id);
            }
        }
    }

    /**
     * Replaces any previous special entry with a fresh one whose selection is the given items,
     * then restarts its items.
     */
    public void initSpecial(ArrayList<String> items) {
        specialEntry = new ExtraTrainingElement();
        specialEntry.setSelection(items);
        specialEntry.restartItems();
    }


    public int entryCount() {
        return (entries == null ? 0 : entries.size());
    }

    public ExtraTrainingElement getEntry(int index) {
        // Same lookup as get, since size() reads the same list as entries.size().
        return (index == SPECIAL_INDEX ? specialEntry : ((entries != null && index >= 0 && index < size()) ? entries.get(index) : null));
    }

    /**
     * Matches by identity rather than equals, and removes only the first occurrence.
     */
    public void remove(ExtraTrainingElement element) {
        if (entries == null || element == null)
            return;
        int cnt = entries.size();
        for (int i = 0; i < cnt; ++i) {
            if (element == entries.get(i)) {
                entries.remove(i);
                return;
            }
        }
    }


    /** Moves the element to the position (clamped to the list). */
    public void insert(ExtraTrainingElement element, int position) {
        // Removing first means the clamp uses the list without the element. With three entries and
        // the element at 0, insert(e, 10) removes it, clamps 10 to 2 and appends it at the end; a
        // negative position inserts at 0.
        remove(element);
        ensureEntries();
        entries.add(Math.max(0, Math.min(position, entries.size())), element);
    }

    private void ensureEntries() {
        if (entries == null)
            entries = new ArrayList<ExtraTrainingElement>();
    }


    public ExtraTrainingElement createEntry() {
        ensureEntries();
        ExtraTrainingElement entry = new ExtraTrainingElement();
        // New entries start with shuffle off and are already appended when returned, so callers
        // fill them in place.
        entry.shuffle = false;
        entries.add(entry);
        return entry;
    }

    public int size() {
        return (entries == null) ? 0 : entries.size();
    }


    /**
     * Writes only the list entries, not the special entry, as a JSON array; any exception thrown
     * while writing gives null instead of partial text.
     */
    public String toJson() {
        try {
            StringWriter sw = new StringWriter();
            JsonWriter jw = new JsonWriter(sw);
            try {
                jw.beginArray();
                int cnt = entries.size();
                for (int i = 0; i < cnt; ++i) {
                    ExtraTrainingElement element = entries.get(i);
                    element.save(jw);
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


    public void importFromActivity() {
        // Runs only while the list is still empty, so repeated calls never duplicate imported
        // units.
        if (activity == null || size() > 0)
            return;
        int unitCount = activity.getUnitCount();
        ArrayList<TreeNode> nodes = new ArrayList<TreeNode>();
        for (int i = 0; i < unitCount; ++i) {
            nodes.clear();
            activity.collectUnitItems(i, nodes);
            if (nodes.size() > 0) {
                ExtraTrainingElement element = createEntry();
                // The target date is thirty days from now, formatted as a short locale date.
                element.targetDate = FormatUtils.formatDate(TimeUtils.daysFromNowMillis(30), activity.getApplicationContext());
                element.titleNew = activity.getUnitName(i);
                // Flag value 2 is cleared everywhere and set for unit i only, before
                // storeSelection is called with the new element.
                activity.clearFlagAll(2);
                activity.updateFlags(i, -1, 2);
                activity.storeSelection(element);
                element.restartItems();
            }
        }
    }

}
