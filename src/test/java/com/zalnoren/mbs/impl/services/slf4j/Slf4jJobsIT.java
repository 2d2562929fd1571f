/*
 * The slf4j side of the bundle, run in an embedded Felix: start and stop, logging from another
 * bundle, levels, MetaType, the logging context, the console and a bundle's uninstall.
 */
package com.zalnoren.mbs.impl.services.slf4j;

import static com.zalnoren.mbs.impl.services.slf4j.Harness.await;
import static com.zalnoren.mbs.impl.services.slf4j.Harness.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.impl.services.slf4j.meta.AD;
import com.zalnoren.mbs.impl.services.slf4j.meta.OCD;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

public class Slf4jJobsIT {
  /**
   * Interface name of ConfigAdmin's ManagedService, used to find the registered PIDs.
   */
  private static final String MS = "org.osgi.service.cm.ManagedService";
  private Harness h;

  @Before
  public void start() throws Exception {
    h = new Harness();
  }

  @After
  public void stop() throws Exception {
    h.close();
  }

  @Test
  public void startRegistersTheServicesAndStopFallsBackToTheConsole() throws Exception {
    String[] services = { "org.osgi.service.log.LogService", "org.osgi.service.log.LogReaderService",
        "com.zalnoren.mbs.services.log.RemoteLogReader", "com.zalnoren.mbs.services.log.LogFilter" };
    for (String type : services) assertNotNull(type, h.bc.getAllServiceReferences(type, null));
    // Exactly three appenders are expected to be registered.
    assertEquals(3, h.bc.getAllServiceReferences("com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender", null).length);
    for (String pid : new String[] { "LogStackConfig", "FileLogAppender", "FrameworkLogAppender", "service.LogReaderFactory" }) {
      assertNotNull(pid, h.bc.getAllServiceReferences(MS, "(service.pid=com.zalnoren.mbs.impl.services.slf4j." + pid + ")"));
    }
    h.log("a", 3, "before stop");
    assertTrue(has(h.entries(), "probe|a|3|before stop|"));

    // Stopping the log bundle must unregister every service and ManagedService.
    h.log.stop();
    for (String type : services) assertNull(type, h.bc.getAllServiceReferences(type, null));
    assertNull(h.bc.getAllServiceReferences(MS, null));
    h.log("a", 3, "while stopped");
    // While stopped, the probe's logging is expected on standard output in the console format,
    // "INFO    [0] while stopped".
    assertTrue(h.out().contains("INFO    [0] while stopped"));

    // After a new start, entries must be recorded again.
    h.log.start();
    h.log("a", 3, "started again");
    assertTrue(has(h.entries(), "probe|a|3|started again|"));
  }

  @Test
  public void slf4jEntriesCarryBundleLoggerLevelMessageAndException() throws Exception {
    // The return value tells whether the level is on: info is on by default, debug is off.
    assertTrue(h.log("app", 3, "hello {} and {}", "x", Arrays.asList(1, 2)));
    assertFalse(h.log("app", 4, "hidden"));
    // A throwable given after the arguments is expected to become the entry's exception, leaving
    // "failed x" as the message.
    h.log("app", 1, "failed {}", "x", new Exception("boom"));
    List<String> entries = h.entries();
    assertTrue(entries.contains("probe|app|3|hello x and [1, 2]|null"));
    assertTrue(entries.contains("probe|app|1|failed x|java.lang.Exception: boom"));
    assertFalse(has(entries, "hidden"));
    assertTrue(h.err().contains("hello x and [1, 2]"));
  }

  @Test
  public void levelsComeFromTheBundleItsLoggersAndTheGlobalConfiguration() throws Exception {
    // level=4 sets the probe's bundle level, b=1 puts logger b at error, and c=-1 makes c inherit
    // level 4.
    h.config("log_probe.cfg", "level=4\nb=1\nc=-1\n");
    await("bundle level", () -> h.log("a", 4, "x"));
    assertFalse(h.log("a", 5, "x"));
    assertFalse(h.log("b", 2, "x"));
    assertTrue(h.log("b", 1, "x"));
    assertTrue(h.log("c", 4, "x"));
    h.config("com.zalnoren.mbs.impl.services.slf4j.LogStackConfig.cfg", "level=2\n");
    // A bundle level that is no number, with b inheriting, is expected to leave the global level 2
    // in force for a and b alike.
    h.config("log_probe.cfg", "level=loud\nb=-1\nc=-1\n");
    await("global level", () -> !h.log("b", 3, "x") && h.log("b", 2, "x") && !h.log("a", 3, "x"));
  }

  @Test
  public void metaTypeDescribesTheBundleLevelAndEachLogger() throws Exception {
    String options = "=[-1, 1, 2, 3, 4, 5]";
    // ConfigAdmin's first update, with no configuration, drops the names asked for before it.
    await("app", () -> h.log("app", 3, "x") && h.call("logService", 3, "through the logger named \"\"", false, false) == null
        && Arrays.asList("app" + options, "level" + options).equals(h.call("metatype", "log_probe")));
    // OCD built directly: addAttributeDefinition appends to the given array, making two
    // definitions under ALL.
    OCD ocd = new OCD("p", "n", "d", new AttributeDefinition[] { AD.newLogLevel("a", "a", "a") });
    ocd.addAttributeDefinition(AD.newLogLevel("b", "b", "b"));
    assertEquals(2, ocd.getAttributeDefinitions(ObjectClassDefinition.ALL).length);
  }

  @Test
  public void contextPutsPositionThreadMdcAndPlugInsIntoEachEntry() throws Exception {
    // Turns on the position and thread name in each entry's MDC.
    h.config("com.zalnoren.mbs.impl.services.slf4j.LogStackConfig.cfg", "lineNumbersEnabled=true\nthreadNamesEnabled=true\n");
    h.call("plugIn");
    h.call("mdc", "caller", "me");
    // The position must be the first frame outside the logging classes and slf4j, here the probe's
    // log method.
    await("position", () -> h.log("a", 3, "ctx") && h.entries().get(0).contains("position=com.zalnoren.mbs.probe.Probe.log(Probe.java:"));
    String entry = h.entries().get(0);
    // "caller=me" comes from the MDC and "enhanced=yes" from the probe's plug-in.
    assertTrue(entry, entry.contains("caller=me") && entry.contains("enhanced=yes")
        && entry.contains("threadName=" + Thread.currentThread().getName()));
    assertTrue(has((List<String>) h.call("heard"), "probe|a|3|ctx|"));
    // The probe's child threads are expected to see the parent's MDC value three times.
    assertEquals("parent parent parent", h.call("mdcInChild"));
  }

  @Test
  public void consoleMarkerAndTraceLoggersAlsoWriteToStdout() throws Exception {
    // Output with a marker and output of a logger at trace level are expected on standard output;
    // plain info is not.
    h.call("console", "marked");
    h.log("a", 3, "plain");
    h.config("log_probe.cfg", "t=5\n");
    await("trace", () -> h.log("t", 5, "traced"));
    String out = h.out();
    assertTrue(out, out.contains("marked") && out.contains("traced") && !out.contains("plain"));
  }

  @Test
  public void uninstallClosesTheContextAndDeletesTheConfiguration() throws Exception {
    Bundle other = h.install("probe2");
    other.start();
    // Asking probe2 for loggers must register exactly one ManagedService under its PID,
    // log_probe2.
    Harness.call(other, "loggers", 8);
    assertEquals(1, h.bc.getAllServiceReferences(MS, "(service.pid=log_probe2)").length);
    Harness.call(other, "log", "x", 3, "hi", new Object[0]);
    h.config("log_probe2.cfg", "level=4\n");
    await("configured", () -> (Boolean) Harness.call(other, "log", "x", 4, "x", new Object[0]));
    // Uninstalling must unregister that ManagedService and delete its configuration; both happen
    // asynchronously, hence the waits.
    other.uninstall();
    await("unregistered", () -> null == h.bc.getAllServiceReferences(MS, "(service.pid=log_probe2)"));
    await("deleted", () -> !(Boolean) h.call("configured", "log_probe2"));
  }
}
