/*
 * Test helper: starts an embedded Felix on a fresh cache with the bundles that start.sh runs
 * (target/run/bundle, then this bundle) and a probe bundle made from the test classes in
 * com.zalnoren.mbs.probe. FileInstall watches a config folder of its own. Standard output and
 * error are captured while it runs.
 */
package com.zalnoren.mbs.impl.services.slf4j;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

final class Harness implements AutoCloseable {
  private static final PrintStream OUT = System.out, ERR = System.err;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
  final File dir;
  private final Framework framework;
  final BundleContext bc;
  final Bundle log;
  final Bundle probe;

  Harness() throws Exception {
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(err, true));
    dir = Files.createTempDirectory(new File("target").toPath(), "felix").toFile().getAbsoluteFile();
    new File(dir, "config").mkdirs();
    Map<String, String> props = new HashMap<>();
    props.put(Constants.FRAMEWORK_STORAGE, new File(dir, "cache").getPath());
    props.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    props.put("felix.fileinstall.dir", new File(dir, "config").getPath());
    props.put("felix.fileinstall.poll", "50");
    props.put("felix.fileinstall.noInitialDelay", "true");
    // Else a late save of the previous configuration can overwrite the file a test has just written.
    props.put("felix.fileinstall.enableConfigSave", "false");
    framework = new FrameworkFactory().newFramework(props);
    framework.start();
    bc = framework.getBundleContext();
    List<Bundle> bundles = new ArrayList<>();
    File[] jars = new File("target/run/bundle").listFiles();
    Arrays.sort(jars);
    for (File jar : jars) bundles.add(bc.installBundle(jar.toURI().toString()));
    bundles.add(log = bc.installBundle(new File("target/com.zalnoren.mbs.services.slf4j.jar").toURI().toString()));
    bundles.add(probe = install("probe"));
    for (Bundle b : bundles) b.start();
  }

  /** Installs a bundle of the given symbolic name holding the probe classes. */
  Bundle install(String name) throws Exception {
    Manifest mf = new Manifest();
    Attributes a = mf.getMainAttributes();
    a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    a.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
    a.putValue(Constants.BUNDLE_SYMBOLICNAME, name);
    a.putValue(Constants.EXPORT_PACKAGE, "com.zalnoren.mbs.probe");
    a.putValue(Constants.IMPORT_PACKAGE, "org.osgi.framework,org.osgi.service.cm,org.osgi.service.log,"
        + "org.osgi.service.metatype,org.slf4j,com.zalnoren.mbs.services.log,"
        + "com.zalnoren.mbs.services.slf4j.spi,com.zalnoren.util.log");
    File jar = new File(dir, name + ".jar");
    try (JarOutputStream zip = new JarOutputStream(new FileOutputStream(jar), mf)) {
      for (File f : new File("target/test-classes/com/zalnoren/mbs/probe").listFiles()) {
        zip.putNextEntry(new JarEntry("com/zalnoren/mbs/probe/" + f.getName()));
        Files.copy(f.toPath(), zip);
      }
    }
    return bc.installBundle(jar.toURI().toString());
  }

  /** Calls the static method of the probe class in the probe bundle. */
  Object call(String method, Object... args) throws Exception {
    return call(probe, method, args);
  }

  /** Calls the static method of the probe class in the given bundle. */
  static Object call(Bundle bundle, String method, Object... args) throws Exception {
    for (Method m : bundle.loadClass("com.zalnoren.mbs.probe.Probe").getMethods()) {
      if (m.getName().equals(method)) {
        try {
          return m.invoke(null, args);
        } catch (InvocationTargetException e) {
          throw (Exception) e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(method);
  }

  /** Logs through slf4j in the probe bundle; returns whether the level is on. */
  boolean log(String logger, int level, String format, Object... args) throws Exception {
    return (Boolean) call("log", logger, level, format, args);
  }

  @SuppressWarnings("unchecked")
  List<String> entries() throws Exception {
    return (List<String>) call("entries");
  }

  /**
   * Writes a configuration file for FileInstall: "<pid>.cfg", or "<pid>.config" for typed values.
   * It is written beside the folder and moved in whole, so FileInstall never reads it half written.
   */
  void config(String file, String text) throws Exception {
    File written = new File(dir, file);
    Files.write(written.toPath(), text.getBytes("UTF-8"));
    Files.move(written.toPath(), new File(dir, "config/" + file).toPath(), StandardCopyOption.ATOMIC_MOVE);
  }

  String out() {
    return out.toString();
  }

  String err() {
    return err.toString();
  }

  /** Waits up to ten seconds for the condition. */
  static void await(String what, Callable<Boolean> condition) throws Exception {
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      if (condition.call()) return;
    }
    fail("timed out: " + what);
  }

  /** Whether one of the lines contains the text. */
  static boolean has(List<String> lines, String text) {
    return lines.stream().anyMatch(line -> line.contains(text));
  }

  public void close() throws Exception {
    framework.stop();
    framework.waitForStop(10000);
    System.setOut(OUT);
    System.setErr(ERR);
  }
}
