/*
 * Per-bundle log configuration that builds a configuration PID and a display name from its bundle
 * and registers itself under that PID as ManagedService and MetaTypeProvider. It keeps a map from
 * logger name to level. Level lookup tries the logger's own entry, then the bundle-wide "level"
 * held by the superclass, then the static globalConfig. Names recorded through addLogger are
 * listed as attributes in the metatype definition so they can be configured. close only has an
 * effect after register has been called with a non-null context.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import com.zalnoren.mbs.impl.services.slf4j.meta.AD;
import com.zalnoren.mbs.impl.services.slf4j.meta.OCD;
import com.zalnoren.mbs.impl.services.slf4j.util.Util;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.metatype.MetaTypeProvider;
import org.osgi.service.metatype.ObjectClassDefinition;

final public class LogContextBundle extends LogContext implements MetaTypeProvider {

  
  
  
  LogContextBundle(Bundle bundle){
    this.bundle = bundle;
    
    // pid
    String tmp = bundle.getSymbolicName();
    if (null == tmp) {
      tmp = String.valueOf(bundle.getBundleId());
    }
    // A missing symbolic name is replaced by the bundle id, so bundle 42 without one gets the PID
    // "log_42".
    this.pid = "log_" + tmp;

    // name
    tmp = bundle.getSymbolicName();
    if (null == tmp) {
      // The display name falls back to the Bundle-Name header first and only then to the bundle
      // id.
      tmp = bundle.getHeaders().get(Constants.BUNDLE_NAME);
    }
    if (null == tmp) {
      tmp = String.valueOf(bundle.getBundleId());
    }
    this.name = "Log: " + tmp;
  }
  
  final public String getPid(){
    return pid;
  }
  
  /**
   * Maps logger names, and any other configuration keys, to levels; a null value means the logger
   * is known but has no level of its own.
   */
  final private Map levels = new HashMap();

  public static LogContext globalConfig;
  
  /**
   * A configured level of -1 defers to the next source in the lookup chain.
   */
  private final int LEVEL_INHERIT = -1;
      
  final public Number getLevel(String name) {
    Number level = (Number) levels.get(name);
    // Example: logger "a" set to -1 and bundle level 2 gives 2; if the bundle level is also
    // missing or -1, globalConfig decides; with no globalConfig the result can stay null or -1.
    if (null == level || level.intValue()==LEVEL_INHERIT) {
      level = super.getLevel(name);
    }
    if ((null == level || level.intValue()==LEVEL_INHERIT) && null != globalConfig) {
      level = globalConfig.getLevel(name);
    }
    return level;
  }
  
  
  final public Bundle getBundle(){
    return bundle;
  }
  
  final public void addLogger(String name) {
    // Only absent names are added, so a level already set by updated is not replaced with null.
    if (!levels.containsKey(name)) {
      levels.put(name, null);
    }
  }

  private ServiceRegistration reg;

  final public void register(BundleContext bc) {
    if (null == bc) {
      return;
    }

    Dictionary props = new Hashtable(2);
    // Registering with this PID lets configuration admin deliver the bundle's configuration to
    // updated.
    props.put(Constants.SERVICE_PID, pid);

    reg = bc.registerService(new String[] { ManagedService.class.getName(), MetaTypeProvider.class.getName(), },
        this, props);
  }

  final public void close() {
    if (reg != null) {
      reg.unregister();
      // Clearing reg makes a second close call do nothing.
      reg = null;
    }
  }

  final public void updated(Dictionary properties) throws ConfigurationException {
    // The superclass is updated first so the bundle-wide "level" is current; the loop below also
    // stores that key in the map.
    super.updated(properties);
    // A null dictionary drops all per-logger levels; the logger names are dropped with them.
    if (null == properties) {  
      levels.clear();
      return;
    }

    
    // Keys absent from this dictionary keep the values from earlier updates, because the map is
    // not cleared here.
    for (Enumeration e = properties.keys(); e.hasMoreElements();) {
      String key = (String) e.nextElement();
      
      if(Constants.SERVICE_PID.equals(key)){
        continue;
      }
      
      Number level = Util.getNumber(key, properties);
      levels.put(key, level);
    }
  }
  
  
  final public String[] getLocales() {
    return null;
  }

  final public ObjectClassDefinition getObjectClassDefinition(String id, String locale) {

    // id and locale are ignored, and the definition is rebuilt on each call from the current
    // logger names.
    OCD ocd = new OCD(pid, name, "This is the log configuration for bundle " + name);
    ocd.addAttributeDefinition(AD.LOG_LEVEL_BUNDLE);

    for (Iterator i = levels.keySet().iterator(); i.hasNext();) {
      String key = (String) i.next();
      // Skips empty names and the bundle-level attribute id so that attribute is not listed twice.
      if (key.length() == 0 || AD.LOG_LEVEL_BUNDLE.getID().equals(key)) {
        continue;
      }
      ocd.addAttributeDefinition(AD.newLogLevel(key, "Logger: " + key, "Log configuration per bundle component"));
    }

    return ocd;
  }

  
  private final Bundle bundle;
  private final String pid;
  private final String name;

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("LogContextBundle [");
    buffer.append("pid=").append(pid);
    buffer.append(", bundle=").append(bundle);
    buffer.append(", levels=").append(levels);
    buffer.append(", globalConfig=").append(globalConfig);
    buffer.append(']');
    return buffer.toString();
  }
  
}
