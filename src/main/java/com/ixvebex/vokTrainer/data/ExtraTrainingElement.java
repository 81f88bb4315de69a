/*
 * Keeps one extra training session: selection holds the chosen ids with a repetition count each,
 * and itemList is the queue of ids still to practise. loadFromTree reads the session from a
 * TreeParser tree and accepts either a legacy plain-id list or id/count objects. save writes the
 * same keys back as JSON, always in the id/count form. markCorrect and discardItem work through
 * the queue and bump counts, while restartItems and refillItems rebuild the queue from selection
 * with every count at zero.
 */
package com.ixvebex.vokTrainer.data;

import android.util.JsonWriter;

import com.welvedex.mathetrainer.MainActivity;
import com.ixvebex.vokTrainer.download.ResultListener;
import com.ixvebex.vokTrainer.download.TimeUtils;

import java.util.ArrayList;

public class ExtraTrainingElement
{
  public String targetDate;
  /**
   * Read through readInt, so a stored "2.6" loads as 3; clear() resets neither this nor titleNew.
   */
  public int title;
  public boolean started;
  public boolean shuffle;
  public String titleNew;

  public ArrayList<RecordEntry> selection = new ArrayList<>();
  public ArrayList<String> itemList = new ArrayList<>();

  private String readString(TreeParser parser, TreeNode node, String Path) {
     TreeNode thisNode = parser.findNode(Path, node);
    return (thisNode == null)?null:thisNode.value;
  }
  /**
   * Adds the non-null values of the children of the node at Path; a missing node or a null
   * children list (ChildCount -1) adds nothing.
   */
  private void readStringList(TreeParser parser, TreeNode node, String Path, ArrayList<String> list) {
    TreeNode thisNode = parser.findNode(Path, node);
    if (thisNode != null) {
      try {
        int count = thisNode.ChildCount();
        for (int n = 0; n < count; ++n) {
          TreeNode child = thisNode.children.get(n);
          if (child.value != null) {
            list.add(child.value);
          }
        }
      }
      catch (Exception ex) {

      }
    }
  }

  /**
   * A missing node, null text or unparsable text gives 0; decimals round, so "2.5" gives 3 and
   * "-0.5" gives 0.
   */
  private int readInt(TreeParser parser, TreeNode node, String Path) {
    int result = 0;

    TreeNode thisNode = parser.findNode(Path, node);
    if (thisNode != null) {
      try {
        result = Math.round(Float.parseFloat(thisNode.value));

      }
      catch (Exception ex) {

      }
    }
    return result;
  }
  /**
   * Each child becomes an entry built from its "ID" and "Repetition" children; children without an
   * ID are skipped, and a missing count becomes 0.
   */
  private void readSelection(TreeParser parser, TreeNode node, String Path,  ArrayList<RecordEntry> list) {

    TreeNode thisNode = parser.findNode(Path, node);
    if (thisNode != null) {
      try {
        int count = thisNode.ChildCount();
        for (int n = 0; n < count; ++n) {
          TreeNode child = thisNode.children.get(n);
          String id = readString(parser, child, "ID");
          if (id != null) {
            int repetition = readInt(parser, child, "Repetition");

            RecordEntry element = new RecordEntry();
            element.value = repetition;
            element.text = id;
            list.add(element);
          }
        }

      }
      catch (Exception ex) {

      }
    }
  }

  /**
   * Only the exact text "true" yields true; "True", "1" or a missing node yield false.
   */
  private boolean readBoolean(TreeParser parser, TreeNode node, String Path) {
    boolean result = false;
    TreeNode thisNode = parser.findNode(Path, node);
    if (thisNode != null) {
      try {
        result = ((thisNode.value != null) && thisNode.value.equals("true"));

      }
      catch (Exception ex) {

      }
    }
    return result;
  }
  /**
   * Bumps only the first selection entry with this id; a null or unknown id changes nothing.
   */
  private void bumpRepetition(String id) {

    if (id != null) {
      int size = selection.size();
      for (int n = 0; n < size; ++n) {
        RecordEntry entry = selection.get(n);
        if (id.equals(entry.text)) {
          ++entry.value;
          break;
        }
      }
    }
  }

  /**
   * buckets needs four slots and is zeroed first. Counts map in reverse: 1 or less goes to slot 3,
   * 2 to slot 2, 3 to slot 1, and 4 or more to slot 0. A count of 0 fills no slot but still counts
   * in the divisor. Example: counts {0,1,1,5} give {1,0,0,2}, or {0.25,0,0,0.5} when relative.
   */
  public int fillBuckets(float[] buckets, boolean relative) {
    for (int n = 0; n < 4; ++n) buckets[n] = 0;

    int count = selection.size();
    for (int n = 0; n < count; ++n) {
      RecordEntry  entry = selection.get(n);
      if (entry.value != 0) {
        if (entry.value <= 1) buckets[3] += 1.0f; else
        if (entry.value <= 2) buckets[2] += 1.0f; else
        if (entry.value <= 3) buckets[1] += 1.0f; else
          buckets[0] += 1.0f;
      }
    }
    if ((count > 0) && relative) {
      for (int n = 0; n < 4; ++n) buckets[n] /= count;
    }
    return selection.size();
  }

  /**
   * Starts the training over: every chosen card is open again; name, date and cards stay.
   */
  public void reset()
  {
    restartItems();
    started = false;
  }
   /**
    * Clears first, so a null parser or node leaves the element empty apart from title and
    * titleNew, which clear() keeps.
    */
   public void loadFromTree(TreeParser parser, TreeNode node) {
    clear();

    if ((parser != null) && (node != null)) {
      TimeUtils.currentMillis();

      TreeNode thisNode = parser.findNode("TargetDate", node);
      if (thisNode != null) {
        targetDate = thisNode.value;
      }
      targetDate = readString(parser,node, "TargetDate");
      title = readInt(parser, node, "Title");
      titleNew = readString(parser, node, "TitleNew");
      started = readBoolean(parser, node, "Started");
      shuffle = readBoolean(parser, node, "Shuffle");
      // A "Selection" node marks the legacy list of plain ids, which setSelection turns into
      // entries without counts.
      if (parser.findNode("Selection", node) != null) {
        ArrayList<String> temp = new ArrayList<>();
        readStringList(parser, node, "Selection", temp);
        setSelection(temp);
      } else {
        readSelection(parser, node, "SelectionNew", selection);
      }
      readStringList(parser, node, "ItemList", itemList);
    }
  }

  /**
   * Removes every occurrence from both lists, walking backwards so that a removal never shifts an
   * index not yet visited.
   */
  public void removeItem(String id)
  {
    if (id != null) {
      int size = itemList.size();
      for (int i = size - 1; i >= 0; --i) {
        if (itemList.get(i).equals(id))
          itemList.remove(i);
      }
      size = selection.size();
      for (int i = size - 1; i >= 0; --i) {
        if (id.equals(selection.get(i).text))
          selection.remove(i);
      }
    }
  }

  /**
   * Replaces selection with one new entry per source string, in order, setting only the id; a null
   * source leaves selection empty.
   */
  public void setSelection(ArrayList<String> src) {
    selection.clear();
    if (src != null) {
      int size = src.size();
      for (int i = 0; i < size; ++i) {
        RecordEntry newItem = new RecordEntry();
        newItem.text = src.get(i);
        selection.add( newItem);
      }
    }
  }

  /**
   * Writes the keys loadFromTree reads, with selection always as "SelectionNew" objects so the
   * counts are kept; logs the error and returns false if the writer throws.
   */
  public boolean save(JsonWriter writer)
  {

    try {
      writer.beginObject();
      writer.name("TargetDate").value(targetDate);
      writer.name("Title").value(title);
      writer.name("TitleNew").value(titleNew);
      writer.name("Started").value(started);
      writer.name("Shuffle").value(shuffle);
      writer.name("SelectionNew");
      int size = selection.size();
      writer.beginArray();

      for (int i = 0; i < size; ++i) {
        writer.beginObject();
        RecordEntry entry = selection.get(i);

        writer.name("ID").value(entry.text);
        writer.name("Repetition").value(entry.value);
        writer.endObject();
      }
      writer.endArray();

      writer.name("ItemList");
      size = itemList.size();
      writer.beginArray();
      for (int i = 0; i < size; ++i) writer.value(itemList.get(i));
      writer.endArray();
      writer.endObject();
      return true;
    }
    catch (Exception ex) {
      ResultListener.logError("CExtraTrainingElement Save Error:" + ex.getLocalizedMessage());
      return false;
    }
  }

  public void clear()
  {
    targetDate = null;
    started = false;
    shuffle = false;
    selection.clear();
    itemList.clear();
  }

  /**
   * Handles only the first match: the id moves behind every other id and its count rises, so
   * markCorrect("a") turns [a,b,c] into [b,c,a]. An id absent from the queue changes nothing, even
   * if it is in selection.
   */
  public void markCorrect(String id)
  {
    int size = itemList.size();
    for (int index = 0; index < size; ++index) {
      String item = itemList.get(index);
      if (item.equals(id)) {

        // The break below matters: after the move, continuing the loop would walk shifted items
        // and could meet the same id again.
        itemList.remove(index);
        itemList.add(item);
        bumpRepetition(id);
        break;
      }
    }
  }
  /**
   * Adds each queue id, then each selection id, only if target lacks it; a null target is ignored.
   */
  public void collectIds(ArrayList<String>  target) {
    if (target != null) {
      int size = itemList.size();
      for (int n = 0; n < size; ++n) {
        String id = itemList.get(n);
        if (target.indexOf(id) < 0) target.add(id);
      }
      size = selection.size();
      for (int n = 0; n < size; ++n) {
        String id = selection.get(n).text;
        if (target.indexOf(id) < 0) target.add(id);
      }
    }
  }

  /**
   * Like markCorrect, except that the id leaves the queue instead of rejoining it at the end.
   */
  public void discardItem(String id)
  {

    int size = itemList.size();
    for (int index = 0; index < size; ++index) {
      String item = itemList.get(index);
      if (item.equals(id)) {
        itemList.remove(index);
        bumpRepetition(id);
        break;
      }
    }
  }

  /**
   * An empty selection leaves the queue untouched and still returns true; otherwise the queue
   * becomes all selection ids in order, with every count zeroed.
   */
  public boolean refillItems()
  {
    boolean result = false;
    try {
      if (selection.size() > 0)
      {
        itemList.clear();
        for (int i = 0, m = selection.size(); i < m; ++i) {
          itemList.add(selection.get(i).text);
          selection.get(i).value = 0;
        }
      }
      result = true;
    }
    catch (Exception ex) {

    }
    return result;
  }

  /**
   * Unlike refillItems, an empty selection here leaves the queue empty.
   */
  public void restartItems()
  {
    int size = selection.size();
    itemList.clear();
    for (int index = 0; index < size; ++index) {
      itemList.add(selection.get(index).text);
      selection.get(index).value = 0;
    }
  }

  /**
   * Acts only with shuffle set and two or more ids. Each of size rounds swaps position 0 with a
   * drawn slot; a draw of 0, or of size or more, becomes the last slot, so every swap exchanges
   * two different positions.
   */
  public void shuffleItems()
  {

    if ((itemList != null) && (itemList.size() >= 2) && shuffle) {
      int size = itemList.size();
      for (int index = 0; index < size; ++index) {
        int slot = MainActivity.randomInt(size);
        if ((slot == 0) || (slot >= size)) slot = size - 1;
        String first = itemList.get(0);
        String drawn = itemList.get(slot);
        itemList.set(slot, first);
        itemList.set(0, drawn);
      }
    }
  }

  public ArrayList<String> getItemIds()
  {
    ArrayList<String> result = new ArrayList<>();
    int count = selection.size();
    for (int n = 0; n < count; ++n) {
      result.add(selection.get(n).text);
    }
    return result;
  }

  /**
   * An empty queue alone does not make the session incomplete; isUsable adds that check.
   */
  public boolean isIncomplete()
  {
    boolean result = false;
    if (targetDate == null) {
      result = true;
    } else if ((selection == null) || (selection.size() == 0)) {
      result = true;
    } else if (itemList == null) {
      result = true;
    }
    return result;
  }

  public boolean hasUnlearnedItems()
  {
    boolean result = false;
    int size = selection.size();
    for (int index = 0; index < size; ++index) {

      if (selection.get(index).value == 0) {
        result = true;
        break;
      }
    }
    return result;
  }

  public boolean isUsable()
  {
    return (!isIncomplete() && (itemList.size() > 0));
  }
}
