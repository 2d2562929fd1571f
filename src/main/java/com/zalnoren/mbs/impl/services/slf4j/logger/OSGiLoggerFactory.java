/*
 * Creates OSGiLogger instances for SLF4J. Each logger is tied to a per-bundle LogContextBundle
 * when the requesting bundle is known, and to the global context otherwise. getLogger(name) finds
 * the class that called LoggerFactory on the stack and maps it to its bundle. Per-bundle contexts
 * are created lazily in a privileged block, registered as configuration services, and cached by
 * bundle id. When a bundle is uninstalled, its context is closed and its stored configuration is
 * deleted.
 */
package com.zalnoren.mbs.impl.services.slf4j.logger;

import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OSGiLoggerFactory implements ILoggerFactory, BundleListener, PrivilegedDispatcher {
    
    private static final boolean DEBUG = false;
    
    
    
    
    
  /**
   * Walks the call stack through SecurityManager.getClassContext.
   */
  final private static StackIntrospector stackIntrospector = new StackIntrospector();
  
  
  final private BundleContext bc;

  final private LogContext globalContext;
  
  
  /**
   * Bundle id to context, guarded by this factory; an entry is removed only when its bundle is
   * uninstalled.
   */
  final private Map<Long, LogContextBundle> bundles = new HashMap<Long, LogContextBundle>();
  
  
  /**
   * @param bc
   * @param globalContext
   */
  public OSGiLoggerFactory(BundleContext bc, LogContext globalContext) {
    this.bc = bc;
    this.globalContext = globalContext;
  }
  
  

  
  /**
   * @param name
   * @param bundle
   */
  public Logger getLogger(String name, Bundle bundle) {
    // With a null bundle the global context is used and the logger name is not recorded for
    // metatype.
    LogContext config = globalContext;

    if (null != bundle) {
      LogContextBundle _config = getBundleLogContext(bundle);      
      // Recording the name makes the logger appear as a configurable attribute of its bundle.
      _config.addLogger(name);
      config = _config;
    }
    
    
    // A new logger object is created on each call; loggers are not cached.
    return new OSGiLogger(name, config);
    
  }

  
  
  /**
   * @see org.slf4j.ILoggerFactory#getLogger(java.lang.String)
   */
  public Logger getLogger(String name) {

    // The class after LoggerFactory on the stack is the one that called LoggerFactory.getLogger;
    // if it is not found the global context is used.
    Class<?> caller = stackIntrospector.findCallerAfter(LoggerFactory.class);

    Bundle bundle = caller != null ? FrameworkUtil.getBundle(caller) : null;

    return getLogger(name, bundle);
  }

  
  
  public void bundleChanged(BundleEvent event) {
    // Only uninstall is handled; stopped or updated bundles keep their context and configuration.
    if (event.getType() != BundleEvent.UNINSTALLED) {
      return;
    }
    
    Bundle bundle = event.getBundle();
    Long bid = new Long(bundle.getBundleId());
    LogContextBundle config;
    synchronized (this) {
      config = bundles.remove(bid);
    }
    if(null!=config){
      // The services are unregistered before the stored configuration is deleted.
      config.close();
      removeConfiguration(config);
    }
    
  }
  
  
  
  /**
   * @param config
   */
  private void removeConfiguration(LogContextBundle config) {
    String pid = config.getPid();
    if (null == pid) {
      return;
    }
    
    ServiceReference<?> ref = bc.getServiceReference(ConfigurationAdmin.class.getName());
    if(null==ref){
      return;
    }
    // Any failure from configuration admin is swallowed, and ungetService runs in finally even
    // when getService returned null.
    try{
      ConfigurationAdmin cm = (ConfigurationAdmin) bc.getService(ref);
      Configuration cmdata = cm == null ? null : cm.getConfiguration(pid);      
      if(null!=cmdata){
        cmdata.delete();
      }
    }catch(Throwable t){
      // ignore
    }finally{
      bc.ungetService(ref);    
    }
    
  }
  

  
  /**
   * @param bundle
   */
  private final LogContextBundle getBundleLogContext(Bundle bundle) {
    // Runs getBundleLogContext0 with privileges; runtime exceptions and errors are rethrown
    // unchanged, and checked ones are wrapped with only their text.
    try{
      return (LogContextBundle)PrivilegedRunner.doPrivileged(null, this, 
          GET_BUNDLE_LOG_CONTEXT, 
          bundle);
    }catch(RuntimeException e){
      throw e;
    }catch(Error e){
      throw e;
    }catch(Exception e){
      throw new RuntimeException(e.toString());
    }      
  }
  
  
  private final synchronized LogContextBundle getBundleLogContext0(Bundle bundle) {
    Long bid = new Long(bundle.getBundleId());        
    LogContextBundle config = bundles.get(bid);
    
    // The first request for a bundle creates, registers and caches its context; later requests
    // return the same object.
    if (null == config) {
      config = new LogContextBundle(bundle);
      config.register(bc);
      bundles.put(bid, config);
    }
    return config;
  }
  

  /**
   * Selector passed to PrivilegedRunner and matched in dispatchPrivileged.
   */
  private final static int GET_BUNDLE_LOG_CONTEXT = 0;
  
  
  final public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception {
    switch(type){
      case GET_BUNDLE_LOG_CONTEXT : return  getBundleLogContext0((Bundle)arg1);
      // Unknown selectors return null.
      default:return null;
    }
  }
  
  
}
