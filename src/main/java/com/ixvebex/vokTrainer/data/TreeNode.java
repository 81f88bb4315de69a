/*
 * Tree node built by TreeParser: a name, a string value, a key hashed from the name that lookups
 * compare, and parent and child links; order on a parent tells whether its children share one key.
 */
package com.ixvebex.vokTrainer.data;

import java.util.ArrayList;

public class TreeNode
{

  public String name = null;
  public String value = null;
  public String type = null;

  public Object tag = null;

  public long key = 0;
  public int order = 0;

  public TreeNode parent = null;
  public ArrayList<TreeNode> children = null;

  /**
   * Returns -1, not 0, when the children list was never created or Reset dropped it.
   */
  public int ChildCount()
  {
    return (children == null)
      ? -1
      : children.size();
  }

  /**
   * Call after attaching: the parent's order becomes 1 for a first child and rises by one for each
   * later child whose key differs from the first child's, so keys A,A,A keep 1 and A,B,C give 3.
   */
  public void SetKey(int NewKey)
  {

    if (parent != null) {
      if (parent.ChildCount() == 1) {
        parent.order = 1;
      }
      else {
        if (parent.children.get(0).key != NewKey) {
          parent.order = parent.order + 1;
        }
      }
    }
    key = NewKey;
  }

  public void AttachTo(TreeNode NewParent, String ItemName, String ItemValue, long ItemKey, int Position)
  {
    name = ItemName;
    value = ItemValue;
    parent = NewParent;
    key = 0;
    if (parent != null) {

      if (parent.children == null) {
        parent.children = new ArrayList<TreeNode>();
      }

      if ((Position < 0) || (Position >= parent.children.size())) {
        parent.children.add(this);
      }
      else {
        parent.children.add(Position,this);
      }
    }
  }

  public void Reset()
  {
    name = null;
    value = null;
    parent = null;
    tag = null;
    key = 0;
    if(children != null) children.clear();
    children = null;
  }

}
