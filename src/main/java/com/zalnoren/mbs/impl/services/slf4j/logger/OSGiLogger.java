/*
 * Logger that takes its threshold from a LogContext and turns each enabled call into an Entry
 * handed to the context's shared LogContextConfig. The message is formatted with NLS.fmt, and the
 * last Throwable among the parameters becomes the entry's throwable. The bundle is taken from the
 * context when it is bundle specific. Without a configuration the message is printed to standard
 * output instead.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import com.zalnoren.mbs.services.slf4j.spi.Entry;
import com.zalnoren.util.propertiesfile.NLS;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

final public class OSGiLogger extends LoggerAbstract {
  
  
  private static final int DEFAULT_LEVEL = LEVEL_INFO;
  private static final String CONSOLE_MARKER = "console";
  private static final String NO_MESSAGE = "";
  
  
  private LogContext context;
  
  /**
   * @param name
   * @param config
   */
  public OSGiLogger(String name, LogContext config) {
    super(name);
    context = config;
  }

  protected final boolean isLevelEnabled(int level, Marker marker) {
    Number max = context.getLevel(getName());    
    // Example: a configured 4 enables debug and above but not trace (5); no level at all gives 3,
    // which is info.
    int maxLevel = null==max ? DEFAULT_LEVEL : max.intValue();      
    return level <= maxLevel;
  }
  
  
  /**
   * @param level
   * @param marker
   * @param pattern
   * @param params
   */
  protected final void logInner(int level, Marker marker, String pattern, Object[] params) {
    log(level, marker, pattern, params, null, null);
  }
  
  

  /**
   * @param level
   * @param marker
   * @param pattern
   * @param params
   * @param bundle
   * @param ref
   */
  final public void log(int level, Marker marker, String pattern, Object[] params, Bundle bundle, 
                            ServiceReference ref) {
    if (!isLevelEnabled(level, marker)) return;
    Throwable throwable = null;
    if (null != params) {
      // Scanning from the end makes the last Throwable win; it also stays among the format
      // parameters.
      for (int i = params.length - 1; i >= 0; i--) {
        if (params[i] instanceof Throwable) {
          throwable = (Throwable) params[i];
          break;
        }
      }            
    }
    
    String message;
    if (null != params && null != pattern) {
      message = NLS.fmt(pattern, params);
    } else {
      // A null pattern becomes an empty message, and a pattern without parameters is used
      // literally.
      message = null == pattern ? NO_MESSAGE : pattern;
    }
    
    LogContextConfig config = context.getConfiguration();
    
    // The configuration is the static field on LogContext; until it is set, only the bare message
    // is printed, without level or logger name.
    if(null==config){
      System.out.println(message);
      return;
    }
    
    // Called before the Entry is built, so the enhancer runs ahead of entry creation and
    // appending.
    config.enhance();
    

    
    if(null==bundle){
      bundle = context instanceof LogContextBundle ? ((LogContextBundle)context).getBundle() : null;
    }
    
    Entry entry = new Entry(getName(), bundle, ref, level, message, throwable, marker);
    
    // When this logger has trace enabled, each entry gets the console marker; an existing marker
    // is referenced from a detached console marker, so the shared marker itself is left unchanged.
    if (isTraceEnabled(marker)) {
      if (null != marker) {
        Marker shared = marker;
        marker = MarkerFactory.getDetachedMarker(CONSOLE_MARKER);
        marker.add(shared);
      } else {
        marker = MarkerFactory.getMarker(CONSOLE_MARKER);
      }
    }    
    
    config.append(entry, marker);
  }

}
