/*
 * Keeps a bounded first-in-first-out queue of requests in which no two requests are equal, and
 * saves it to or restores it from a private file. A companion set mirrors the queue, so add can
 * reject an equal request in one step. When the queue is full, the oldest request leaves both the
 * queue and the set. The mutating methods synchronize on the storage, so the queue and the set
 * change together.
 */
package com.elravo.gistat2;

import android.content.Context;

import com.elravo.gistat2.log.CustomLog;
import com.elravo.helpers.IOHelper;

import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;

public final class MelneNorStatRequestStorage extends ConcurrentLinkedQueue<MelneNorStatRequest> implements Serializable
{
  private static final long serialVersionUID  = 1056818628267199412L;
  private static final String TAG             = MelneNorStatRequestStorage.class.getSimpleName();
  private CopyOnWriteArraySet<MelneNorStatRequest> mRequestsSet = new CopyOnWriteArraySet<MelneNorStatRequest>();

  private Long maxElements = MelneNorStat.MAX_REQUEST_LIMIT;

  public MelneNorStatRequestStorage()
  {

  }

  protected MelneNorStatRequestStorage(long maxStorageSize)
  {
    maxElements = maxStorageSize;
  }

  @Override
  public synchronized boolean add(MelneNorStatRequest request)
  {
    boolean isSuccess = false;
    // The dedup set holds what the queue holds: a request that has left the queue (evicted, sent
    // or cleared) can be queued again.
    if (mRequestsSet.add(request))
    {
      if (size() >= maxElements)
      {
        // The no-argument remove takes the head through poll, not through the overridden
        // remove(Object), so the set is updated here; with a limit of 3 and queue [a, b, c],
        // adding d drops a and leaves [b, c, d].
        mRequestsSet.remove(remove());
      }

      isSuccess = super.add(request);

      if (isSuccess)
      {
        CustomLog.d(TAG, "Add request in storage, request:  " + request.RequestString);
      }
    }

    return isSuccess;
  }

  @Override
  public synchronized boolean remove(Object request)
  {
    mRequestsSet.remove(request);
    return super.remove(request);
  }

  @Override
  public synchronized void clear()
  {
    super.clear();
    mRequestsSet.clear();
  }

  protected synchronized void load(Context context, String file)
  {
    try
    {
      MelneNorStatRequestStorage storage = IOHelper.loadObjectFromFile(context, file, MelneNorStatRequestStorage.class);
      if (storage != null)
      {
        for (MelneNorStatRequest request : storage)
        {
          // Going through add keeps the limit and the duplicate rule, and restored requests join
          // after any already queued.
          add(request);
        }
      }
      else
      {
        // When nothing was loaded, the current contents are written so the file exists for later
        // loads.
        save(context, file);
      }
    }
    catch (Exception e)
    {
      CustomLog.e(MelneNorStat.TAG, null, e);
    }
  }

  protected synchronized void save(Context context, String file)
  {
    IOHelper.saveObjectToFile(context, this, file, Context.MODE_PRIVATE);
  }
}
