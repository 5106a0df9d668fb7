/*
 * Runs DFHDFS operations against one MiniDFSCluster shared by every test in the class.
 * startCluster boots it in a class-level temporary folder, builds a DFConfiguration from the
 * cluster's client XML, and wraps it in one DFHDFS. stopCluster cleans up the configuration, then
 * shuts the cluster down. The cluster's contents persist between tests, so each test works under
 * its own HDFS directory (/ops, /ren, /copy, /closing). Results are read back through DFHDFS
 * itself, so each check covers both the writing and the reading method.
 */
package com.qualabex.hadoop;

import static com.qualabex.hadoop.TestHosts.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HDFS jobs that the three parts offer alike, against a mini cluster. This source is compiled
 * into each part's tests (see the parent pom), so it runs through that part's own DFConfiguration
 * and DFHDFS; each part's DFHDFSTest extends it.
 */
public abstract class HDFSJobs
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  /**
   * These are static so one cluster and one client serve all test instances; startCluster sets
   * them before any test runs.
   */
  protected static MiniDFSCluster cluster;
  protected static DFConfiguration conf;
  protected static DFHDFS hdfs;

  @BeforeClass
  public static void startCluster() throws Exception
  {
    cluster = TestHosts.startHdfs(tmp.newFolder());
    // The client configuration is built from the running cluster, so the cluster must start first.
    conf = new DFConfiguration(TestHosts.clientXmlStream(cluster), 2048);
    hdfs = new DFHDFS(conf);
  }

  @AfterClass
  public static void stopCluster() throws Exception
  {
    conf.cleanUp();
    cluster.shutdown();
  }

  @Test
  public void fileOperations() throws Exception
  {
    assertTrue(hdfs.mkdir("/ops/dir"));
    hdfs.writeFile(stream("hello"), "/ops/dir/a.txt", 1024);
    // createFile does not overwrite: creating a path that already exists throws IOException.
    assertThrows(IOException.class, () -> hdfs.createFile("/ops/dir/a.txt", 1024));
    OutputStream out = hdfs.createFile("/ops/dir/b.txt", 1024);
    out.write("xyz".getBytes(StandardCharsets.UTF_8));
    out.close();
    // append adds to the end of the file, taking a.txt from hello (5 bytes) to hello world (11
    // bytes), which the stat below checks.
    out = hdfs.append("/ops/dir/a.txt", 1024);
    out.write(" world".getBytes(StandardCharsets.UTF_8));
    out.close();

    assertEquals("hello world", text(hdfs.readHDFSFile("/ops/dir/a.txt", 1024)));
    assertTrue(hdfs.exists("/ops/dir/a.txt"));
    assertFalse(hdfs.exists("/ops/none"));

    // The stat array is read by position: [0] is the name, [2] the length as a long (11 after the
    // append), [3] a positive Double, [4] the kind identifier and [5] permission bits. [1] is an
    // int equal to 5 here.
    Object[] stat = hdfs.getFileStat("/ops/dir/a.txt");
    assertEquals("a.txt", stat[0]);
    assertEquals(5, stat[1]);
    assertEquals(11L, stat[2]);
    assertTrue((Double) stat[3] > 0);
    assertEquals(DFHDFS.IDENTIFIER_FILE, stat[4]);
    // rw-r--r--
    assertEquals(DFHDFS.READ | DFHDFS.WRITE, stat[5]);
    assertEquals(DFHDFS.IDENTIFIER_DIRECTORY, hdfs.getFileStat("/ops/dir")[4]);

    hdfs.mkdir("/ops/dir/sub");
    // /ops/dir now holds a.txt, b.txt and sub. Each listing entry is a stat array, with sub last
    // here. Listing a file, not a directory, gives an empty array.
    Object[] listing = hdfs.listDirectoryFiles("/ops/dir");
    assertEquals(3, listing.length);
    assertEquals("a.txt", ((Object[]) listing[0])[0]);
    assertEquals(DFHDFS.IDENTIFIER_DIRECTORY, ((Object[]) listing[2])[4]);
    assertEquals(0, hdfs.listDirectoryFiles("/ops/dir/a.txt").length);
    // files only, in listing order
    assertEquals("hello worldxyz", text(hdfs.readHDFSDirectory("/ops/dir", 1024)));
    // A missing directory raises FileNotFoundException, not a generic IOException.
    assertThrows(FileNotFoundException.class, () -> hdfs.readHDFSDirectory("/ops/none", 1024));

    // The working directory is a full URI: the cluster URI, then /user/, then the Hadoop user's
    // short name.
    assertEquals(cluster.getURI() + "/user/" + conf.getHadoopUser().getShortUserName(), hdfs.getWorkingDirectory());
    assertTrue(hdfs.delete("/ops/dir/b.txt"));
    assertFalse(hdfs.exists("/ops/dir/b.txt"));
    // Deleting a path that is already gone returns false instead of throwing.
    assertFalse(hdfs.delete("/ops/dir/b.txt"));
  }

  @Test
  public void renameAndItsErrors() throws Exception
  {
    hdfs.mkdir("/ren");
    hdfs.writeFile(stream("1"), "/ren/one", 1024);
    hdfs.writeFile(stream("2"), "/ren/two", 1024);
    hdfs.rename("/ren/one", "/ren/uno");
    assertFalse(hdfs.exists("/ren/one"));
    assertEquals("1", text(hdfs.readHDFSFile("/ren/uno", 1024)));

    // Renaming a missing source throws DFHDFSException with the source path in its message. The
    // other two failures are checked only as IOException by message text.
    DFHDFSException missing = assertThrows(DFHDFSException.class, () -> hdfs.rename("/ren/one", "/ren/x"));
    assertTrue(missing.getMessage().contains("/ren/one"));
    IOException exists = assertThrows(IOException.class, () -> hdfs.rename("/ren/uno", "/ren/two"));
    assertTrue(exists.getMessage(), exists.getMessage().contains("already exists"));
    IOException noDir = assertThrows(IOException.class, () -> hdfs.rename("/ren/uno", "/nodir/uno"));
    assertTrue(noDir.getMessage(), noDir.getMessage().contains("target directory /nodir"));
    // The refused rename onto /ren/two left that file's content untouched.
    assertEquals("2", text(hdfs.readHDFSFile("/ren/two", 1024)));
  }

  @Test
  public void localCopies() throws Exception
  {
    File local = tmp.newFile("in.txt");
    Files.write(local.toPath(), "first".getBytes(StandardCharsets.UTF_8));
    // The first call (false, true) keeps in.txt. The second (true, true) overwrites the HDFS copy
    // and removes the local file, as the assertFalse shows.
    hdfs.copyFromLocal(false, true, local.getPath(), "/copy/in.txt");
    Files.write(local.toPath(), "second".getBytes(StandardCharsets.UTF_8));
    hdfs.copyFromLocal(true, true, local.getPath(), "/copy/in.txt");
    assertFalse(local.exists());
    assertEquals("second", text(hdfs.readHDFSFile("/copy/in.txt", 1024)));

    // a share path, staged through a temp directory
    File share = new File("\\\\share_in.txt");
    Files.write(share.toPath(), "shared".getBytes(StandardCharsets.UTF_8));
    // Overwrite false still succeeds on a new target. The later call with true first removes the
    // share file.
    hdfs.copyFromLocal(false, false, share.getPath(), "/copy/shared.txt");
    assertEquals("shared", text(hdfs.readHDFSFile("/copy/shared.txt", 1024)));
    hdfs.copyFromLocal(true, true, share.getPath(), "/copy/shared.txt");
    assertFalse(share.exists());

    File plain = new File(tmp.getRoot(), "plain.txt");
    hdfs.copyToLocal(false, true, "/copy/in.txt", plain.getPath());
    // Overwrite false onto an existing local file throws and keeps its old content. The
    // four-argument form writes no .crc file beside the target; the five-argument form with true
    // does.
    assertThrows(IOException.class, () -> hdfs.copyToLocal(false, false, "/copy/shared.txt", plain.getPath()));
    assertEquals("second", new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8));
    assertFalse(new File(tmp.getRoot(), ".plain.txt.crc").exists());
    File withCrc = new File(tmp.getRoot(), "crc.txt");
    hdfs.copyToLocal(false, true, "/copy/in.txt", withCrc.getPath(), true);
    assertThrows(IOException.class, () -> hdfs.copyToLocal(false, false, "/copy/shared.txt", withCrc.getPath(), true));
    assertEquals("second", new String(Files.readAllBytes(withCrc.toPath()), StandardCharsets.UTF_8));
    assertTrue(withCrc.exists());
    assertTrue(new File(tmp.getRoot(), ".crc.txt.crc").exists());

    // a whole directory to a share path
    File shareDir = new File("\\\\share_dir");
    // Copying the /copy directory creates shareDir, with each file under its HDFS name.
    hdfs.copyToLocal(false, true, "/copy", shareDir.getPath());
    assertArrayEquals("second".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(shareDir, "in.txt").toPath()));

    File shareOut = new File("\\\\share_out.txt");
    // With true first, /copy/shared.txt is removed from HDFS once copied. Overwrite false then
    // refuses to replace the share file.
    hdfs.copyToLocal(true, true, "/copy/shared.txt", shareOut.getPath());
    assertArrayEquals("shared".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(shareOut.toPath()));
    assertFalse(hdfs.exists("/copy/shared.txt"));
    assertThrows(IOException.class, () -> hdfs.copyToLocal(false, false, "/copy/in.txt", shareOut.getPath()));
    assertArrayEquals("shared".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(shareOut.toPath()));
  }

  @Test
  public void closeClosesTheFileSystems() throws Exception
  {
    // A separate configuration and DFHDFS are used, so closing them leaves the shared hdfs usable
    // by the other tests.
    DFConfiguration other = new DFConfiguration(TestHosts.clientXmlStream(cluster), 2048);
    DFHDFS otherHdfs = new DFHDFS(other);
    assertTrue(otherHdfs.mkdir("/closing"));
    otherHdfs.close();
    // After close, calls fail with an IOException whose message mentions closed.
    IOException closed = assertThrows(IOException.class, () -> otherHdfs.exists("/closing"));
    assertTrue(closed.getMessage(), closed.getMessage().contains("closed"));
    other.cleanUp();
  }
}
