/*
 * Stores the SLF4J mapped diagnostic context per thread in an inheritable thread-local that holds
 * a synchronized map, created on the first put. A second thread-local caches the last copy made
 * by getCopyOfContextMap, and each call hands out a fresh copy of it. Every other operation resets
 * that cache so the next copy reflects changes. A child thread starts with its own copy of its
 * parent's map.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.spi.MDCAdapter;

public final class MDCAdapterImpl implements MDCAdapter {

  
  
  
  private final ThreadLocal cache = new ThreadLocal();
  private InheritableThreadLocal mdcThreadLocal = new InheritableThreadLocal() {
    protected Object childValue(Object parentValue) {
      return null == parentValue ? null
          : Collections.synchronizedMap(new HashMap((Map) parentValue));
    }
  };

  /**
   * @see org.slf4j.spi.MDCAdapter#put(java.lang.String, java.lang.String)
   */
  public void put(String key, String val) {
    // The cache is invalidated before the key check, so even a rejected put clears it.
    cache.set(null);
    if (key == null) {
      throw new IllegalArgumentException();
    }

    Map map = (Map) mdcThreadLocal.get();
    if (map == null) {
      // Each thread has its own map; a child thread gets a copy of it when it is created.
      map = Collections.synchronizedMap(new HashMap());
      mdcThreadLocal.set(map);
    }
    map.put(key, val);
  }

  /**
   * @see org.slf4j.spi.MDCAdapter#get(java.lang.String)
   */
  public String get(String key) {
    cache.set(null);
    Map map = (Map) mdcThreadLocal.get();
    if (map != null && key != null) {
      return (String) map.get(key);
    } else
      return null;
  }

  /**
   * @see org.slf4j.spi.MDCAdapter#remove(java.lang.String)
   */
  public void remove(String key) {
    cache.set(null);
    Map map = (Map) mdcThreadLocal.get();
    if (map != null) {
      map.remove(key);
    }
  }

  /**
   * @see org.slf4j.spi.MDCAdapter#clear()
   */
  public void clear() {
    cache.set(null);
    Map map = (Map) mdcThreadLocal.get();
    if (map != null) {
      // The null reset makes the next put create a fresh map.
      map.clear();
      mdcThreadLocal.set(null);
    }
  }

  /**
   * @see org.slf4j.spi.MDCAdapter#getCopyOfContextMap()
   */
  public Map getCopyOfContextMap() {
    // With no change in between, repeated calls copy the same cached copy; with no map, null is
    // cached and recomputed on the next call.
    Map ret = (Map) cache.get();    
    if (null == ret) {
      Map oldMap = (Map) mdcThreadLocal.get();
      if (oldMap != null) {
        Map newMap = Collections.synchronizedMap(new HashMap());
        // The source's lock is held while copying because iterating a synchronized map requires
        // holding its monitor.
        synchronized (oldMap) {
          newMap.putAll(oldMap);          
          ret = newMap;
        }
      }
      cache.set(ret);      
    }
    return null == ret ? null : new HashMap(ret);
  }

  /**
   * @see org.slf4j.spi.MDCAdapter#setContextMap(java.util.Map)
   */
  public void setContextMap(Map contextMap) {
    cache.set(null);
    // The given map is copied, so later changes to it have no effect; a null argument throws
    // NullPointerException from the HashMap constructor.
    Map map = Collections.synchronizedMap(new HashMap(contextMap));
    mdcThreadLocal.set(map);
  }

}
