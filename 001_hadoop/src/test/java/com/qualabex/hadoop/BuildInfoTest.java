/*
 * Checks what BuildInfo prints on the command line by running its main method with System.out
 * redirected into a buffer. The run helper puts the original stream back even when main throws. It
 * returns the trimmed text, which the version and usage tests compare.
 */
package com.qualabex.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BuildInfoTest
{
  private static String run(String... args)
  {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try
    {
      BuildInfo.main(args);
    }
    finally
    {
      System.setOut(old);
    }
    // Trimming drops the trailing line separator, so the version line can be compared exactly.
    return out.toString().trim();
  }

  @Test
  public void versionArgumentsPrintTheVersionLine()
  {
    assertEquals(BuildInfoConstants.BUILD_INFO_NAME + " version 1.1 (build 4)", run("-version"));
    assertEquals(BuildInfoConstants.BUILD_INFO_NAME + " version 1.1 (build 4)", run("--VERSION"));
  }

  @Test
  public void noOrUnknownArgumentPrintsUsage()
  {
    for (String out : new String[] { run(), run("-help") })
    {
      assertTrue(out, out.contains("Usage: java com.qualabex.hadoop.BuildInfo [options]"));
      assertTrue(out, out.contains("-version\tDisplay version information"));
    }
  }
}
