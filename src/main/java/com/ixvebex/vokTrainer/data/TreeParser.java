/*
 * Builds a TreeNode tree under a permanent root from XML or JSON, and finds nodes in it by
 * slash-separated paths. Every load clears the old tree first. XML elements and attributes, and
 * JSON objects, arrays and keyed values, become child nodes named after their tag or key, with
 * scalars stored as string values. Lookups compare only the hash key set from each name. During a
 * JSON parse the cursor field tracks the node being filled; a parse succeeds only when it ends
 * back at root, after which the onLoaded hook runs.
 */
package com.ixvebex.vokTrainer.data;

import android.util.JsonReader;
import android.util.JsonToken;

import com.ixvebex.vokTrainer.download.ResultListener;
import com.ixvebex.vokTrainer.download.TimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TreeParser
{

  public final char Separator = '/';
  public final char BracketOn = '[';
  public final char BracketOff = ']';

  private long roundToInt(double d)
  {
    return Math.round(d);
  }

  /**
   * Null or empty text gives 0, the key every node starts with; anything else uses s.hashCode(),
   * so two names with equal hash codes match each other in lookups.
   */
  public static int hashOf(CharSequence s, int len)
  {
    return (s == null || s.length() == 0)
      ? 0
      : s.hashCode();
  }

  protected TreeNode root;

  private TreeNode selectedNode = null;
  private int elementCount;
  /**
   * Node being filled during a JSON parse, shared by the recursive parseJsonNode calls.
   */
  private TreeNode cursor = null;

  /**
   * When set, objects and arrays reached without a key are named "object".
   */
  private boolean objectAsName = false;

  /**
   * Counts nodes made by CreateNode minus nodes removed; the root is not counted.
   */
  public int nodeCount = 0;

  public TreeParser()
  {
    elementCount = 0;
    root = new TreeNode();
    root.AttachTo(null, "ROOT", "", 0, -1);

  }

  private TreeNode CreateNode(TreeNode parent, int position)
  {
    TreeNode node = new TreeNode();
    node.AttachTo(parent, "", "", 0, position);
    ++nodeCount;
    return node;
  }

  /**
   * order 1 is taken to mean one shared key, so index picks a child by position without checking
   * keys. Otherwise index counts only children keyed keyhash, so with keys A,B,A an index of 1 for
   * A gives the third child. No match gives null.
   */
  private TreeNode findChildByKeyIndex(TreeNode node, int keyhash, int index)
  {
    TreeNode result = null;
    int ccount = node.ChildCount();
    if (node.order == 1) {
      if ((index >= 0) && (index < ccount)) {
        result = node.children.get(index);
      }
      // Element not available
    }
    else {
      for (int i = 0; i < ccount; i++) {

        if (node.children.get(i).key == keyhash) {
          if (index == 0) {
            result = node.children.get(i);
            break;
          }
          else {
            --index;
          }
        }
      }
    }
    return result;
  }

  /**
   * node is the open element: a start tag adds a child named after the tag ("object" if empty)
   * plus one valued child per attribute, an end tag steps up to the parent, and text replaces the
   * open element's value. Text with no open element fails the parse, and success needs node back
   * at root.
   */
  private boolean parseXml(XmlPullParser xmlParser)
  {

    boolean result = false;
    try {

      TreeNode node = root;
      int eventType = xmlParser.getEventType();

      while (eventType != XmlPullParser.END_DOCUMENT) {

        String name = null;
        switch (eventType) {

          case XmlPullParser.START_DOCUMENT:
            break;

          case XmlPullParser.START_TAG:
            name = xmlParser.getName();

            node = CreateNode(node, -1);
            if (node != null) {
              node.name = name;
              if (node.name.length() == 0) {
                node.name = "object";
              }
              // Keyed after attaching so that the parent's order counts this node; the attribute
              // children below update this element's order as well.
              node.SetKey(hashOf(node.name, -1));

              int count = xmlParser.getAttributeCount();
              for (int i = 0; i < count; ++i) {
                TreeNode attribute = CreateNode(node, -1);
                if (attribute != null) {
                  attribute.name = xmlParser.getAttributeName(i);
                  if (attribute.name.length() == 0) {
                    attribute.name = "object";
                  }
                  attribute.SetKey(hashOf(attribute.name, -1));
                  attribute.value = xmlParser.getAttributeValue(i);
                }
              }
            }
            break;

          case XmlPullParser.END_TAG:
            node = node.parent;
            break;

          case XmlPullParser.TEXT:
            if ((node != null) && (node != root)) {
              node.value = xmlParser.getText();
            }
            else {
              return false;
            }
            break;

          default:
            break;
        }
        eventType = xmlParser.next();
      }

      result = (node == root);
    }
    catch (Exception ex) {
      result = false;
    }
    return result;
  }

  /**
   * Closes the stream whatever the outcome; a null encoding lets the pull parser detect it, and
   * any exception is logged and gives false.
   */
  private boolean parseStream(InputStream input)
  {
    boolean result = false;
    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      XmlPullParser xpp = factory.newPullParser();

      xpp.setInput(input, null);
      try {
        result = parseXml(xpp);
      }
      finally {
        input.close();
      }
    }
    catch (Exception ex) {
      ResultListener.logError("Exception in parseStream " + ex.getLocalizedMessage());
    }
    return result;
  }

  private TreeNode findFirstChild(TreeNode node, int keyHash)
  {
    TreeNode result = null;
    int count = node.ChildCount();
    for (int i = 0; i < count; ++i) {
      if (node.children.get(i).key == keyHash) {
        result = node.children.get(i);
        break;
      }
    }
    return result;
  }

  protected void onLoaded()
  {
  }

  /**
   * The name is stored and hashed whole; it is not resolved as a path like findNode.
   */
  public TreeNode addNode(TreeNode parentNode, String name, String value, long key)
  {
    TreeNode result = CreateNode((parentNode == null)
      ? root
      : parentNode, -1);
    if ((result != null) && (name != null)) {
      result.name = name;
      result.value = value;
      if ((name != null) && (name.length() > 0)) {
        // Set directly rather than through SetKey, so the parent's order ignores this child.
        result.key = hashOf(name, -1);
      }
      else {
        result.key = 0;
      }
    }
    return result;
  }

  public String getValue(String path, TreeNode parentNode)
  {
    parentNode = findNode(path, parentNode);
    return (parentNode != null)
      ? parentNode.value
      : null;
  }

  public void clearAll()
  {
    clearChildren();

  }

  /**
   * Reads tokens until the enclosing object or array ends, with node as the container. An object,
   * or an array below root, becomes a child named after the last key read; a recursive call fills
   * it, and cursor then steps back up. A key followed by a scalar creates its child at once and
   * leaves cursor on it for appendValue, while keyless scalars, as in arrays, become children
   * named "a". So {"L":[{"ID":"x"}]} gives root, an unnamed object, L, L, then ID valued x.
   */
  public void parseJsonNode(JsonReader jsonReader, String name, TreeNode node) throws IOException
  {
    while (jsonReader.hasNext()) {
      JsonToken token = jsonReader.peek();

      switch (token) {

        case BEGIN_ARRAY:
          if (node != root) {
            cursor = CreateNode(node, -1);
            if (objectAsName && name.isEmpty()) name = "object";
            cursor.name = name;
            cursor.SetKey(hashOf(cursor.name, -1));

          }
          jsonReader.beginArray();
          // A top-level array puts its items straight under root instead of under an array node.
          parseJsonNode(jsonReader, name, (node != root) ? cursor : node);
          jsonReader.endArray();
          if (node != root) {
            cursor = cursor.parent;
          }
          break;

        case END_ARRAY:
          jsonReader.endArray();
          break;

        case BEGIN_OBJECT:
          cursor = CreateNode(node, -1);
          if (objectAsName && name.isEmpty()) name = "object";
          cursor.name = name;
          cursor.SetKey(hashOf(cursor.name, -1));

          jsonReader.beginObject();
          parseJsonNode(jsonReader, name, cursor);
          jsonReader.endObject();
          cursor = cursor.parent;
          break;

        case END_OBJECT:
          jsonReader.endObject();
          break;

        case END_DOCUMENT:

          return;

        case NAME:
          // The value is read by the next pass of this loop, under this name.
          name = jsonReader.nextName();
          token = jsonReader.peek();
          if ((token != JsonToken.BEGIN_OBJECT) && (token != JsonToken.BEGIN_ARRAY)) {
            cursor = CreateNode(node, -1);
            cursor.name = name;
            cursor.SetKey(hashOf(cursor.name, -1));
          }
          break;

        case STRING:
          appendValue(node, jsonReader.nextString());
          break;

        case NUMBER:
          // Numbers are rounded to whole values, so 2.5 is stored as "3".
          appendValue(node, String.valueOf(roundToInt(jsonReader.nextDouble())));
          break;

        case BOOLEAN:
          appendValue(node, String.valueOf(jsonReader.nextBoolean()));
          break;

        case NULL:
          jsonReader.nextNull();
          appendValue(node, "");
          break;

        default:
          jsonReader.skipValue();
          break;
      }
    }
  }

  /**
   * If the NAME case moved cursor onto a keyed child, the value goes there and cursor returns to
   * node; otherwise a new child named "a" with key 0 takes the value.
   */
  private void appendValue(TreeNode node, String value)
  {
    if (cursor != node) {
      cursor.value = value;
      cursor = cursor.parent;
    }
    else {
      TreeNode newNode = CreateNode(node, -1);
      newNode.name = "a";
      newNode.value = value;
    }
  }

  /**
   * Success means every object and array was closed, leaving cursor back on root; only then does
   * onLoaded run.
   */
  private boolean parseJsonRoot(JsonReader jsonReader, boolean objectAsName) throws IOException
  {
    cursor = root;
    this.objectAsName = objectAsName;
    boolean result;
    String name = "";

    parseJsonNode(jsonReader, name, root);
    result = (cursor == root);
    if (result) {
      onLoaded();
    }
    return result;
  }

  /**
   * Detaches the node, then resets it and each descendant, lowering nodeCount once per node; null
   * and the root are refused with false.
   */
  public boolean removeNode(TreeNode node)
  {
    boolean result = false;
    if ((node != null) && (node != root)) {
      try {
        TreeNode parent = node.parent;
        if ((parent != null) && (parent.children != null)) {
          int index = parent.children.indexOf(node);
          if (index >= 0) parent.children.remove(index);
        }
        removeSubtree(node);
        result = true;
      }
      catch (Exception ex) {
        result = false;
      }
    }
    return result;
  }

  /**
   * Descendants are reset before their parent, whose Reset then drops the emptied child list.
   */
  private void removeSubtree(TreeNode parent)
  {
    for (int i = parent.ChildCount() - 1; i >= 0; --i) {
      removeSubtree(parent.children.get(i));
    }
    if (selectedNode == parent) {
      selectedNode = null;
    }

    --nodeCount;
    parent.Reset();
  }

  /**
   * Clears the old tree even for a null stream, which returns false; otherwise the parse time is
   * reported through ResultListener.logError whether or not parsing succeeds.
   */
  public boolean loadXml(InputStream stream)
  {
    boolean result = false;
    clearChildren();
    if (stream != null) {
      long startmS = TimeUtils.currentMillis();
      result = parseStream(stream);
      ResultListener.logError("XML Time: " + String.valueOf(TimeUtils.currentMillis() - startmS) + " ms");
      if (result) onLoaded();
    }
    return result;
  }

  /**
   * Decodes the stream as UTF-8 and closes both readers; a failure is logged and returns false,
   * leaving any nodes built so far in the tree.
   */
  public boolean loadJson(InputStream stream, boolean objectAsName)
  {
    boolean result = false;
    clearChildren();

    try {
      // A null stream returns false with an empty tree.
      if (stream == null) {
        return false;
      }
      InputStreamReader sreader = new InputStreamReader(stream, "UTF-8");
      JsonReader jsonReader = new JsonReader(sreader);

      try {
        result = parseJsonRoot(jsonReader, objectAsName);
      }
      finally {
        if (sreader != null) sreader.close();
        if (jsonReader != null) jsonReader.close();

      }

    }
    catch (Exception e) {
      ResultListener.logError("Exception in CreateFromJSON " + e.getLocalizedMessage());
      result = false;
    }


    return result;
  }

  /**
   * A null or empty string leaves an empty tree and returns true without calling onLoaded.
   */
  public boolean loadJsonString(String jsonSource, boolean objectAsName)
  {
    boolean result = false;
    clearChildren();
    if ((jsonSource == null) || jsonSource.isEmpty()) return true;

    try {
      StringReader sReader = new StringReader(jsonSource);
      JsonReader jsonReader = new JsonReader(sReader);

      try {
        result = parseJsonRoot(jsonReader, objectAsName);
      }
      finally {
        if (sReader != null) sReader.close();
        if (jsonReader != null) jsonReader.close();

      }

    }
    catch (Exception e) {
      ResultListener.logError("Exception in CreateFromJSON " + e.getLocalizedMessage());
      result = false;
    }


    return result;
  }

  /**
   * Returns -1 until a first child has ever been added, and 0 after clearing.
   */
  public int getRootChildCount()
  {
    return root.ChildCount();
  }

  /**
   * Resolves a path like "name/name[2]/[0]/name" starting at start (root if null).
   */
  public TreeNode findNode(String path, TreeNode start)
  {
    // Returns root whatever start is.
    if (path.isEmpty()) {
      return (root);
    }

    if (start == null) start = root;

    int startIndex = 0;
    for (; ; ) {

      // Each segment before a slash steps one level down; the part after the last slash ends the
      // walk in the else branch. A leading slash is not a separator, so "/a" is looked up as one
      // name.
      int slashIndex = path.indexOf(Separator, startIndex);
      if (slashIndex > 0) {
        int bracketStart = path.indexOf(BracketOn, startIndex);
        if ((bracketStart >= 0) && (bracketStart < slashIndex)) {
          String name = path.substring(startIndex, bracketStart);
          int bracketEnd = path.indexOf(BracketOff, bracketStart + 1);
          if ((bracketEnd < bracketStart)) return null;

          int index;

          try {
            index = Integer.valueOf(path.substring(bracketStart + 1, bracketEnd));
          }
          catch (Exception ex) {
            return null;
          }
          // A bare index like "[2]" takes the child at that position whatever its key, so "[0]/ID"
          // reads the first child's ID.
          if (name.length() == 0) {
            if ((index < 0) || (index >= start.ChildCount())) {
              return null;
            }
            start = start.children.get(index);
          }
          else {
            // Example: "a/b[1]" takes the first a, then the b at index 1 as findChildByKeyIndex
            // counts it.
            start = findChildByKeyIndex(start, hashOf(name, -1), index);
          }
        }
        else {
          start = findFirstChild(start, hashOf(path.substring(startIndex, slashIndex), -1));
        }
        startIndex = slashIndex + 1;
        if (start == null) {
          break;
        }
      }
      else {
        int bracketStart = path.indexOf(BracketOn, startIndex);
        if (bracketStart >= 0) {
          String name = path.substring(startIndex, bracketStart);
          int bracketEnd = path.indexOf(BracketOff, bracketStart + 1);
          if ((bracketEnd < bracketStart)) return null;

          int index;

          try {
            // empty brackets select the first child with that name
            if (bracketStart + 1 == bracketEnd) {
              return findFirstChild(start, hashOf(name, -1));
            }
            index = Integer.valueOf(path.substring(bracketStart + 1, bracketEnd));
          }
          catch (Exception ex) {
            return null;
          }
          if (name.length() == 0) {
            start = (index < start.ChildCount())
              ? start.children.get(index)
              : null;
          }
          else {
            start = findChildByKeyIndex(start, hashOf(name, -1), index);
          }
        }
        else {
          start = findFirstChild(start, hashOf(path.substring(startIndex), -1));
        }
        break;
      }
    }
    return start;

  }

  /**
   * Resets every node under root and empties root's list; root itself stays for the next load.
   */
  public void clearChildren()
  {
    if (root != null) {
      int childCount = root.ChildCount();
      for (int i = childCount - 1; i >= 0; --i) {
        removeSubtree(root.children.get(i));
      }
      if (root.children != null) root.children.clear();
    }
  }
}
