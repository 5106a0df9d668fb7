package com.qualabex.hadoop;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.minikdc.MiniKdc;

/**
 * Starts the test hosts: an in-process HDFS with one datanode, and a Kerberos KDC.
 */
public class TestHosts
{
  public static MiniDFSCluster startHdfs(File baseDir) throws IOException
  {
    Configuration conf = new Configuration();
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, baseDir.getAbsolutePath());
    return new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
  }

  /**
   * The XML a caller hands to DFConfiguration for this cluster, with the given extra
   * name/value pairs.
   */
  public static String clientXml(MiniDFSCluster cluster, String... extra)
  {
    StringBuilder xml = new StringBuilder("<configuration>");
    xml.append(property("fs.defaultFS", cluster.getURI().toString()));
    // one datanode: appends fail when the client asks for more replicas
    xml.append(property("dfs.replication", "1"));
    for (int i = 0; i + 1 < extra.length; i += 2)
      xml.append(property(extra[i], extra[i + 1]));
    return xml.append("</configuration>").toString();
  }

  public static InputStream clientXmlStream(MiniDFSCluster cluster, String... extra)
  {
    return new ByteArrayInputStream(clientXml(cluster, extra).getBytes(StandardCharsets.UTF_8));
  }

  private static String property(String name, String value)
  {
    return "<property><name>" + name + "</name><value>" + value + "</value></property>";
  }

  public static MiniKdc startKdc(File workDir) throws Exception
  {
    MiniKdc kdc = new MiniKdc(MiniKdc.createConf(), workDir);
    kdc.start();
    return kdc;
  }
}
