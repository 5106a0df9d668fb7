/*
 * Exercises the job-name and status-list rules of AbstractHadoopJobSubmitter through a minimal
 * subclass. All of the subclass's completion methods report false. Its submitted helper adds a
 * status the way a real submitter would after submitting a job.
 */
package com.qualabex.hadoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A caller's own submitter, built on the base class the way a caller would.
 */
public class AbstractHadoopJobSubmitterTest {

    /**
     * Fixes the default job name, so the name rules can be checked against a known value.
     */
    static class CallerSubmitter extends AbstractHadoopJobSubmitter {
        CallerSubmitter() throws Exception {
            super(new DFConfiguration());
        }

        void submitted(String jobId, String name) {
            DFJobStatus status = new DFJobStatus(jobId);
            status.setName(name);
            addStatus(status);
        }

        @Override
        public String getDefaultJobName() {
            return "caller job";
        }

        @Override
        public boolean isComplete() {
            return false;
        }

        @Override
        public boolean isSuccessful() {
            return false;
        }

        @Override
        public boolean waitForCompletion() {
            return false;
        }

        @Override
        public void stopJob() {
        }
    }

    @Test
    public void jobNameRules() throws Exception {
        CallerSubmitter submitter = new CallerSubmitter();
        assertEquals("caller job", submitter.getDesiredJobName());
        // An empty name falls back to the default, and commas in a set name become spaces.
        submitter.setDesiredJobName("");
        assertEquals("caller job", submitter.getDesiredJobName());
        submitter.setDesiredJobName("daily,counts,eu");
        assertEquals("daily counts eu", submitter.getDesiredJobName());
    }

    @Test
    public void statusListIdsAndStartupText() throws Exception {
        CallerSubmitter submitter = new CallerSubmitter();
        submitter.submitted("job_1", "first");
        submitter.submitted("job_2", "second");
        // This second status for job_1 is not added, because statuses compare by job id, so the
        // list keeps the name "first". The status with a null id is kept and appears in the
        // startup text but not among the job ids.
        submitter.submitted("job_1", "first again");
        submitter.submitted(null, "no id");

        assertEquals(3, submitter.getJobStatus().length);
        assertEquals("first", submitter.getJobStatus()[0].getName());
        assertArrayEquals(new String[] { "job_1", "job_2" }, submitter.getJobIds());
        assertArrayEquals(new Object[] {
                AbstractHadoopJobSubmitter.LOG_KEY_HADOOP_JOB_ID + ", job_1, first",
                AbstractHadoopJobSubmitter.LOG_KEY_HADOOP_JOB_ID + ", job_2, second",
                AbstractHadoopJobSubmitter.LOG_KEY_HADOOP_JOB_ID + ", null, no id" }, submitter.getStartupText());
        // With no job reported complete, the completion text is empty.
        assertEquals(0, submitter.getCompletionText().length);
    }
}
