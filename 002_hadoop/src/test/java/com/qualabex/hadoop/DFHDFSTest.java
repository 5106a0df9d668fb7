/*
 * Runs against the HDFS cluster from HDFSJobs. A configuration given a remote user name must act
 * as that user on the cluster, while the shared configuration stays with the current user. A
 * second configuration must return the same cached file system each time and make it unusable on
 * cleanUp.
 */
package com.qualabex.hadoop;

import static com.qualabex.hadoop.TestHosts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.Test;

public class DFHDFSTest extends HDFSJobs {

    @Test
    public void remoteUserOwnsWhatItCreates() throws Exception {
        cluster.getFileSystem().mkdirs(new Path("/shared"));
        // The directory is opened to everyone, so the remote user, who does not own it, can create
        // a file in it.
        cluster.getFileSystem().setPermission(new Path("/shared"), new FsPermission((short) 0777));
        DFConfiguration bobConf = new DFConfiguration(TestHosts.clientXmlStream(cluster), 2048);
        bobConf.setRemoteUserName("bob");
        assertEquals("bob", bobConf.getHadoopUser().getUserName());
        DFHDFS bob = new DFHDFS(bobConf);
        bob.writeFile(stream("mine"), "/shared/bob.txt", 1024);
        assertEquals("bob", cluster.getFileSystem().getFileStatus(new Path("/shared/bob.txt")).getOwner());
        assertEquals(UserGroupInformation.getCurrentUser(), conf.getHadoopUser());
        bobConf.cleanUp();
    }

    @Test
    public void fileSystemsAndCleanUp() throws Exception {
        DFConfiguration other = new DFConfiguration(TestHosts.clientXmlStream(cluster), 2048);
        FileSystem dfs = other.getFileSystem();
        assertEquals(cluster.getURI(), dfs.getUri());
        // Repeated calls return the same instance.
        assertSame(dfs, other.getFileSystem());
        assertEquals("file", other.getLocalFileSystem().getUri().getScheme());

        other.cleanUp();
        // After cleanUp the instance handed out earlier throws IOException on use.
        assertThrows(IOException.class, () -> dfs.exists(new Path("/")));
    }
}
