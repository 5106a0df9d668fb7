/*
 * Holds the job-submission state that subclasses share: a configuration, an optional job name, a
 * list of job statuses kept without duplicates, and the Hadoop job that is currently running.
 * Subclasses record statuses through addStatus and set runningJob. getJobIds and getStartupText
 * read that status list, and the tracking URL comes from runningJob when it is set. Deciding
 * completion is left to subclasses, and the completion text here is always empty.
 */
package com.qualabex.hadoop;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.hadoop.mapreduce.Job;

/**
 * @see IHadoopJobSubmitter
 */
public abstract class AbstractHadoopJobSubmitter implements IHadoopJobSubmitter {

    /**
     * The bundle base name is this class's package plus ".Resources", so
     * com.qualabex.hadoop.AbstractHadoopJobSubmitter loads com.qualabex.hadoop.Resources.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(AbstractHadoopJobSubmitter.class.getName().substring(0, AbstractHadoopJobSubmitter.class.getName().lastIndexOf('.')) + ".Resources");

    /**
     * Passed as the first format argument when the startup label pattern is read from the bundle.
     */
    public final static String LOG_KEY_HADOOP_JOB_ID = "HDP_JOB_ID";

    private DFConfiguration _configuration;
    private String _jobName;

    /**
     * Statuses are kept in insertion order, and addStatus keeps out entries that are already
     * present.
     */
    private volatile List<DFJobStatus> m_lstStatus;
    protected Job runningJob;

    public AbstractHadoopJobSubmitter(DFConfiguration configuration)
    {
        _configuration = configuration;
        m_lstStatus = new ArrayList<DFJobStatus>();
    }

    protected DFConfiguration getConfiguration() {
        return _configuration;
    }

    public String getTrackingURL() {
        if(runningJob!=null) {
            return runningJob.getTrackingURL();
        }
        return null;
    }

    @Override
    public final String getDesiredJobName() {
        // A null or empty name falls back to getDefaultJobName; otherwise commas become spaces, so
        // "a,b" is returned as "a b".
        if ( _jobName!=null && _jobName.length()>0 ) {
            return _jobName.replaceAll(",", " ");
        }
        return getDefaultJobName();
    }

    @Override
    public void setDesiredJobName(String jobName) {
        _jobName = jobName;
    }

    protected void addStatus(DFJobStatus status)
    {
        // The duplicate check relies on DFJobStatus equality, so adding an equal status twice
        // keeps one entry.
        if(!m_lstStatus.contains(status)){
            m_lstStatus.add(status);
        }
    }

    /**
     * Returns the status of the underlying job.
     * */
    @Override
    public DFJobStatus[] getJobStatus()
    {
        // Returns a new array, so changing it leaves the stored list untouched.
        return m_lstStatus.toArray( new DFJobStatus[m_lstStatus.size()]);
    }

    /**
     * Returns all job ID in the process of jobs.
     * */
    @Override
    public String[] getJobIds()
    {
        List<String> jobIds= new ArrayList<String>();

        for(DFJobStatus status: getJobStatus())
        {
            // Null entries and statuses without a job id are skipped, so this array can be shorter
            // than getJobStatus.
            if(status!=null){

                if(status.isJobIdSet())
                {
                     jobIds.add(status.getJobId());
                }
            }
        }

        return jobIds.toArray(new String[jobIds.size()]);
    }

    @Override
    public abstract boolean isComplete() throws IOException,InterruptedException;

    @Override
    public Object[] getStartupText() throws IOException
    {
        List<String> lines = new ArrayList<String>();

        DFJobStatus[] jobs = getJobStatus();
        for (DFJobStatus job : jobs) {
                if (job == null) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                sb.append(MessageFormat.format(bundle.getString("AbstractHadoopJobSubmitter.HadoopJobId.Label.txt"), LOG_KEY_HADOOP_JOB_ID));
                sb.append(", ").append(job.getJobId());

                sb.append(", ").append(job.getName());
                // Every line gets the same tracking URL, taken from runningJob, and it is left out
                // when no job is running.
                String trackingURL = getTrackingURL();
                if(trackingURL!=null) {
                    sb.append(", ").append(trackingURL);
                }
                lines.add(sb.toString());
        }
        return lines.toArray();
    }

    @Override
    public Object[] getCompletionText() throws IOException, InterruptedException
    {
        // Nothing is ever added here, so the result is always an empty array.
        List<String> lines = new ArrayList<String>();

        return lines.toArray();
    }

}
