/*
 * Checks that setupEnvironment writes the configuration's key/value pairs into a core-site.xml
 * inside its temp directory, and that a second call rewrites the file. It also checks that the
 * thread's context class loader can then find the file. After cleanUp the temp directory is gone,
 * and a later setupEnvironment creates a fresh one.
 */
package com.qualabex.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class DFConfigurationTest extends ConfigurationJobs
{
  @Test
  public void setupEnvironmentWritesAndRewritesCoreSite() throws Exception
  {
    DFConfiguration conf = new DFConfiguration();
    conf.setKeyValue("env.key", "first");
    // Before the first setupEnvironment no file has been written, so the getter returns null.
    assertNull(conf.getConfigFile());
    conf.setupEnvironment();
    File site = conf.getConfigFile();
    assertEquals("core-site.xml", site.getName());
    assertEquals(conf.getTempDirectory(), site.getParentFile());
    assertTrue(new String(Files.readAllBytes(site.toPath()), StandardCharsets.UTF_8).contains("<value>first</value>"));

    conf.setKeyValue("env.key", "second");
    conf.setupEnvironment();
    String content = new String(Files.readAllBytes(site.toPath()), StandardCharsets.UTF_8);
    assertTrue(content.contains("<value>second</value>"));
    assertFalse(content.contains("<value>first</value>"));
    // the thread's context class loader now finds it
    assertEquals(site.toURI().toURL(), Thread.currentThread().getContextClassLoader().getResource("core-site.xml"));

    File dir = conf.getTempDirectory();
    conf.cleanUp();
    assertFalse(dir.exists());
    assertNull(conf.getTempDirectory());
    conf.setupEnvironment();
    // A different directory shows that cleanUp cleared the old one rather than reusing its path.
    assertNotEquals(dir, conf.getTempDirectory());
    assertTrue(conf.getConfigFile().exists());
    conf.cleanUp();
  }
}
