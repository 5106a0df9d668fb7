/*
 * Checks that setupEnvironment writes the configuration entries into core-site.xml under the temp
 * directory, replacing the previous content on each call. A trace dump of class paths,
 * environment, system properties and configuration entries must reach the class's log4j logger
 * only at TRACE. cleanUp then removes the directory and clears the getter.
 */
package com.qualabex.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class DFConfigurationTest extends ConfigurationJobs {

  @Test
  public void setupEnvironmentWritesCoreSiteAndDumpsWhenTracing() throws Exception {
    StringWriter trace = new StringWriter();
    Logger logger = Logger.getLogger(DFConfiguration.class);
    // A writer-backed appender on the class's logger captures the dump, so the test can search it.
    logger.addAppender(new WriterAppender(new SimpleLayout(), trace));
    DFConfiguration conf = new DFConfiguration();
    conf.setKeyValue("env.key", "first");
    conf.setupEnvironment();
    // Before the level is raised, no configuration lines appear even though setupEnvironment ran.
    assertFalse(trace.toString().contains("(CFG)"));

    logger.setLevel(Level.TRACE);
    conf.setKeyValue("env.key", "second");
    conf.setupEnvironment();
    File site = conf.getConfigFile();
    assertEquals(new File(conf.getTempDirectory(), "core-site.xml"), site);
    String content = new String(Files.readAllBytes(site.toPath()), StandardCharsets.UTF_8);
    assertTrue(content.contains("<value>second</value>"));
    assertFalse(content.contains("<value>first</value>"));
    // the class path of each loader, the environment, the system properties and the configuration
    assertTrue(trace.toString().contains(conf.getTempDirectory().getAbsolutePath()));
    assertTrue(trace.toString().contains("(ENV) PATH= " + System.getenv("PATH")));
    assertTrue(trace.toString().contains("(PROP) java.version= " + System.getProperty("java.version")));
    // Each dump line is a tag, the name, "= " and the value, here with the rewritten value.
    assertTrue(trace.toString().contains("(CFG) env.key= second"));

    File dir = conf.getTempDirectory();
    conf.cleanUp();
    assertFalse(dir.exists());
    // cleanUp both deletes the directory and clears the field, so the getter returns null.
    assertNull(conf.getTempDirectory());
  }
}
