// The library example: a caller's word count with 001_hadoop, on the local file system and
// Hadoop's local job runner. Run it as the README says, with a text file as its argument.
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.qualabex.hadoop.DFConfiguration;
import com.qualabex.hadoop.DFHDFS;
import com.qualabex.hadoop.DFHadoopMapReduce;

public class WordCount
{
  public static void main(String[] args) throws Exception
  {
    DFConfiguration conf = new DFConfiguration();
    DFHDFS hdfs = new DFHDFS(conf);
    String work = Files.createTempDirectory("wordcount").toString();

    // put the text file into the work directory and list it
    hdfs.mkdir(work + "/in");
    hdfs.copyFromLocal(false, true, args[0], work + "/in/" + new File(args[0]).getName());
    for (Object entry : hdfs.listDirectoryFiles(work + "/in"))
      System.out.println("input: " + ((Object[]) entry)[0] + ", " + ((Object[]) entry)[2] + " bytes");

    DFHadoopMapReduce job = new DFHadoopMapReduce(conf);
    job.setMapClass("org.apache.hadoop.mapreduce.lib.map.TokenCounterMapper");
    job.setCombineClass("org.apache.hadoop.mapreduce.lib.reduce.IntSumReducer");
    job.setReduceClass("org.apache.hadoop.mapreduce.lib.reduce.IntSumReducer");
    job.setOutputKeyClass("org.apache.hadoop.io.Text");
    job.setOutputValueClass("org.apache.hadoop.io.IntWritable");
    job.addInputPath(work + "/in");
    job.setOutputPath(work + "/out");
    job.runMapReduce(true);
    for (Object line : job.getStartupText())
      System.out.println(line);
    job.waitForCompletion();
    for (Object line : job.getCompletionText())
      System.out.println(line == null ? "" : line);

    // the counts, one word and its count a line
    try (InputStream counts = hdfs.readHDFSDirectory(work + "/out", 4096))
    {
      byte[] buffer = new byte[4096];
      for (int n; (n = counts.read(buffer)) > 0; )
        System.out.print(new String(buffer, 0, n, StandardCharsets.UTF_8));
    }
    hdfs.delete(work);
    conf.cleanUp();
  }
}
