/*
 * Base class for job submitters that holds the configuration, an optional requested job name, and
 * the job statuses that subclasses record through addStatus. getJobIds and getStartupText read a
 * copied array of those statuses. The startup text also uses the tracking URL of runningJob, which
 * subclasses set. Subclasses must implement isComplete.
 */
package com.qualabex.hadoop;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.hadoop.mapreduce.Job;

public abstract class AbstractHadoopJobSubmitter implements IHadoopJobSubmitter 
{
  // Logging key for reporting the Hadoop job ID
  public static final String LOG_KEY_HADOOP_JOB_ID = "HDP_JOB_ID";

  /**
   * Resolves to the "Resources" bundle in this class's package, e.g.
   * com.qualabex.hadoop.Resources. It is loaded once at class initialisation, so a missing bundle
   * makes the class fail to load.
   */
  private static ResourceBundle bundle = ResourceBundle.getBundle(AbstractHadoopJobSubmitter.class.getName().substring(0, AbstractHadoopJobSubmitter.class.getName().lastIndexOf('.')) + ".Resources");

  private DFConfiguration _configuration;
  private String _jobName;
  /**
   * Statuses are kept in insertion order. Duplicates, as judged by DFJobStatus.equals, are
   * rejected in addStatus, and readers only see array copies.
   */
  private volatile List<DFJobStatus> m_lstStatus;

  /**
   * Subclasses assign this field. While it is null, getTrackingURL returns null and the startup
   * lines leave the URL out.
   */
  protected Job runningJob;
  
  public AbstractHadoopJobSubmitter(DFConfiguration configuration)
  {
    _configuration = configuration;
    m_lstStatus = new ArrayList<DFJobStatus>();
  }
  
  protected DFConfiguration getConfiguration()
  {
    return _configuration; 
  }  
  
  public String getTrackingURL()
  {
    if(runningJob != null)
      return runningJob.getTrackingURL();
    return null;
  }
  
  @Override
  public final String getDesiredJobName() 
  {
    // A null or empty name falls back to the subclass default. Otherwise commas become spaces, so
    // "a,b" yields "a b".
    if(_jobName == null || _jobName.length() <= 0)
      return getDefaultJobName();

    return _jobName.replaceAll(",", " ");
  }
  
  @Override
  public void setDesiredJobName(String jobName) 
  {
    this._jobName = jobName;
  }
  
  protected void addStatus(DFJobStatus status) 
  {
    // disallow duplicates
    if (!m_lstStatus.contains(status)) 
    {
      m_lstStatus.add(status); 
    }
  }

  @Override
  public DFJobStatus[] getJobStatus() 
  {
    // Copies the list into a new array so callers cannot change the stored statuses. An empty list
    // yields an empty array.
    return m_lstStatus.toArray(new DFJobStatus[m_lstStatus.size()]);
  }

  @Override
  public String[] getJobIds() 
  {
    List<String> jobIds = new ArrayList<String>();
    for (DFJobStatus status : getJobStatus()) 
    {
      // Statuses without a job ID are skipped, so this array can be shorter than getJobStatus().
      if (status != null && status.isJobIdSet()) 
      {
        jobIds.add(status.getJobId());
      }
    }
    return jobIds.toArray(new String[jobIds.size()]);
  }
  
  @Override
  public Object[] getStartupText() throws IOException 
  {
    List<String> lines = new ArrayList<String>();

    for (DFJobStatus job : getJobStatus()) 
    {
      if (job != null) 
      {
        StringBuilder sb = new StringBuilder();
        // Each line is the bundle label formatted with the log key, then the job ID and name, all
        // joined by ", ".
        sb.append(MessageFormat.format(bundle.getString("AbstractHadoopJobSubmitter.HadoopJobId.Label.txt"), LOG_KEY_HADOOP_JOB_ID));
        sb.append(", ").append(job.getJobId());
        sb.append(", ").append(job.getName());
        // Every line gets the same URL, because it comes from the one runningJob and not from the
        // status.
        String trackingURL = getTrackingURL();
        if(trackingURL != null) {
          sb.append(", ").append(trackingURL);
        }
        lines.add(sb.toString());
      }
    }

    return lines.toArray();
  }
  
  @Override
  public abstract boolean isComplete() throws IOException, InterruptedException;

  @Override
  public Object[] getCompletionText() throws IOException, InterruptedException 
  {
    // The default is no completion text, so this returns an empty array.
    List<String> lines = new ArrayList<String>();
    return lines.toArray();
  }
}
