package com.qualabex.hadoop;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * A submitter of Hadoop jobs: its job name, the status of the jobs it submitted and the texts
 * reported when they start and complete.
 */
public interface IHadoopJobSubmitter
{
  /**
   * Formats the start and end times in the completion text.
   */
  DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  String getDesiredJobName();

  void setDesiredJobName(String jobName);

  String getDefaultJobName();

  DFJobStatus[] getJobStatus();

  String[] getJobIds();

  Object[] getStartupText() throws IOException;

  Object[] getCompletionText() throws IOException, InterruptedException;

  boolean isComplete() throws IOException, InterruptedException;

  boolean isSuccessful() throws IOException, InterruptedException;

  boolean waitForCompletion() throws IOException, InterruptedException;

  void stopJob() throws IOException, InterruptedException;
}
