package com.briretia.common.utils;

import java.io.Serializable;

/**
 * A class for allowing object caches values to be used as sets, rather than maps
 *
 */
public final class EmptyObject
  implements Serializable
{
  /**
   * No fields are declared, so instances carry nothing beyond their class.
   */
  private static final long serialVersionUID = -471377948176099760L;
}
