package com.selverel.libs.thread;

import com.selverel.libs.utils.ThreadUtils;

import java.util.concurrent.Executor;

/**
 * A task in the manner of AsyncTask whose {@link #doInBackground()} takes no parameters.
 * <ul>
 * <li>{@link #execute()} runs {@link #onPreExecute()} on the calling thread (unless turned off with
 * {@link #setWillPreExecute(boolean)}), then doInBackground() on a background thread, then
 * {@link #onPostExecute(Object)} on the main thread unless the task was cancelled.</li>
 * <li>{@link #executeOnExecutor(Executor)} does the same on the given executor; with a null
 * executor, and with {@link #executeAsSubTask(BasicTask)}, only doInBackground() runs, to
 * completion on the calling thread, and its result is read with {@link #getSubed()}.</li>
 * </ul>
 * {@link #publishProgress(Object[])} hands values to {@link #onProgressUpdate(Object[])} on the
 * main thread. An exception thrown by doInBackground() on a background thread is thrown again on
 * the main thread.
 */
public abstract class BasicTask<Progress, Result> {

    private volatile boolean mCancelled = false;
    private boolean mWillPreExecute = true;
    private volatile BasicTask<?, ?> mParent;
    private volatile Thread mThread;
    private volatile Result mResult;

    protected abstract Result doInBackground();

    /** Runs before doInBackground() on the thread that calls execute(). */
    protected void onPreExecute() {
    }

    /** Runs on the main thread with the result of doInBackground(), unless cancelled. */
    protected void onPostExecute(Result result) {
    }

    /** Runs on the main thread with the values given to publishProgress. */
    protected void onProgressUpdate(Progress... values) {
    }

    /** Whether execute() calls onPreExecute() first; true unless set otherwise. */
    public void setWillPreExecute(boolean willPreExecute) {
        mWillPreExecute = willPreExecute;
    }

    public void execute() {
        if (mWillPreExecute)
            onPreExecute();
        ThreadUtils.async(backgroundRunnable());
    }

    /**
     * Runs the task on executor. A null executor runs doInBackground() here and now, on the
     * calling thread; read the result with getSubed().
     */
    public void executeOnExecutor(Executor executor) {
        if (executor == null) {
            runNow();
            return;
        }
        if (mWillPreExecute)
            onPreExecute();
        executor.execute(backgroundRunnable());
    }

    /**
     * Runs doInBackground() on the calling thread as part of parent (normally from inside the
     * parent's doInBackground()). This task counts as cancelled when the parent is. Read the result
     * with getSubed().
     */
    public void executeAsSubTask(BasicTask<?, ?> parent) {
        mParent = parent;
        runNow();
    }

    /** The result of the last run of doInBackground(). */
    public Result getSubed() {
        return mResult;
    }

    /**
     * Marks the task cancelled: onPostExecute() and further progress updates are skipped. With
     * mayInterruptIfRunning the background thread is interrupted as well.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        Thread t = mThread;
        if (mayInterruptIfRunning && t != null)
            t.interrupt();
    }

    public boolean isCancelled() {
        BasicTask<?, ?> parent = mParent;
        return mCancelled || (parent != null && parent.isCancelled());
    }

    protected void publishProgress(final Progress... values) {
        if (isCancelled())
            return;
        ThreadUtils.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!isCancelled())
                    onProgressUpdate(values);
            }
        });
    }

    private void runNow() {
        mThread = Thread.currentThread();
        try {
            mResult = doInBackground();
        } finally {
            mThread = null;
        }
    }

    private Runnable backgroundRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                final Result result;
                try {
                    mThread = Thread.currentThread();
                    result = doInBackground();
                    mResult = result;
                } catch (final RuntimeException e) {
                    ThreadUtils.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            throw new RuntimeException("An error occurred while executing doInBackground()", e);
                        }
                    });
                    return;
                } finally {
                    mThread = null;
                }
                ThreadUtils.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCancelled())
                            onPostExecute(result);
                    }
                });
            }
        };
    }
}
