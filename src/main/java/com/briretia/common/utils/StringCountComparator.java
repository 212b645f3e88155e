package com.briretia.common.utils;

import java.util.Comparator;

/**
 * Compare objects of type StringCount against each other
 */

public final class StringCountComparator implements Comparator<StringCount>
{

  /**
   * Compare two StringCount values against each other
   * based on their count value, in descending order
   *
   * @return Returns 
   *  0 if both compared StringCount values are equal
   *  a negative value if the first StringCount is greater than the second
   *  a positive value if the first StringCount is less than the second
   */
  public int compare(final StringCount sc1, final StringCount sc2)
  {
    //-- Sort so highest values go first
    return Float.compare(sc2.getCount(),sc1.getCount());
  }

}
