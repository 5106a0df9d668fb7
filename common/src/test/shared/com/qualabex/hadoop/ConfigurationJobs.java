/*
 * Two tests check DFConfiguration from a caller's side. The first loads keys from an XML stream, a
 * local file, a path that starts with two backslashes and a direct set, then reads them back
 * through several getters. The second sets old and new address keys in turn to show which key wins
 * for each web address. The xml and stream helpers come from TestHosts through the static import.
 */
package com.qualabex.hadoop;

import static com.qualabex.hadoop.TestHosts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration jobs that the three parts offer alike. This source is compiled into each
 * part's tests (see the parent pom), so it runs through that part's own DFConfiguration; each
 * part's DFConfigurationTest extends it.
 */
public abstract class ConfigurationJobs
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void readsStreamLocalFileAndSharePath() throws Exception
  {
    DFConfiguration conf = new DFConfiguration(stream(xml("from.stream", "1")), 16);
    File local = tmp.newFile("site.xml");
    Files.write(local.toPath(), xml("from.file", "2").getBytes(StandardCharsets.UTF_8));
    conf.addResourceFile(local.getPath());
    // Java treats this as a share-style path. Where backslash is not a separator, it is an
    // ordinary file in the working directory whose name starts with two backslashes.
    File share = new File("\\\\share_site.xml");
    Files.write(share.toPath(), xml("from.share", "3").getBytes(StandardCharsets.UTF_8));
    conf.addResourceFile(share.getPath());
    conf.setKeyValue("from.set", "4");

    assertEquals("1", conf.getValue("from.stream"));
    assertEquals("2", conf.getValue("from.file"));
    assertEquals("3", conf.getValue("from.share"));
    // The two-argument getValue returns the stored value when the key is set. It falls back to the
    // default only for an unset key, as the next line shows.
    assertEquals("4", conf.getValue("from.set", "default"));
    assertEquals("default", conf.getValue("not.there", "default"));
    assertNull(conf.getValue("not.there"));
    // getProperties also holds keys loaded from added files, not only those set directly.
    assertEquals("3", conf.getProperties().getProperty("from.share"));
    assertTrue(conf.isPropertySet("from.file"));
    assertFalse(conf.isPropertySet("not.there"));
    conf.cleanUp();
  }

  @Test
  public void webAddressesPreferNewKeysAndHttpOverIpc() throws Exception
  {
    DFConfiguration conf = new DFConfiguration();
    // With no keys set, all three address getters return null rather than a built default.
    assertNull(conf.getDFSHTTPAddress());
    assertNull(conf.getDFSSecHTTPAddress());
    assertNull(conf.getJobTrackerHTTPAddress());

    conf.setKeyValue("dfs.http.address", "old-nn:50070");
    conf.setKeyValue("dfs.secondary.http.address", "old-snn:50090");
    assertEquals("old-nn:50070", conf.getDFSHTTPAddress());
    assertEquals("old-snn:50090", conf.getDFSSecHTTPAddress());
    // The key named by HTTP_DFS_KEY wins over dfs.http.address even while the old key is still
    // set.
    conf.setKeyValue(DFConfiguration.HTTP_DFS_KEY, "nn:9870");
    conf.setKeyValue(DFConfiguration.HTTP_DFS_SEC_KEY, "snn:9868");
    assertEquals("nn:9870", conf.getDFSHTTPAddress());
    assertEquals("snn:9868", conf.getDFSSecHTTPAddress());

    conf.setKeyValue("mapred.job.tracker", "old-jt");
    // With only an IPC address, the getter keeps the host and puts port 50030 after it. So old-jt
    // becomes old-jt:50030, and later jt:8021 becomes jt:50030, which shows
    // mapreduce.jobtracker.address outranks mapred.job.tracker.
    assertEquals("old-jt:50030", conf.getJobTrackerHTTPAddress());
    conf.setKeyValue("mapreduce.jobtracker.address", "jt:8021");
    assertEquals("jt:50030", conf.getJobTrackerHTTPAddress());
    conf.setKeyValue("mapred.job.tracker.http.address", "old-jt:50031");
    // An explicit HTTP address beats any IPC address, and HTTP_JT_PROPERTY_KEY in turn beats
    // mapred.job.tracker.http.address.
    assertEquals("old-jt:50031", conf.getJobTrackerHTTPAddress());
    conf.setKeyValue(DFConfiguration.HTTP_JT_PROPERTY_KEY, "jt:50032");
    assertEquals("jt:50032", conf.getJobTrackerHTTPAddress());
  }
}
