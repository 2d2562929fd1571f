/*
 * A custom formatter that a test names in the file appender's customFormatter: upper case lines.
 */
package com.zalnoren.mbs.probe;

import com.zalnoren.util.log.Formatter;

public class Upper extends Formatter {
  public String format(long time, int level, long moduleId, String message, Throwable t) {
    return super.format(time, level, moduleId, message, t).toUpperCase();
  }
}
