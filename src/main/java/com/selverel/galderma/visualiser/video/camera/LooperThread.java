package com.selverel.galderma.visualiser.video.camera;

import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;

/*
 * A thread that accepts executable tasks in a queue. For camera stuff.
 * */
public class LooperThread implements Executor, Closeable
{

	private Handler		mHandler;
	private Looper 		mLooper;
	private Thread 		mThread;
	private FutureTask<Boolean> mReadyTask;
	private boolean 	mDestroyed = false;

	/*
	 * Start the thread. The call blocks until the thread is ready to accept messages
	 * or throws if the thread could not be started.
	 * */
	public boolean start()
	{
		mReadyTask = new FutureTask<Boolean>(new Callable<Boolean>()
		{
			@Override
			public Boolean call() throws Exception
			{
				// Does nothing itself. Running it on the new thread after the Handler exists is
				// what releases start().
				return true;
			}
		});

		mThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				beginLooper();
			}
		}, "LooperThread");
		mThread.start();

		boolean ret = false;
		boolean interrupted = false;
		while (true)
		{
			try
			{
				ret = mReadyTask.get();
			} catch (InterruptedException e)
			{
				// An interrupted wait keeps waiting; the interrupt flag is set again once it ends.
				interrupted = true;
				continue;
			} catch (ExecutionException e)
			{
			}

			if(interrupted)
				Thread.currentThread().interrupt();
			if(!ret)
				throw new RuntimeException("Could not start looper thread");
			return ret;
		}
	}

	private void beginLooper()
	{
		Looper.prepare();
		mLooper = Looper.myLooper();
		mHandler = new Handler(mLooper);

		// Signalled only after mHandler is set, so execute() works once start() returns.
		mReadyTask.run();

		Looper.loop();
	}

	public void quit()
	{
		if (!mDestroyed)
		{
			// Runs once; start() must have completed first.
			mLooper.quit();
			mDestroyed = true;
		}
	}

	@Override
	public void execute(Runnable command)
	{
		// Once the looper has quit, posting fails and the task is refused.
		if (!mHandler.post(command))
			throw new RejectedExecutionException("looper thread has quit");
	}

	public boolean isMyThread()
	{
		boolean ret = false;
		if(mThread == null)
			ret = false;
		else
		{
			ret = Thread.currentThread().equals(mThread);
		}
		return ret;
	}

	//blocks until the runnable is done
	public void executeSync(final Runnable run)
	{
		// On the looper thread itself the task runs inline, since posting it and waiting would
		// never return. A failure in the task is rethrown wrapped in a RuntimeException.
		if (isMyThread() == false)
		{
			FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>()
			{
				@Override
				public Void call()
				{
					run.run();
					return null;
				}
			});
			execute(task);

			boolean interrupted = false;
			while (true)
			{
				try
				{
					task.get();
					break;
				} catch (InterruptedException e)
				{
					e.printStackTrace();
					interrupted = true;
				} catch (ExecutionException e)
				{
					throw new RuntimeException(e);
				}
			}
			if (interrupted)
				Thread.currentThread().interrupt();
			return;
		} else
		{
			run.run();
		}
	}

	@Override
	public void finalize() throws Throwable
	{
		quit();
		super.finalize();
	}


	@Override
	public void close()
	{
		quit();
	}
}
