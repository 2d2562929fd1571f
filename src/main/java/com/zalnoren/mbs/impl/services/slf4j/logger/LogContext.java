/*
 * Holds one log level, read from the "level" property of each configuration update, and a static
 * LogContextConfig shared by every instance. getLevel ignores the logger name and returns that
 * single level, which stays null until the first update sets it.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import com.zalnoren.mbs.impl.services.slf4j.util.Util;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;

public class LogContext implements ManagedService {
  
  
  private Number level;

  public LogContext() {
  }
  
  public Number getLevel(String name) {
    return level;
  }

  /**
   * @see org.osgi.service.cm.ManagedService#updated(java.util.Dictionary)
   */
  public void updated(Dictionary<String, ?> properties) throws ConfigurationException {
    level = Util.getNumber("level", properties);
    
  }
  
  
  public LogContextConfig getConfiguration(){
    return config;
  }
  
  /**
   * Static, so every LogContext and LogContextBundle returns the same configuration from
   * getConfiguration.
   */
  public static LogContextConfig config;

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("LogContext [");
    buffer.append("level=").append(level);
    buffer.append(']');
    return buffer.toString();
  }

}
