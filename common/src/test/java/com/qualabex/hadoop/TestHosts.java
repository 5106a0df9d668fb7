package com.qualabex.hadoop;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.minikdc.MiniKdc;

/**
 * Starts the test hosts, an in-process HDFS with one datanode and a Kerberos KDC, and reads and
 * writes the text that the tests hand over.
 */
public class TestHosts
{
  public static MiniDFSCluster startHdfs(File baseDir) throws IOException
  {
    Configuration conf = new Configuration();
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, baseDir.getAbsolutePath());
    return new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
  }

  public static MiniKdc startKdc(File workDir) throws Exception
  {
    MiniKdc kdc = new MiniKdc(MiniKdc.createConf(), workDir);
    kdc.start();
    return kdc;
  }

  /**
   * A Hadoop configuration file with the given name/value pairs.
   */
  public static String xml(String... namesAndValues)
  {
    StringBuilder xml = new StringBuilder("<configuration>");
    for (int i = 0; i + 1 < namesAndValues.length; i += 2)
      xml.append("<property><name>").append(namesAndValues[i]).append("</name><value>").append(namesAndValues[i + 1]).append("</value></property>");
    return xml.append("</configuration>").toString();
  }

  /**
   * The configuration a caller hands to DFConfiguration for this cluster. With one datanode,
   * appends fail unless the client asks for a single replica.
   */
  public static InputStream clientXmlStream(MiniDFSCluster cluster)
  {
    return stream(xml("fs.defaultFS", cluster.getURI().toString(), "dfs.replication", "1"));
  }

  public static InputStream stream(String text)
  {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Reads the stream to its end and closes it.
   */
  public static String text(InputStream in) throws IOException
  {
    try
    {
      return new String(IOUtils.readFullyToByteArray(new DataInputStream(in)), StandardCharsets.UTF_8);
    }
    finally
    {
      in.close();
    }
  }
}
