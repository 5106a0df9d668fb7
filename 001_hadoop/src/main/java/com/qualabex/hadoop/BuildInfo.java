/*
 * Prints the wrapper's version string, built from BuildInfoConstants, for each -version or
 * --version argument. It prints usage text when there are no arguments or an argument is
 * unrecognised.
 */
package com.qualabex.hadoop;

public class BuildInfo
{
  public static String getFullVersion() 
  {
   String fullVersion = BuildInfoConstants.BUILD_INFO_NAME + " version " + BuildInfoConstants.BUILD_INFO_VERSION + " (build " + BuildInfoConstants.BUILD_INFO_BUILD + ")";
   // The extra field is bracketed only when non-null, so by default the result is "<name> version
   // 1.1 (build 4)".
   if (null != BuildInfoConstants.BUILD_INFO_EXTRA)
    fullVersion += " [" + BuildInfoConstants.BUILD_INFO_EXTRA + "]";
   return fullVersion;
  }

  public static void main(String[] args) 
  {
    if (0 < args.length) 
    {
      //
      // Parse the arguments
      //
      for (int i = 0; i < args.length; i++)
      {
        // Flags match case-insensitively and are processed in order. "-version foo" prints the
        // version, then usage, then stops.
        if (!args[i].equalsIgnoreCase("-version") && !args[i].equalsIgnoreCase("--version"))
        {
          usage();
          return;
        }
        System.out.println(getFullVersion());
      }
    }
    else 
    {
      usage();
    }
  }

  public static void usage() 
  {
    System.out.println();
    // Together with the println above, this prints two line breaks before the heading.
    System.out.print(System.getProperty("line.separator"));
    System.out.println(BuildInfoConstants.BUILD_INFO_NAME + " Command Line");
    System.out.println(getFullVersion());
    System.out.println();
    System.out.println("Usage: java " + BuildInfo.class.getName() + " [options]");
    System.out.println("Options:");
    System.out.println("-version\tDisplay version information");
    System.out.flush();
  }
}
