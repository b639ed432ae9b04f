/*
 * Base for tasks run by the scheduler; each job stores itself here when constructed, so a task can
 * reach its own job.
 */
package com.elravo.gistat2;

public abstract class MelneNorStatSchedulerRunnable implements Runnable
{
  private MelneNorStatSchedulerJob mSchedulerJob;

  protected MelneNorStatSchedulerJob getSchedulerJob()
  {
    return mSchedulerJob;
  }

  @Override
  public abstract void run();

  protected void setSchedulerJob(MelneNorStatSchedulerJob schedulerJob)
  {
    mSchedulerJob = schedulerJob;
  }
}
