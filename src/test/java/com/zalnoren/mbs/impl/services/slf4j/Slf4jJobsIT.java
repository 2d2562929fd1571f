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

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Slf4jJobsIT {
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
    assertEquals(3, h.bc.getAllServiceReferences("com.zalnoren.mbs.services.slf4j.spi.LogEntryAppender", null).length);
    for (String pid : new String[] { "LogStackConfig", "FileLogAppender", "FrameworkLogAppender", "service.LogReaderFactory" }) {
      assertNotNull(pid, h.bc.getAllServiceReferences(MS, "(service.pid=com.zalnoren.mbs.impl.services.slf4j." + pid + ")"));
    }
    h.log("a", 3, "before stop");
    assertTrue(has(h.entries(), "probe|a|3|before stop|"));

    h.log.stop();
    for (String type : services) assertNull(type, h.bc.getAllServiceReferences(type, null));
    assertNull(h.bc.getAllServiceReferences(MS, null));
    h.log("a", 3, "while stopped");
    assertTrue(h.out().contains("INFO    [0] while stopped"));

    h.log.start();
    h.log("a", 3, "started again");
    assertTrue(has(h.entries(), "probe|a|3|started again|"));
  }

  @Test
  public void slf4jEntriesCarryBundleLoggerLevelMessageAndException() throws Exception {
    assertTrue(h.log("app", 3, "hello {} and {}", "x", Arrays.asList(1, 2)));
    assertFalse(h.log("app", 4, "hidden"));
    h.log("app", 1, "failed {}", "x", new Exception("boom"));
    List<String> entries = h.entries();
    assertTrue(entries.contains("probe|app|3|hello x and [1, 2]|null"));
    assertTrue(entries.contains("probe|app|1|failed x|java.lang.Exception: boom"));
    assertFalse(has(entries, "hidden"));
    assertTrue(h.err().contains("hello x and [1, 2]"));
  }
}
