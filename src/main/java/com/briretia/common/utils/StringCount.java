package com.briretia.common.utils;

/**
 * Simple class for holding a string type and count value.
 *
 * The count can be a floating point number if necessary.
 *
 */

public final class StringCount
{
  private final CompactString c_string;
  private float count = 0;

  /**
   * Build the StringCount class using a regular Java String
   *
   * @param input_string String for the type
   * @param count Value to hold for the type
   */
  public StringCount(String input_string, float count)
  {
    // A null string is stored as an empty one, so getString() and toString() always have text to
    // work with.
    if(input_string == null) { input_string = ""; }

    this.c_string = new CompactString(input_string);
    this.count = count;
  }

  /**
   * Build the StringCount class using a CompactString
   *
   * @param c_input_string CompactString for the type
   * @param count Value to hold for the type
   */
  public StringCount(CompactString c_input_string, float count)
  {
    if(c_input_string == null) { c_input_string = new CompactString(""); }

    this.c_string = c_input_string;
    this.count = count;
  }

  /**
   * Determines if this object equals another object.
   *
   * @param object Object to be compared against for equality.
   * @return returns true if both objects equal each other otherwise false
   */
  public boolean equals(Object object)
  {
    if(this == object) 
    {
      return true;
    }
    else if((object == null) || (object.getClass() != getClass())) 
    {
      return false;
    }

    StringCount other = (StringCount)object;
    String other_string = other.getString();

    // Equal means the same text and exactly the same count. Counts compare with float !=, so two
    // objects whose count is NaN are never equal.
    if((!this.getString().equals(other_string)) || 
       (other.getCount() != this.count)) 
    {
      return false;
    }

    return true;
  }

  /**
   * Get the internal string object
   */
  public String getString()
  {
    String internal_string = "";

    if(c_string != null) 
    { 
      internal_string = c_string.toString(); 
    }

    return internal_string;
  }

  /**
   * Get the internal CompactString object
   */
  public CompactString getCompactString()
  {
    CompactString internal_string = new CompactString("");

    if(c_string != null) 
    { 
      internal_string = c_string; 
    }

    return internal_string;
  }

  /**
   * Get the hit count for the internal string object
   */
  public float getCount()
  {
    return count;
  }

  /**
   * Set the count for the internal string object
   *
   * @param new_value The new count value to use
   */
  public void setCount(float new_value)
  {
    count = new_value;
  }

  /**
   * Used for sorting and fast lookups with containers.
   *
   * @return returns a hashcode for the object.
   */
  public int hashCode()
  {
    // The hash ignores the count, so changing the count through setCount() or increment() leaves
    // the hash unchanged.
    return c_string.hashCode();
  }

  /**
   * Increment the count for the internal string object by one
   */
  public void increment()
  {
    // A float count stops growing by one past 2^24 (16,777,216), because adding one there leaves
    // the value unchanged.
    count++;
  }

  /**
   * Increase the count by a set amount
   *
   * @param i The amount to increase the count by
   */
  public void incrementByAmount(float i)
  {
    count += i;
  }

  /**
   * Decrement the count for the internal string object by one
   */
  public void decrement()
  {
    count--;
  }

  /**
   * Reduce the count value by a set amount
   *
   * @param i Reduce the count by this amount
   */
  public void decrementByAmount(float i)
  {
    count -= i;
  }

  /**
   * Show a string's representation. This is useful for debugging
   *
   * @return Returns the string's value
   */
  public String toString()
  {
    return c_string.toString() + " [" + count + "]";
  }

}
