package com.cybemex.common.sync;

import com.cybemex.common.Configuration;
import com.cybemex.common.util.Log;
import com.cybemex.common.util.UDeliveryException;
import com.cybemex.common.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Singleton class to deal with all API requests across all activities/fragments.
 *
 * 1. Enqueue requests and reuse a queued request instance that has the same id
 *
 * 2. Cancel an enqueued and/or running request to avoid some heavy data loading ops we don't need any more
 *
 * 3. Cancel requests by stack tag across Activities
 *
 */
public class APIRequestManager extends Thread {

    private static APIRequestManager sInstance;

    /**
     * The static initializer starts the consumer thread when the class loads, so the static
     * methods below can use sInstance without a null check.
     */
    static
    {
        init();
    }

    /**
     * Synchronized because each ExecutorTask adds and removes itself from its own thread.
     */
    private List<RequestExecutor<?>> mRunningPool = Collections.synchronizedList(new ArrayList<RequestExecutor<?>>());
    private LinkedBlockingQueue<RequestExecutor<?>> mRequestQueue = new LinkedBlockingQueue<RequestExecutor<?>>();
    /**
     * Idle executors are never taken by the consumer loop. One starts only when the running pool
     * is empty.
     */
    private LinkedBlockingQueue<RequestExecutor<?>> mRunAsIdleQueue = new LinkedBlockingQueue<RequestExecutor<?>>();

    /**
     * Private Constructor for singleton class
     */
    private APIRequestManager()
    {
    }

    public static void init()
    {
        // Calls after the first instance exists do nothing, so there is one consumer thread.
        if (sInstance == null)
        {
            Log.d("Initializing APIRequestManager...");
            sInstance = new APIRequestManager();
            sInstance.start();
        }
    }

    /**
     * Get a list of currently running executors
     */
    public static ArrayList<RequestExecutor<?>> getRunningExecutors()
    {
        // A copy, so callers can iterate while tasks change the pool.
        return new ArrayList<RequestExecutor<?>>(sInstance.mRunningPool);
    }

    /**
     * Get a list of currently running, pending and waiting for running executors
     */
    public static ArrayList<RequestExecutor<?>> getAllExecutors()
    {
        ArrayList<RequestExecutor<?>> executors = new ArrayList<RequestExecutor<?>>(sInstance.mRunningPool);
        executors.addAll(sInstance.mRequestQueue);
        executors.addAll(sInstance.mRunAsIdleQueue);
        return executors;
    }

    /**
     * Get total number of running executors
     */
    public static int getRunningExecutorCount()
    {
        return sInstance.mRunningPool.size();
    }

    public static int getExecutorCount()
    {
        return sInstance.mRunningPool.size() + sInstance.mRequestQueue.size() + sInstance.mRunAsIdleQueue.size();
    }

    /**
     * Enqueue executor into queue, if there is a reusable request in the queue,
     * add new request instance's callback object into old one's callback set and reuse the old one.
     * This will parallel all callbacks under same id and save resources.
     */
    public static void queue(RequestExecutor<?> executor)
    {
        // Same monitor that run() waits on and ExecutorTask notifies, so queue calls are
        // serialized with each other.
        synchronized(sInstance)
        {
            // reuse an existing executor with the same id
            if (!Utils.isEmptyString(executor.getId()))
            {
                // When the id matches, the new executor's callbacks move to the existing one and
                // the new instance is dropped. An empty id never merges.
                RequestExecutor<?> existedExecutor = getExecutor(executor.getId());
                if (existedExecutor != null)
                {
                    Log.v("Download request %s existed, reuse the old one", executor.getId());
                    existedExecutor.addAllRequestCallback(executor.getRequestCallbacks());
                    executor = existedExecutor;
                }
            }

            // Only Pending executors are reinserted. A running one that was reused just gains the
            // callbacks and reports to them when it finishes.
            if (executor.getState() == RequestExecutor.State.Pending)
            {
                // move the executor to the head of the request queue and out of the idle queue
                List<RequestExecutor<?>> tempQueue = new ArrayList<RequestExecutor<?>>();
                // Drain and re-add to put the executor at the head. For example, [A,B,C] with
                // queue(B) becomes [B,A,C], and a new X gives [X,A,B,C]. remove() drops the old
                // position so nothing is duplicated.
                sInstance.mRequestQueue.drainTo(tempQueue);
                tempQueue.remove(executor);
                sInstance.mRequestQueue.offer(executor);
                sInstance.mRequestQueue.addAll(tempQueue);

                // A reused idle executor is promoted to the normal request queue.
                sInstance.mRunAsIdleQueue.remove(executor);
            }
        }
    }

    /**
     * Get enqueued executor instance by id
     */
    public static RequestExecutor<?> getExecutor(String id)
    {
        // Search order is running pool, then request queue, then idle queue. An empty id always
        // returns null.
        if (!Utils.isEmptyString(id))
        {
            for (RequestExecutor<?> executor : getRunningExecutors())
            {
                if (id.equals(executor.getId()))
                {
                    return executor;
                }
            }

            for (RequestExecutor<?> executor : sInstance.mRequestQueue)
            {
                if (id.equals(executor.getId()))
                {
                    return executor;
                }
            }

            for (RequestExecutor<?> executor : sInstance.mRunAsIdleQueue)
            {
                if (id.equals(executor.getId()))
                {
                    return executor;
                }
            }
        }

        return null;
    }

    /**
     * Get enqueued executor instance under Pending state by id
     */
    public static RequestExecutor<?> getPendingExecutor(String id)
    {
        // Only queue membership is checked, not the executor's state.
        if (!Utils.isEmptyString(id))
        {
            for (RequestExecutor<?> executor : sInstance.mRequestQueue)
            {
                if (id.equals(executor.getId()))
                {
                    return executor;
                }
            }

            for (RequestExecutor<?> executor : sInstance.mRunAsIdleQueue)
            {
                if (id.equals(executor.getId()))
                {
                    return executor;
                }
            }
        }

        return null;
    }
    
    /**
     * Execute an executor immediately, this will ignore queue consuming limit
     */
    public static void execute(RequestExecutor<?> executor)
    {
        // Bypasses both queues and the limit. The executor still joins the running pool once its
        // thread starts, so it counts toward the limit.
        sInstance.executeImpl(executor);
    }
    
    /**
     * Execute specified executor instance 
     */
    public void executeImpl(RequestExecutor<?> executor)
    {
        // One new thread per executor. There is no pooling.
        new Thread(new ExecutorTask(executor), "ApiRequestTasks").start();
    }

    /**
     * Put certain executor as Idle task
     */
    public static void runAsIdle(RequestExecutor<?> executor)
    {
        try
        {
            // Marked Pending so a later queue() with the same id moves it into the request queue.
            executor.setState(RequestExecutor.State.Pending);
            sInstance.mRunAsIdleQueue.put(executor);
        }
        catch (InterruptedException e)
        {
            // The method declares no throws, so UDeliveryException is unchecked here.
            throw new UDeliveryException(e);
        }

        // if no running executor currently, execute next idle executor
        if (sInstance.mRunningPool.size() == 0)
        {
            RequestExecutor<?> runAsIdleExecutor = sInstance.mRunAsIdleQueue.poll();

            if (runAsIdleExecutor != null)
            {
                sInstance.executeImpl(runAsIdleExecutor);
            }
        }
    }

    /**
     * Cancel executor that's running or enqueued, then run the next idle executor if nothing is running
     */
    public static void cancel(RequestExecutor<?> executor)
    {
        if (executor != null)
        {
            // Only a Running executor changes state. A Pending one is just removed and none of its
            // callbacks fire.
            executor.cancel();
            // Removed before its task ends, so the task's own later remove does nothing.
            sInstance.mRunningPool.remove(executor);
            sInstance.mRequestQueue.remove(executor);
            sInstance.mRunAsIdleQueue.remove(executor);
            
            // if no running executor currently, execute next idle executor
            if (sInstance.mRunningPool.size() == 0)
            {
                RequestExecutor<?> runAsIdleExecutor = sInstance.mRunAsIdleQueue.poll();

                if (runAsIdleExecutor != null)
                {
                    sInstance.executeImpl(runAsIdleExecutor);
                }
            }
        }
    }

    /**
     * Cancel all running executors and clear all queues.
     * NOTE: This will cancel all executors in the queue whatever their ids are
     */
    public static void cancelAll()
    {
        // Queued executors are dropped without cancel(), so their callbacks never fire. Running
        // ones still reach onPostExecute.
        for (RequestExecutor<?> executor : getRunningExecutors())
        {
            executor.cancel();
        }

        sInstance.mRunningPool.clear();
        sInstance.mRequestQueue.clear();
        sInstance.mRunAsIdleQueue.clear();
    }
    
    /**
     * Cancel executor(s) by stack tag, executors having same stack tag will be cancelled.
     */
    public static void cancelByStackTag(String stackTag)
    {
        if (sInstance == null)
        {
            init();
        }

        // A set, so an executor found in both collections is cancelled once. The matches are
        // collected first so the collections are not changed while they are iterated. The idle
        // queue is not scanned.
        Set<RequestExecutor<?>> matchedExecutors = new HashSet<RequestExecutor<?>>();
        
        for (RequestExecutor<?> executor : sInstance.mRequestQueue)
        {
            // stackTag must be non-null. Executors without a tag never match.
            if (stackTag.equals(executor.getStackTag()))
            {
                matchedExecutors.add(executor);
            }
        }
        
        for (RequestExecutor<?> executor : getRunningExecutors())
        {
            if (stackTag.equals(executor.getStackTag()))
            {
                matchedExecutors.add(executor);
            }
        }

        Log.d("Cancelling %s executor for Stack %s", matchedExecutors.size(), stackTag);

        for (RequestExecutor<?> executor : matchedExecutors)
        {
            cancel(executor);
        }
    }

    /**
     * Queue consuming logic, process requests from request queue
     */
    public void run()
    {
        try
        {
            while(true)
            {
                // At or past the limit the consumer sleeps until a finishing task notifies it. The
                // count is checked again under the lock, so a task that finished in between is not
                // missed. The outer loop re-checks the count after waking.
                if (mRunningPool.size() >= Configuration.getInstance().getQueuedRequestConsumingLimit())
                {
                    synchronized (this)
                    {
                        if (mRunningPool.size() >= Configuration.getInstance().getQueuedRequestConsumingLimit())
                        {
                            wait();
                        }
                    }
                }
                else
                {
                    // Blocks while the request queue is empty.
                    RequestExecutor<?> executor = mRequestQueue.take();
                    new Thread(new ExecutorTask(executor),"APIRequestTasks").start();
                }
            }
        }
        catch (InterruptedException e)
        {
            // Interruption ends the consumer thread with an unchecked exception.
            throw new UDeliveryException(e);
        }
    }

    /**
     * The runnable encapsulate the executor
     */
    private class ExecutorTask implements Runnable
    {
        RequestExecutor<?> mExecutor;
        
        public ExecutorTask(RequestExecutor<?> executor)
        {
            mExecutor = executor;
        }

        @Override
        public void run()
        {
            // Added before execute so getExecutor finds it and queue() merges callbacks into this
            // running instance.
            mRunningPool.add(mExecutor);

            // execute() runs synchronously on this thread.
            mExecutor.setState(RequestExecutor.State.Running);
            mExecutor.execute();
            
            // Error and Cancelled are set during execute by a failure listener or by cancel(). Any
            // other state becomes Finished.
            if (mExecutor.getState() != RequestExecutor.State.Error && mExecutor.getState() != RequestExecutor.State.Cancelled)
            {
                mExecutor.setState(RequestExecutor.State.Finished);
            }

            // Leaves the pool under the lock queue() holds, before the callbacks are read, so a
            // same-id queue() either merges here in time to be reported or starts a new request.
            synchronized(APIRequestManager.this)
            {
                mRunningPool.remove(mExecutor);
            }

            mExecutor.onPostExecute();

            // When the pool empties, the next idle executor starts and notify is skipped. The
            // consumer is notified when that idle task completes.
            if (mRunningPool.size() == 0)
            {
                RequestExecutor<?> runAsIdleExecutor = mRunAsIdleQueue.poll();

                if (runAsIdleExecutor != null)
                {
                    APIRequestManager.sInstance.executeImpl(runAsIdleExecutor);
                    return;
                }
            }

            // notify queue consumer thread
            synchronized(APIRequestManager.this)
            {
                // Wakes the consumer if it is waiting at the limit.
                APIRequestManager.this.notify();
            }
        }
    }
}
