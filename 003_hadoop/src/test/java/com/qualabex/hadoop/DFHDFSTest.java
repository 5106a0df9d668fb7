/*
 * Runs against the HDFS cluster from HDFSJobs. It reads through a seekable stream and resolves
 * file systems by path scheme and authority from a second configuration. It also checks that a
 * remote user name makes that user the owner of the files it writes.
 */
package com.qualabex.hadoop;

import static com.qualabex.hadoop.TestHosts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.Test;

public class DFHDFSTest extends HDFSJobs {
  @Test
  public void seekableRead() throws Exception {
    hdfs.writeFile(stream("hello world"), "/seek.txt", 1024);
    FSDataInputStream seekable = hdfs.readHDFSFileOptimized("/seek.txt", 1024);
    // Skipping the first six bytes of "hello world" leaves "world".
    seekable.seek(6);
    assertEquals("world", text(seekable));
  }

  @Test
  public void fileSystemsBySchemeAndCleanUp() throws Exception {
    DFConfiguration other = new DFConfiguration(TestHosts.clientXmlStream(cluster), 2048);
    FileSystem dfs = other.getFileSystem(new Path(cluster.getURI() + "/x"));
    assertEquals(cluster.getURI(), dfs.getUri());
    // A path without a scheme resolves to the default file system named by fs.defaultFS, so the
    // same instance comes back.
    assertSame(dfs, other.getFileSystem(new Path("/no/scheme")));
    assertSame(dfs, other.getDefaultFileSystem());
    // the same cluster under another authority
    String byAddress = "127.0.0.1:" + cluster.getNameNodePort();
    // Naming the same cluster by IP address and port yields a file system whose URI keeps that
    // authority, not the cluster's usual one.
    assertEquals(byAddress, other.getFileSystem(new Path("hdfs://" + byAddress + "/x")).getUri().getAuthority());
    FileSystem local = other.getFileSystem(new Path("file:///tmp"));
    assertEquals("file", local.getUri().getScheme());
    assertEquals("file", other.getLocalFileSystem().getUri().getScheme());

    other.cleanUp();
    assertThrows(IOException.class, () -> dfs.exists(new Path("/")));
    // After cleanUp the earlier instance throws IOException, yet getDefaultFileSystem still
    // returns a working file system.
    assertTrue(other.getDefaultFileSystem().exists(new Path("/")));
    other.cleanUp();
  }

  @Test
  public void currentAndRemoteUser() throws Exception {
    assertEquals(UserGroupInformation.getCurrentUser(), conf.getHadoopUser());
    cluster.getFileSystem().mkdirs(new Path("/shared"));
    // The directory is opened to everyone, so the remote user, who does not own it, can create a
    // file in it.
    cluster.getFileSystem().setPermission(new Path("/shared"), new FsPermission((short) 0777));
    DFConfiguration bobConf = new DFConfiguration(TestHosts.clientXmlStream(cluster), 2048);
    bobConf.setRemoteUserName("bob");
    assertEquals("bob", bobConf.getHadoopUser().getUserName());
    new DFHDFS(bobConf).writeFile(stream("mine"), "/shared/bob.txt", 1024);
    assertEquals("bob", cluster.getFileSystem().getFileStatus(new Path("/shared/bob.txt")).getOwner());
    bobConf.cleanUp();
  }
}
