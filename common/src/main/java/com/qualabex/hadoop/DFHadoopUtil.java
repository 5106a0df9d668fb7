package com.qualabex.hadoop;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.hadoop.fs.Path;

/**
 * Local file helpers and the column headers of the job completion text.
 */
public class DFHadoopUtil
{
  public static final String TXT_HADOOP_VERSION = "Hadoop Version";
  public static final String TXT_USER = "User";
  public static final String TXT_STARTED_AT = "Started At";
  public static final String TXT_FINISHED_AT = "Finished At";

  private DFHadoopUtil()
  {
  }

  /**
   * Creates a new, uniquely named directory under the system temp directory.
   */
  public static File createTempDirectory() throws IOException
  {
    return Files.createTempDirectory("dfh_").toFile();
  }

  /**
   * Turns a local file name into an absolute Hadoop path, e.g. "conf/site.xml" gives
   * "/work/dir/conf/site.xml".
   */
  public static Path getPathFromString(String filename)
  {
    return new Path(new File(filename).getAbsolutePath());
  }

  /**
   * Copies a file, or a directory with everything under it, replacing what is at the target.
   */
  public static void copyFile(File source, File target) throws IOException
  {
    if (source.isDirectory())
    {
      if (!target.isDirectory() && !target.mkdirs())
        throw new IOException("Cannot create directory " + target);
      for (File child : source.listFiles())
        copyFile(child, new File(target, child.getName()));
    }
    else
    {
      Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * Deletes a file, or a directory with everything under it.
   *
   * @return true if it is gone
   */
  public static boolean deleteDir(File dir)
  {
    File[] children = dir.listFiles();
    if (children != null)
    {
      for (File child : children)
        deleteDir(child);
    }
    return dir.delete();
  }
}
