package com.briretia.common;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Exception related methods.
 *
 */
public class Exceptions {

  /** The stack trace of the given throwable, as printed by printStackTrace */
  public static String getExceptionStackTraceAsString(Throwable t) {
    return ExceptionUtils.getStackTrace(t);
  }
}
