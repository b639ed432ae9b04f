package com.elravo.gistat2;

/**
 * Tracks the next due time; zero means the job has not yet been scheduled.
 */
public class MelneNorStatSchedulerJob
{
  private long mExecuteTimestamp;

  private long mDelay;
  private MelneNorStatSchedulerRunnable mRunnable;
  private boolean mRepeatable;
  private long mPeriod;
  private MelneNorStatScheduler mScheduler;

  protected MelneNorStatSchedulerJob(MelneNorStatSchedulerRunnable runnable, Long delay, Long period, boolean repeatable)
  {
    mExecuteTimestamp = 0;
    assert runnable != null;
    mRunnable = runnable;
    mDelay = delay != null ? delay : 0L;
    mPeriod = period != null ? period : 0L;
    mRepeatable = repeatable;

    mRunnable.setSchedulerJob(this);
  }

  protected boolean execute(long currentTime, long offset)
  {
    boolean success = false;

    // Runs when the due time has passed, or on the first tick, which only sets the timer.
    if ((mExecuteTimestamp != 0 && mExecuteTimestamp <= currentTime) || !isExecuted())
    {
      boolean wasExecuted = isExecuted();
      mExecuteTimestamp = currentTime;
      // First tick schedules delay minus offset ahead; later ticks schedule one period ahead.
      long period = wasExecuted ? getPeriod() : (getDelay() - offset);
      mExecuteTimestamp += period;

      // A repeatable job, or one with a delay, skips the run on its first tick and starts on the
      // next due time; success reports a run, after which a one-off job is dropped.
      if (wasExecuted || (!mRepeatable && getDelay() == 0))
      {
        success = true;
        mScheduler.execute(mRunnable);
      }
    }

    return success;
  }

  protected long getDelay()
  {
    return mDelay;
  }

  protected long getPeriod()
  {
    return isExecuted() ? mPeriod : getDelay();
  }

  protected boolean isExecuted()
  {
    return mExecuteTimestamp != 0;
  }

  protected boolean isRepeatable()
  {
    return mRepeatable;
  }

  protected void setScheduler(MelneNorStatScheduler scheduler)
  {
    mScheduler = scheduler;
  }
}
