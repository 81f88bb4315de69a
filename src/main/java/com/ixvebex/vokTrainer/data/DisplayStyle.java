/*
 * Mutable display settings: both indices start at -1, the three texts at null, and two packed
 * color ints.
 */
package com.ixvebex.vokTrainer.data;

public class DisplayStyle
{

  public int selectedIndex = -1;
  public int groupIndex = -1;

  public String caption = null;
  public String subtitle = null;
  public String hint = null;

  public int textColor = 0xff36abe0;
  public int backgroundColor = 0xff24799f;

}
