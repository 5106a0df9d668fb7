/*
 * Holds one job's id, name and completion flags. Equality and hash code depend on the job id
 * alone, so two statuses for the same job match each other even when their names or flags differ.
 */
package com.qualabex.hadoop;

/**
 * The status of one submitted Hadoop job. Two statuses are equal when their job ids are equal.
 */
public class DFJobStatus
{
  private final String _jobId;
  private String _name;
  private boolean _complete;
  private boolean _successful;

  public DFJobStatus(String jobId)
  {
    _jobId = jobId;
  }

  public String getJobId()
  {
    return _jobId;
  }

  public boolean isJobIdSet()
  {
    // A null id and an empty id both count as unset.
    return _jobId != null && _jobId.length() > 0;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public boolean isComplete()
  {
    return _complete;
  }

  public void setComplete(boolean complete)
  {
    _complete = complete;
  }

  public boolean isSuccessful()
  {
    return _successful;
  }

  public void setSuccessful(boolean successful)
  {
    _successful = successful;
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof DFJobStatus))
      return false;
    String otherId = ((DFJobStatus) other)._jobId;
    // Two null ids are equal, so all statuses without an id match one another; the name and flags
    // are ignored.
    return _jobId == null ? otherId == null : _jobId.equals(otherId);
  }

  @Override
  public int hashCode()
  {
    // A null id hashes to 0, which keeps hashCode consistent with equals for statuses without an
    // id.
    return _jobId == null ? 0 : _jobId.hashCode();
  }
}
