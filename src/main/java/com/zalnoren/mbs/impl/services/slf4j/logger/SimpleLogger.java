/*
 * Writes directly to ConsoleLogger and enables only levels below 4, which are error, warn and
 * info. When parameters are present it formats them with NLS.fmt and takes the last Throwable
 * among them.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import com.zalnoren.util.log.ConsoleLogger;
import com.zalnoren.util.propertiesfile.NLS;

import org.slf4j.Marker;

class SimpleLogger extends LoggerAbstract {
  
  /**
   * @param name
   */
  protected SimpleLogger(String name) {
    super(name);
  }

  /**
   * @see com.zalnoren.mbs.impl.services.slf4j.logger.LoggerAbstract#isLevelEnabled(int, org.slf4j.Marker)
   */
  protected boolean isLevelEnabled(int level, Marker marker) {
    // Example: debug (4) and trace (5) are always off for this logger.
    return level < LEVEL_DEBUG;
  }

  protected void logInner(int level, Marker marker, String pattern, Object[] params) {
    Throwable throwable = null;
    String message;
    if (null != params) {
      for (int i = params.length - 1; i >= 0; i--) {
        if (params[i] instanceof Throwable) {
          throwable = (Throwable) params[i];
          break;
        }
      }
      message = NLS.fmt(pattern, params);
    } else {
      // With no parameters the pattern is written as is and no throwable is attached.
      message = pattern;
    }
    ConsoleLogger.getInstance().log(level, System.currentTimeMillis(), 0L, message, throwable);
  }

}
