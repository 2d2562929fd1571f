/*
 * Test code that runs inside the framework as the bundle of a caller: the tests package this
 * folder into a bundle, and call these methods by reflection. They log through slf4j and
 * LogService, register enhancers and appenders, and read what the log services give back, as text.
 */
package com.zalnoren.mbs.probe;

import com.zalnoren.mbs.services.log.LogFilter;
import com.zalnoren.mbs.services.log.RemoteLogReader;
import com.zalnoren.mbs.services.slf4j.spi.Entry;
import com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender;
import com.zalnoren.mbs.services.slf4j.spi.LogEntryEnhancer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.MetaTypeInformation;
import org.osgi.service.metatype.MetaTypeService;
import org.osgi.service.metatype.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.MarkerFactory;

public final class Probe {
  /**
   * Every lookup and registration below goes through this one context, so services see this bundle
   * as the caller.
   */
  private static final BundleContext bc = FrameworkUtil.getBundle(Probe.class).getBundleContext();
  /** What the listener and the appender of this bundle received. */
  private static final List<String> heard = new CopyOnWriteArrayList<>();
  /**
   * One listener object is kept so that listen(false) removes the same instance that listen(true)
   * added. It shares the heard list with Appender, so heard() mixes entries from both.
   */
  private static final LogListener listener = e -> heard.add(show(e));

  /** Logs at the level (1 error to 5 trace) and returns whether the level is on. */
  public static boolean log(String name, int level, String format, Object[] args) {
    Logger log = LoggerFactory.getLogger(name);
    // Levels outside 1 to 4, including 0 and negatives, fall to trace; for example, level 7 logs
    // through trace and returns isTraceEnabled().
    switch (level) {
      case 1: log.error(format, args); return log.isErrorEnabled();
      case 2: log.warn(format, args); return log.isWarnEnabled();
      case 3: log.info(format, args); return log.isInfoEnabled();
      case 4: log.debug(format, args); return log.isDebugEnabled();
      default: log.trace(format, args); return log.isTraceEnabled();
    }
  }

  public static void console(String message) {
    // The entry carries the marker "console" on the logger "c", so a test can check how marked
    // entries are routed.
    LoggerFactory.getLogger("c").info(MarkerFactory.getMarker("console"), message);
  }

  public static void mdc(String key, String value) {
    MDC.put(key, value);
  }

  /** Puts k, edits a copy, lets a child thread read, change and clear k; returns what each saw. */
  public static String mdcInChild() throws InterruptedException {
    MDC.put("k", "parent");
    // The map returned here is edited and then dropped, so the returned text shows whether the
    // edit reached this thread's MDC.
    MDC.getCopyOfContextMap().put("k", "edited");
    String[] child = new String[1];
    // The child thread reads k before it sets or clears anything, so child[0] shows what the child
    // received from the parent.
    Thread thread = new Thread(() -> {
      child[0] = MDC.get("k");
      MDC.put("k", "child");
      MDC.clear();
    });
    thread.start();
    // The join makes child[0] set before it is read, and it also puts the child's put and clear
    // before the parent's reads.
    thread.join();
    // The result is the copied map's k, the current k, and then the child's first reading, joined
    // by single spaces.
    return MDC.getCopyOfContextMap().get("k") + " " + MDC.get("k") + " " + child[0];
  }

  /** Asks for a logger from n threads at once. */
  public static void loggers(int n) throws InterruptedException {
    // The latch holds each thread until all n have started, so the getLogger calls overlap. When n
    // is 0, no thread is made and the method returns at once.
    CountDownLatch go = new CountDownLatch(1);
    List<Thread> threads = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      threads.add(new Thread(() -> {
        try {
          go.await();
        } catch (InterruptedException e) {
          // An interrupted thread ends without asking for a logger.
          return;
        }
        LoggerFactory.getLogger("t");
      }));
      threads.get(i).start();
    }
    go.countDown();
    for (Thread thread : threads) thread.join();
  }

  public static void logService(int level, String message, boolean withRef, boolean withException) {
    // The same reference is passed as the entry's reference when withRef is true, so show adds
    // "|ref" and the LogService's service.id.
    ServiceReference ref = bc.getServiceReference(LogService.class.getName());
    ((LogService) bc.getService(ref)).log(withRef ? ref : null, level, message,
        withException ? new Exception("boom") : null);
  }

  /** Returns LogReaderService.getLog() as text. */
  public static List<String> entries() {
    return show(((LogReaderService) service(LogReaderService.class)).getLog());
  }

  public static void listen(boolean on) {
    LogReaderService reader = (LogReaderService) service(LogReaderService.class);
    if (on) reader.addLogListener(listener); else reader.removeLogListener(listener);
  }

  public static List<String> heard() {
    // The live list is returned, so entries that arrive later still appear in it.
    return heard;
  }

  public static List<String> byId(long id) {
    return show(((LogFilter) service(LogFilter.class)).getLogsById(id));
  }

  public static List<String> byTime(long t1, long t2) {
    return show(((LogFilter) service(LogFilter.class)).getLogsByTime(t1, t2));
  }

  /** Returns RemoteLogReader's getLogs(), or getLogsById(id) for an id from 0. */
  public static List<String> remoteLogs(long id) {
    RemoteLogReader reader = (RemoteLogReader) service(RemoteLogReader.class);
    // A negative id selects getLogs(). The returned array is wrapped as an Enumeration so it goes
    // through the same show path as the LogReaderService.
    return show(Collections.enumeration(Arrays.asList(id < 0 ? reader.getLogs() : reader.getLogsById(id))));
  }

  public static List<String> fileNames() throws IOException {
    String[] names = ((RemoteLogReader) service(RemoteLogReader.class)).getLogFileNames();
    List<String> ret = new ArrayList<>();
    // Only the last path element is kept and the names are sorted, so the result does not depend
    // on the log directory or its order.
    for (String name : names) ret.add(new File(name).getName());
    Collections.sort(ret);
    return ret;
  }

  public static byte[] file(String name, boolean compressed) throws IOException {
    RemoteLogReader reader = (RemoteLogReader) service(RemoteLogReader.class);
    // The compressed flag picks the two-argument getLogFile overload.
    try (InputStream in = compressed ? reader.getLogFile(name, true) : reader.getLogFile(name)) {
      return in.readAllBytes();
    }
  }

  /** Registers an enhancer and an appender, each beside one that fails. */
  public static void plugIn() {
    String enhancer = LogEntryEnhancer.class.getName(), appender = LogEntryAppender.class.getName();
    // Each kind gets one failing and one working service. A test can then check that the exception
    // from the first enhancer or appender does not stop the other; the working enhancer's MDC
    // entry shows up in show's MDC part.
    bc.registerService(enhancer, (LogEntryEnhancer) () -> { throw new IllegalStateException(); }, null);
    bc.registerService(enhancer, (LogEntryEnhancer) () -> MDC.put("enhanced", "yes"), null);
    bc.registerService(appender, new Appender(false), null);
    bc.registerService(appender, new Appender(true), null);
  }

  /** Returns the attribute ids and options of the pid's object class, or null. */
  public static List<String> metatype(String pid) {
    MetaTypeService metatype = (MetaTypeService) service(MetaTypeService.class);
    for (Bundle b : bc.getBundles()) {
      MetaTypeInformation info = metatype.getMetaTypeInformation(b);
      // Bundles without metatype information, or without this pid, are skipped. The first bundle
      // that lists the pid gives the answer.
      if (null == info || !Arrays.asList(info.getPids()).contains(pid)) continue;
      List<String> ret = new ArrayList<>();
      for (AttributeDefinition ad : info.getObjectClassDefinition(pid, null)
          .getAttributeDefinitions(ObjectClassDefinition.ALL)) {
        // ALL takes both required and optional attributes. An attribute without options shows as
        // "id=null", because that is what Arrays.toString gives for null.
        ret.add(ad.getID() + "=" + Arrays.toString(ad.getOptionValues()));
      }
      Collections.sort(ret);
      return ret;
    }
    return null;
  }

  public static boolean configured(String pid) throws Exception {
    // listConfigurations returns null when no configuration matches the filter, so false means the
    // pid has none.
    return null != ((ConfigurationAdmin) service(ConfigurationAdmin.class)).listConfigurations("(service.pid=" + pid + ")");
  }

  /** Registers a service, modifies and unregisters it. */
  public static void serviceEvents() {
    // Registering, setting properties and unregistering raise the REGISTERED, MODIFIED and
    // UNREGISTERING service events in that order.
    ServiceRegistration reg = bc.registerService(Runnable.class.getName(), (Runnable) () -> { }, null);
    reg.setProperties(new Hashtable<>(Collections.singletonMap("k", "v")));
    reg.unregister();
  }

  private static Object service(Class<?> type) {
    ServiceReference<?> ref = bc.getServiceReference(type.getName());
    // Returns null when no service of the type is registered.
    return null == ref ? null : bc.getService(ref);
  }

  /** bundle|logger|level|message|exception[|ref id][|mdc] */
  static String show(LogEntry e) {
    // A null bundle shows as "-", and a logger name appears only for Entry instances. For example,
    // an INFO entry "hi" from logger "a" in bundle "p" shows as "p|a|3|hi|null".
    String ret = (null == e.getBundle() ? "-" : e.getBundle().getSymbolicName()) + '|'
        + (e instanceof Entry ? ((Entry) e).getName() : "") + '|' + e.getLevel() + '|' + e.getMessage() + '|'
        + e.getException();
    if (null != e.getServiceReference()) ret += "|ref" + e.getServiceReference().getProperty("service.id");
    // The copy into a TreeMap sorts the MDC keys, so the text stays the same whatever order the
    // map has, e.g. "|{enhanced=yes, k=v}".
    if (e instanceof Entry && null != ((Entry) e).getMDCPropertyMap()) ret += "|" + new TreeMap(((Entry) e).getMDCPropertyMap());
    return ret;
  }

  private static List<String> show(Enumeration<?> entries) {
    List<String> ret = new ArrayList<>();
    while (entries.hasMoreElements()) ret.add(show((LogEntry) entries.nextElement()));
    return ret;
  }

  /** Records each entry, or fails on each. */
  static final class Appender implements LogEntryAppender {
    private final boolean fail;

    Appender(boolean fail) {
      this.fail = fail;
    }

    public void append(Entry event, org.slf4j.Marker marker) {
      // A failing appender throws before it records anything, so only the non-failing appender
      // adds to heard.
      if (fail) throw new IllegalStateException();
      heard.add(show(event));
    }

    public File[] getLogFiles() {
      // This appender has no log files, so it returns null.
      return null;
    }
  }
}
