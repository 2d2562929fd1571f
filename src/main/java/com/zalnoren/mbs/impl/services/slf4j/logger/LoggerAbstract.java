/*
 * Implements the whole SLF4J Logger API on top of two abstract hooks. Each level method maps to a
 * number from 1 (error) to 5 (trace) and forwards to one of the two log overloads. Both overloads
 * ask isLevelEnabled first and then pass the pattern and parameters to logInner. Calls with one or
 * two arguments are packed into a shared two-slot array, while message-only and array calls pass
 * their array, or null, straight through.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import org.slf4j.Logger;
import org.slf4j.Marker;

public abstract class LoggerAbstract implements Logger {

  
  /**
   * Lower numbers are more severe; subclasses compare these values against a threshold, and 3
   * matches OSGiLogger's default.
   */
  protected final static int LEVEL_TRACE = 5;
  protected final static int LEVEL_DEBUG = 4;
  protected final static int LEVEL_INFO = 3; //default level
  protected final static int LEVEL_WARN = 2;
  protected final static int LEVEL_ERROR = 1;
  
  
  
  
  
  private final String name;

  protected LoggerAbstract(String name) {
    this.name = name;
  }
  
  
  public final String getName() {
    return name;
  }

  
  
  public final boolean isTraceEnabled() {
    return isLevelEnabled(LEVEL_TRACE, null);
  }

  /**
   * With four arguments only the array overload matches, so message-only calls reach logInner with
   * null params and the message is used literally.
   */
  public final void trace(String msg) {
    log(LEVEL_TRACE, null, msg, null);
  }

  /**
   * Single-argument calls use the two-argument overload with null in the second slot, so logInner
   * sees a two-element array.
   */
  public final void trace(String format, Object arg) {
    log(LEVEL_TRACE, null, format, arg, null);
  }

  public final void trace(String format, Object arg1, Object arg2) {
    log(LEVEL_TRACE, null, format, arg1, arg2);
  }

  public final void trace(String format, Object[] args) {
    log(LEVEL_TRACE, null, format, args);
  }

  /**
   * The throwable travels as the first format argument; subclasses find it by scanning params for
   * a Throwable, and the message is still formatted as a pattern.
   */
  public final void trace(String msg, Throwable t) {
    log(LEVEL_TRACE, null, msg, t, null);
  }

  public final boolean isTraceEnabled(Marker marker) {
    return isLevelEnabled(LEVEL_TRACE, marker);
  }

  public final void trace(Marker marker, String msg) {
    log(LEVEL_TRACE, marker, msg, null);
  }

  public final void trace(Marker marker, String format, Object arg) {
    log(LEVEL_TRACE, marker, format, arg, null);
  }

  public final void trace(Marker marker, String format, Object arg1, Object arg2) {
    log(LEVEL_TRACE, marker, format, arg1, arg2);
  }

  public final void trace(Marker marker, String format, Object[] args) {
    log(LEVEL_TRACE, marker, format, args);
  }

  public final void trace(Marker marker, String msg, Throwable t) {
    log(LEVEL_TRACE, marker, msg, t, null);
  }

  
  
  public final boolean isDebugEnabled() {
    return isLevelEnabled(LEVEL_DEBUG, null);
  }

  public final void debug(String msg) {
    log(LEVEL_DEBUG, null, msg, null);
  }

  public final void debug(String format, Object arg) {
    log(LEVEL_DEBUG, null, format, arg, null);
  }

  public final void debug(String format, Object arg1, Object arg2) {
    log(LEVEL_DEBUG, null, format, arg1, arg2);
  }

  public final void debug(String format, Object[] args) {
    log(LEVEL_DEBUG, null, format, args);
  }

  public final void debug(String msg, Throwable t) {
    log(LEVEL_DEBUG, null, msg, t, null);
  }

  public final boolean isDebugEnabled(Marker marker) {
    return isLevelEnabled(LEVEL_DEBUG, marker);
  }

  public final void debug(Marker marker, String msg) {
    log(LEVEL_DEBUG, marker, msg, null);
  }

  public final void debug(Marker marker, String format, Object arg) {
    log(LEVEL_DEBUG, marker, format, arg, null);
  }

  public final void debug(Marker marker, String format, Object arg1, Object arg2) {
    log(LEVEL_DEBUG, marker, format, arg1, arg2);
  }

  public final void debug(Marker marker, String format, Object[] args) {
    log(LEVEL_DEBUG, marker, format, args);
  }

  public final void debug(Marker marker, String msg, Throwable t) {
    log(LEVEL_DEBUG, marker, msg, t, null);
  }

  
  
  public final boolean isInfoEnabled() {
    return isLevelEnabled(LEVEL_INFO, null);
  }

  public final void info(String msg) {
    log(LEVEL_INFO, null, msg, null);
  }

  public final void info(String format, Object arg) {
    log(LEVEL_INFO, null, format, arg, null);
  }

  public final void info(String format, Object arg1, Object arg2) {
    log(LEVEL_INFO, null, format, arg1, arg2);
  }

  public final void info(String format, Object[] args) {
    log(LEVEL_INFO, null, format, args);
  }

  public final void info(String msg, Throwable t) {
    log(LEVEL_INFO, null, msg, t, null);
  }

  public final boolean isInfoEnabled(Marker marker) {
    return isLevelEnabled(LEVEL_INFO, marker);
  }

  public final void info(Marker marker, String msg) {
    log(LEVEL_INFO, marker, msg, null);
  }

  public final void info(Marker marker, String format, Object arg) {
    log(LEVEL_INFO, marker, format, arg, null);
  }

  public final void info(Marker marker, String format, Object arg1, Object arg2) {
    log(LEVEL_INFO, marker, format, arg1, arg2);
  }

  public final void info(Marker marker, String format, Object[] args) {
    log(LEVEL_INFO, marker, format, args);
  }

  public final void info(Marker marker, String msg, Throwable t) {
    log(LEVEL_INFO, marker, msg, t, null);
  }

  
  
  public final boolean isWarnEnabled() {
    return isLevelEnabled(LEVEL_WARN, null);
  }

  public final void warn(String msg) {
    log(LEVEL_WARN, null, msg, null);
  }

  public final void warn(String format, Object arg) {
    log(LEVEL_WARN, null, format, arg, null);
  }

  public final void warn(String format, Object[] args) {
    log(LEVEL_WARN, null, format, args);
  }

  public final void warn(String format, Object arg1, Object arg2) {
    log(LEVEL_WARN, null, format, arg1, arg2);
  }

  public final void warn(String msg, Throwable t) {
    log(LEVEL_WARN, null, msg, t, null);
  }

  public final boolean isWarnEnabled(Marker marker) {
    return isLevelEnabled(LEVEL_WARN, marker);
  }

  public final void warn(Marker marker, String msg) {
    log(LEVEL_WARN, marker, msg, null);
  }

  public final void warn(Marker marker, String format, Object arg) {
    log(LEVEL_WARN, marker, format, arg, null);
  }

  public final void warn(Marker marker, String format, Object arg1, Object arg2) {
    log(LEVEL_WARN, marker, format, arg1, arg2);
  }

  public final void warn(Marker marker, String format, Object[] args) {
    log(LEVEL_WARN, marker, format, args);
  }

  public final void warn(Marker marker, String msg, Throwable t) {
    log(LEVEL_WARN, marker, msg, t, null);
  }

  
  
  public final boolean isErrorEnabled() {
    return isLevelEnabled(LEVEL_ERROR, null);
  }

  public final void error(String msg) {
    log(LEVEL_ERROR, null, msg, null);
  }

  public final void error(String format, Object arg) {
    log(LEVEL_ERROR, null, format, arg, null);
  }

  public final void error(String format, Object arg1, Object arg2) {
    log(LEVEL_ERROR, null, format, arg1, arg2);
  }

  public final void error(String format, Object[] args) {
    log(LEVEL_ERROR, null, format, args);
  }

  public final void error(String msg, Throwable t) {
    log(LEVEL_ERROR, null, msg, t, null);
  }

  public final boolean isErrorEnabled(Marker marker) {
    return isLevelEnabled(LEVEL_ERROR, marker);
  }

  public final void error(Marker marker, String msg) {
    log(LEVEL_ERROR, marker, msg, null);
  }

  public final void error(Marker marker, String format, Object arg) {
    log(LEVEL_ERROR, marker, format, arg, null);
  }

  public final void error(Marker marker, String format, Object arg1, Object arg2) {
    log(LEVEL_ERROR, marker, format, arg1, arg2);
  }

  public final void error(Marker marker, String format, Object[] args) {
    log(LEVEL_ERROR, marker, format, args);
  }

  public final void error(Marker marker, String msg, Throwable t) {
    log(LEVEL_ERROR, marker, msg, t, null);
  }

  
  
  /**
   * One array is reused by every two-argument call on this logger; the lock on it serializes
   * concurrent calls on this path.
   */
  private final Object[] paramsWrapper = new Object[2];

  final public void log(int level, Marker marker, String pattern, Object param1, Object param2) {
    // Disabled levels return before the shared array is touched, so filtered calls cost no
    // locking.
    if (!isLevelEnabled(level, marker)) {
      return;
    }

    // A null pattern is dropped here, but the array overload below passes it on, so logInner has
    // to handle null.
    if (pattern == null) {
      return;
    }

    // The lock is held across logInner so the slots cannot change while the subclass reads them;
    // logInner must not keep the array after it returns.
    synchronized (paramsWrapper) {
      try {
        paramsWrapper[0] = param1;
        paramsWrapper[1] = param2;
        logInner(level, marker, pattern, paramsWrapper);
      } finally {
        // Clearing in finally releases the argument references even when logInner throws.
        paramsWrapper[0] = paramsWrapper[1] = null;
      }
    }
  }
  
  
  
  final public void log(int level, Marker marker, String pattern, Object[] params) {
    if (!isLevelEnabled(level, marker)) {
      return;
    }

    // params is passed unchanged and may be null, as it is for message-only calls.
    logInner(level, marker, pattern, params);
  }
  
  
  
  
  
  
  
  /**
   * Returns whether entries at this level (1 error to 5 trace) should be written; marker may be
   * null.
   */
  protected abstract boolean isLevelEnabled(int level, Marker marker);
  
  /**
   * params may be null or contain null slots, and pattern may be null when called through the
   * array overload.
   */
  protected abstract void logInner(int level, Marker marker, String pattern, Object[] params);
}
