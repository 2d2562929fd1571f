/*
 * The log services and appenders of the bundle, run in an embedded Felix: LogService,
 * LogReaderService, LogFilter, RemoteLogReader, the file and framework appenders, the events and
 * the history cap.
 */
package com.zalnoren.mbs.impl.services.slf4j;

import static com.zalnoren.mbs.impl.services.slf4j.Harness.await;
import static com.zalnoren.mbs.impl.services.slf4j.Harness.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleListener;

import com.zalnoren.mbs.impl.services.slf4j.service.LogServiceFactory;

public class LogServicesIT {
  /**
   * The configuration PIDs of the bundle's components share this prefix, so a test names a file as
   * PID plus the component's name plus ".cfg" or ".config", e.g. PID + "FileLogAppender.cfg".
   */
  private static final String PID = "com.zalnoren.mbs.impl.services.slf4j.";
  private Harness h;

  /**
   * Each test gets its own Harness, that is a fresh framework, cache and config folder, so no
   * configuration or recorded entry carries over from one test to the next.
   */
  @Before
  public void start() throws Exception {
    h = new Harness();
  }

  @After
  public void stop() throws Exception {
    // Stops the framework and puts System.out and System.err back; it runs after a failing test
    // too.
    h.close();
  }

  @Test
  public void logServiceEntriesBelongToTheCallerAndObeyItsLevel() throws Exception {
    // Entries made through LogService are expected with an empty logger field, e.g.
    // "probe||3|plain|null"; with both flags true the entry is expected to carry the exception and
    // a service reference.
    h.call("logService", 3, "plain", false, false);
    h.call("logService", 2, "with both", true, true);
    h.call("logService", 4, "debug", false, false);
    List<String> entries = h.entries();
    assertTrue(entries.contains("probe||3|plain|null"));
    assertTrue(has(entries, "probe||2|with both|java.lang.Exception: boom|ref"));
    // Level 4 is expected to be dropped under the default level until log_probe.cfg raises the
    // probe's bundle level to 4.
    assertFalse(has(entries, "|debug|"));
    h.config("log_probe.cfg", "level=4\n");
    // FileInstall and ConfigAdmin apply the file on their own threads, so each attempt logs again
    // until one is recorded.
    await("debug", () -> {
      h.call("logService", 4, "debug", false, false);
      return h.entries().contains("probe||4|debug|null");
    });
    // A second bundle built from the same probe classes must see its entries carry its own name,
    // "probe2".
    Bundle other = h.install("probe2");
    other.start();
    Harness.call(other, "logService", 3, "other", false, false);
    assertTrue(h.entries().contains("probe2||3|other|null"));
  }

  @Test
  public void logReaderGivesNewestFirstAndFeedsListeners() throws Exception {
    h.call("listen", true);
    h.log("a", 3, "first");
    h.log("a", 3, "second");
    List<String> entries = h.entries();
    int second = entries.indexOf("probe|a|3|second|null");
    // The index of "second" must be found and lie before that of "first": the reader lists newest
    // first.
    assertTrue(0 <= second && second < entries.indexOf("probe|a|3|first|null"));
    // Listeners may be called on another thread, hence the wait.
    await("heard", () -> ((List<String>) h.call("heard")).contains("probe|a|3|second|null"));
    h.call("listen", false);
    h.log("a", 3, "third");
    // The missing entry can only be checked after waiting, so any late delivery has had 200 ms to
    // arrive.
    Thread.sleep(200);
    assertFalse(has((List<String>) h.call("heard"), "third"));
  }

  @Test
  public void logFilterSelectsByBundleAndByTime() throws Exception {
    h.log("a", 3, "early");
    // The pause puts t1 after the time of "early", so "early" falls outside the range [t1, now]
    // and "late" inside it.
    Thread.sleep(20);
    long t1 = System.currentTimeMillis();
    h.log("a", 3, "late");
    List<String> byId = (List<String>) h.call("byId", h.probe.getBundleId());
    assertTrue(has(byId, "early") && byId.stream().allMatch(e -> e.startsWith("probe|")));
    List<String> byTime = (List<String>) h.call("byTime", t1, System.currentTimeMillis());
    assertTrue(has(byTime, "late") && !has(byTime, "early"));
  }

  @Test
  public void remoteLogReaderServesEntriesAndTheAppendersFiles() throws Exception {
    // maxFileSize=300 with maxBackupCount=2 and entriesThreshold=1 makes a few lines enough to
    // rotate.
    h.config(PID + "FileLogAppender.cfg", "enabled=true\nlogsDir=" + new File(h.dir, "logs")
        + "\nmaxFileSize=300\nmaxBackupCount=2\nentriesThreshold=1\n");
    List<String> names = Arrays.asList("logs.txt", "logs.txt.1.gz", "logs.txt.2.gz");
    // Logs again each round until the reported names are exactly the current file and two gzip
    // backups.
    await("rotated", () -> h.log("a", 3, "a line long enough to fill the file") && names.equals(h.call("fileNames")));
    assertTrue(has((List<String>) h.call("remoteLogs", -1L), "probe|a|3|a line"));
    // Bundle id 0 is the system bundle, so only its entries, named org.apache.felix.framework, may
    // come back.
    assertTrue(((List<String>) h.call("remoteLogs", 0L)).stream().allMatch(e -> e.startsWith("org.apache.felix.framework|")));
    // Asked unpacked, the .gz backup must come back as plain text; asked packed, it must be gzip
    // that the test can unpack.
    assertTrue(new String((byte[]) h.call("file", new File(h.dir, "logs/logs.txt.2.gz").getPath(), false)).contains("a line long enough"));
    byte[] packed = (byte[]) h.call("file", new File(h.dir, "logs/logs.txt.1.gz").getPath(), true);
    assertTrue(new String(new GZIPInputStream(new ByteArrayInputStream(packed)).readAllBytes()).contains("a line"));
    // A name that is not among the appenders' files must be refused with FileNotFoundException.
    try {
      h.call("file", "other.txt", false);
      fail();
    } catch (FileNotFoundException e) {
      // not served
    }
  }

  @Test
  public void fileAppenderFormatsSkipsExceptionsAndStops() throws Exception {
    File file = new File(h.dir, "logs/logs.txt");
    // In a ".config" file B"true" is a Boolean, I"100" an Integer and I["1"] an int array, here
    // skipping exceptions at level 1.
    String config = PID + "FileLogAppender.config", common = "enabled=B\"true\"\nlogsDir=\"" + file.getParent()
        + "\"\ntimeThreshold=I\"100\"\nmdcEnabled=B\"true\"\nskipExceptions=I[\"1\"]\n";
    // The probe's Upper formatter is expected to upper-case every line, so "warned" shows up as
    // "WARNED".
    h.config(config, common + "customFormatter=\"com.zalnoren.mbs.probe.Upper\"\n");
    h.call("mdc", "k", "v");
    await("written", () -> h.log("a", 2, "warned", new Exception("boom")) && file.exists()
        && new String(Files.readAllBytes(file.toPath())).contains("WARNED"));
    h.log("a", 1, "failed", new Exception("skipped"));
    // With a formatter class that cannot be loaded, lines must still be written and still
    // upper-cased, as "STILL" shows.
    h.config(config, common + "customFormatter=\"no.Such\"\n");
    await("kept", () -> h.log("a", 3, "still") && new String(Files.readAllBytes(file.toPath())).contains("STILL"));
    String text = new String(Files.readAllBytes(file.toPath()));
    // The MDC is expected as "{K=V}", the warning's exception is written and the level-1 exception
    // "skipped" is not.
    assertTrue(text, text.contains("{K=V}") && text.contains("EXCEPTION: BOOM") && !text.contains("SKIPPED"));
    h.config(config, "enabled=B\"false\"\n");
    // Disabling has no sign to wait for, so fixed pauses let the change and any late write take
    // place.
    Thread.sleep(500);
    h.log("a", 3, "gone");
    Thread.sleep(300);
    assertFalse(new String(Files.readAllBytes(file.toPath())).contains("GONE"));
  }

  @Test
  public void frameworkAppenderWritesToTheHostLog() throws Exception {
    String config = PID + "FrameworkLogAppender.config";
    h.config(config, "mdcEnabled=B\"true\"\nskipExceptions=I[\"1\"]\n");
    h.call("mdc", "k", "v");
    // The MDC is expected on the line after the message, indented with a tab.
    await("mdc", () -> h.log("a", 2, "warned") && h.err().contains("warned\n\t{k=v}"));
    h.log("a", 1, "failed", new Exception("skipped"));
    assertTrue(h.err().contains("failed") && !h.err().contains("skipped"));
    h.config(config, "enabled=B\"false\"\n");
    await("off", () -> {
      // A new message each round, so a line written before the appender went off cannot keep the
      // check failing.
      String gone = "gone " + System.nanoTime();
      return h.log("a", 3, gone) && !h.err().contains(gone);
    });
  }

  @Test
  public void frameworkBundleAndServiceEventsBecomeEntries() throws Exception {
    // Level 4 is needed for the MODIFIED service events, which are expected at level 4; the others
    // come at level 3.
    h.config(PID + "LogStackConfig.cfg", "level=4\n");
    await("debug", () -> h.log("a", 4, "x"));
    h.call("serviceEvents");
    Bundle other = h.install("probe2");
    other.start();
    other.stop();
    // A listener that throws makes the framework report an error, expected as a level-1
    // FrameworkEvent entry.
    h.bc.addBundleListener((BundleListener) e -> { throw new IllegalStateException("listener"); });
    other.start();
    List<String> entries = h.entries();
    for (String event : new String[] { "REGISTERED", "MODIFIED", "UNREGISTERING" }) {
      String level = "|" + (event.equals("MODIFIED") ? 4 : 3) + "|Service #";
      assertTrue(event, entries.stream().anyMatch(e -> e.contains(level) && e.contains("[java.lang.Runnable] (bundle: " + h.probe.getBundleId() + ") " + event)));
    }
    long id = other.getBundleId();
    for (String event : new String[] { "INSTALLED", "STARTED", "STOPPED" }) {
      // Bundle events are expected under the bundle they concern, with LogServiceFactory's class
      // name as logger, and may arrive late.
      await(event, () -> has(h.entries(), "probe2|" + LogServiceFactory.class.getName() + "|3|Bundle #" + id + " - \"probe2\": " + event));
    }
    await("error", () -> has(h.entries(), "|1|FrameworkEvent ERROR|java.lang.IllegalStateException: listener"));
  }

  @Test
  public void historyKeepsTheNewestEntriesUpToMaxEntryCount() throws Exception {
    // With maxEntryCount=3, logging "one" until the history holds exactly three copies shows the
    // older entries dropped.
    h.config(PID + "service.LogReaderFactory.cfg", "maxEntryCount=3\n");
    List<String> ones = Collections.nCopies(3, "probe|a|3|one|null");
    await("capped", () -> h.log("a", 3, "one") && h.entries().equals(ones));
    for (String message : new String[] { "two", "three", "four" }) h.log("a", 3, message);
    // Three more entries push out every "one"; the three newest remain, newest first.
    assertEquals(Arrays.asList("probe|a|3|four|null", "probe|a|3|three|null", "probe|a|3|two|null"), h.entries());
  }
}
