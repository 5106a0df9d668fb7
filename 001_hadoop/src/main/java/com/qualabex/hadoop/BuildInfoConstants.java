package com.qualabex.hadoop;

class BuildInfoConstants 
{
  public static final String BUILD_INFO_NAME = "SAS Java Hadoop Core Wrapper";
  public static final String BUILD_INFO_VERSION = "1.1";
  
  private BuildInfoConstants() 
  {
  }
  
//Freeform field for "extra" data appended to the full version, if needed
  public static final String BUILD_INFO_EXTRA = null;
  public static final int BUILD_INFO_BUILD = 4;
}
