/*
 * Runs timed jobs on a single thread, which is started on construction and wakes about once a
 * second. On each wake it asks every registered job whether it is due, and due jobs hand their
 * runnables to a fixed thread pool. A job that is not repeatable is dropped once it has run.
 */
package com.elravo.gistat2;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class MelneNorStatScheduler extends Thread
{
  private CopyOnWriteArrayList<MelneNorStatSchedulerJob> mJobs;
  private ThreadPoolExecutor mThreadPoolExecutor;

  private MelneNorStatScheduler()
  {
    mJobs = new CopyOnWriteArrayList<MelneNorStatSchedulerJob>();

    // Core and maximum sizes match, so the keep-alive time never shrinks the pool, and extra tasks
    // wait in the unbounded queue.
    int numberOfThreads = Runtime.getRuntime().availableProcessors() * 2;

    mThreadPoolExecutor = new ThreadPoolExecutor(numberOfThreads, numberOfThreads, 10L, TimeUnit.SECONDS,
                                                 new LinkedBlockingQueue<Runnable>());

    start();
  }

  protected static MelneNorStatScheduler create()
  {
    return new MelneNorStatScheduler();
  }

  protected void addJob(MelneNorStatSchedulerJob job)
  {
    job.setScheduler(this);
    mJobs.add(job);
  }

  protected void execute(Runnable command)
  {
    mThreadPoolExecutor.execute(command);
  }

  protected void removeJob(MelneNorStatSchedulerJob job)
  {
    mJobs.remove(job);
  }

  @Override
  public void run()
  {
    while (!isInterrupted())
    {
      if (!mJobs.isEmpty())
      {
        long currentTime = System.currentTimeMillis();
        for (MelneNorStatSchedulerJob job : mJobs)
        {
          long offset = 0;
          if (job.getDelay() != 0 && !job.isExecuted())
          {
            // Aligns a delayed job's first run to a multiple of its delay: with delay 60000 and
            // time 125000, the offset is 5000 and the job becomes due at 180000.
            offset = currentTime % job.getPeriod();
          }
          if (job.execute(currentTime, offset))
          {
            if (!job.isRepeatable())
            {
              // The list iterates over a snapshot, so removing a job during the loop is allowed.
              mJobs.remove(job);
            }
          }
        }
      }

      try
      {
        Thread.sleep(1000);
      }
      catch (Exception e)
      {
        // sleep clears the interrupt flag; restore it so the loop ends
        interrupt();
      }
    }
  }
}
