/*
 * The slf4j logger factory used while the bundle is not started: it hands out SimpleLoggers,
 * which write to the console.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public final class SimpleLoggerFactory implements ILoggerFactory {
  
  /**
   * The one factory.
   */
  public static final SimpleLoggerFactory INSTANCE = new SimpleLoggerFactory();

  private SimpleLoggerFactory() {
  }

  /**
   * @see org.slf4j.ILoggerFactory#getLogger(java.lang.String)
   */
  public Logger getLogger(String name) {
    return new SimpleLogger(name);
  }

}
