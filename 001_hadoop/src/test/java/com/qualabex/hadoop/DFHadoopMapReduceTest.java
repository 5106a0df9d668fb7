/*
 * Each test builds a DFHadoopMapReduce through wordCount, which names the map, reduce and output
 * classes as strings and points input and output at temporary folders. It then runs the job and
 * inspects the job ids, the status, the startup and completion texts and the one part file
 * written. The input helper writes the same two-line text into the given number of files, so one
 * file yields be 2, not 1, or 1, to 2. The tests cover the mapreduce and mapred APIs, a class name
 * that cannot be loaded, and a job stopped before it finishes.
 */
package com.qualabex.hadoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;

import org.apache.hadoop.util.VersionInfo;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Word counts on the local file system and Hadoop's local job runner, with Hadoop's own
 * library classes as map and reduce classes.
 */
public class DFHadoopMapReduceTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Creates the folder "in" under the rule's root, so it can be called only once per test; a
   * second call fails because the folder already exists.
   */
  private File input(int files) throws Exception
  {
    File dir = tmp.newFolder("in");
    for (int i = 0; i < files; i++)
      Files.write(new File(dir, "part" + i + ".txt").toPath(), "to be or\nnot to be\n".getBytes(StandardCharsets.UTF_8));
    return dir;
  }

  private DFHadoopMapReduce wordCount(File in, File out, String mapper, String reducer, String valueClass) throws Exception
  {
    DFHadoopMapReduce job = new DFHadoopMapReduce(new DFConfiguration());
    job.setMapClass(mapper);
    job.setReduceClass(reducer);
    job.setOutputKeyClass("org.apache.hadoop.io.Text");
    job.setOutputValueClass(valueClass);
    job.addInputPath(in.getAbsolutePath());
    job.setOutputPath(out.getAbsolutePath());
    return job;
  }

  private static String output(File out) throws Exception
  {
    // Only files named part-* count, and exactly one is expected, so the test fails if the job
    // wrote none or several.
    File[] parts = out.listFiles((dir, name) -> name.startsWith("part-"));
    assertEquals(1, parts.length);
    return new String(Files.readAllBytes(parts[0].toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void wordCountWithTheNewApi() throws Exception
  {
    File in = input(1);
    File out = new File(tmp.getRoot(), "out");
    // an old output directory is removed first
    assertTrue(new File(out, "stale").mkdirs());
    DFHadoopMapReduce job = wordCount(in, out, "org.apache.hadoop.mapreduce.lib.map.TokenCounterMapper",
        "org.apache.hadoop.mapreduce.lib.reduce.IntSumReducer", "org.apache.hadoop.io.IntWritable");
    job.setCombineClass("org.apache.hadoop.mapreduce.lib.reduce.IntSumReducer");
    // The commas are expected to become spaces, which the startup text check below confirms as
    // "count words".
    job.setDesiredJobName("count,words");
    job.runMapReduce(true);

    String jobId = job.getJobIds()[0];
    Object[] startup = job.getStartupText();
    assertEquals(1, startup.length);
    // The startup entry is the log key, the job id and the job name joined by ", ".
    assertTrue((String) startup[0], ((String) startup[0]).startsWith(AbstractHadoopJobSubmitter.LOG_KEY_HADOOP_JOB_ID + ", " + jobId + ", count words"));
    assertTrue(job.waitForCompletion());
    assertTrue(job.isComplete());
    assertTrue(job.isSuccessful());
    DFJobStatus status = job.getJobStatus()[0];
    assertEquals(jobId, status.getJobId());
    assertTrue(status.isComplete() && status.isSuccessful());
    assertEquals("be\t2\nnot\t1\nor\t1\nto\t2\n", output(out));
    assertFalse(new File(out, "stale").exists());

    Object[] completion = job.getCompletionText();
    // Of the six entries, the checks cover a version/user header row, its values, a null entry,
    // the start/finish header row and a row of two tab-separated values.
    assertEquals(6, completion.length);
    assertEquals(DFHadoopUtil.TXT_HADOOP_VERSION + "\t\t" + DFHadoopUtil.TXT_USER, completion[0]);
    assertTrue(((String) completion[1]).startsWith(VersionInfo.getVersion() + "\t\t"));
    assertNull(completion[2]);
    assertEquals(DFHadoopUtil.TXT_STARTED_AT + "\t\t\t" + DFHadoopUtil.TXT_FINISHED_AT, completion[3]);
    assertEquals(2, ((String) completion[4]).split("\t").length);
  }

  @Test
  public void wordCountWithTheOldApiAndAJar() throws Exception
  {
    File jar = tmp.newFile("extra.jar");
    new JarOutputStream(new FileOutputStream(jar)).close();
    File out = new File(tmp.getRoot(), "out");
    DFHadoopMapReduce job = wordCount(input(1), out, "org.apache.hadoop.mapred.lib.TokenCountMapper",
        "org.apache.hadoop.mapred.lib.LongSumReducer", "org.apache.hadoop.io.LongWritable");
    job.addMapReduceJar(jar.getAbsolutePath());
    job.runMapReduce(false);
    assertTrue(job.waitForCompletion());
    assertEquals("be\t2\nnot\t1\nor\t1\nto\t2\n", output(out));
    // Adding a jar records its file URI under tmpjars. Without setDesiredJobName the job runs
    // under the default name.
    assertEquals(jar.toURI().toString(), job.getConfiguration().getValue("tmpjars"));
    assertEquals(job.getDefaultJobName(), job.getJobStatus()[0].getName());
  }

  @Test
  public void unknownClassNameFails() throws Exception
  {
    DFHadoopMapReduce job = wordCount(input(1), new File(tmp.getRoot(), "out"), "com.example.NoSuchMapper",
        "org.apache.hadoop.mapreduce.lib.reduce.IntSumReducer", "org.apache.hadoop.io.IntWritable");
    // The mapper class fails to load before anything is submitted, so no job id is recorded.
    assertThrows(ClassNotFoundException.class, () -> job.runMapReduce(false));
    assertArrayEquals(new String[0], job.getJobIds());
  }

  @Test
  public void stoppedJobFails() throws Exception
  {
    // many small files keep the local runner busy long enough to be stopped
    DFHadoopMapReduce job = wordCount(input(50), new File(tmp.getRoot(), "out"), "org.apache.hadoop.mapreduce.lib.map.TokenCounterMapper",
        "org.apache.hadoop.mapreduce.lib.reduce.IntSumReducer", "org.apache.hadoop.io.IntWritable");
    job.runMapReduce(false);
    job.stopJob();
    // After stopJob, waitForCompletion returns false while the job still counts as complete, and
    // the completion text holds a single failure line.
    assertFalse(job.waitForCompletion());
    assertTrue(job.isComplete());
    assertFalse(job.isSuccessful());
    assertFalse(job.getJobStatus()[0].isSuccessful());
    Object[] completion = job.getCompletionText();
    assertEquals(1, completion.length);
    assertTrue((String) completion[0], ((String) completion[0]).startsWith("Job " + job.getJobIds()[0] + " failed."));
  }
}
