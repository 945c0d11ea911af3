/*
 * Repeatedly runs a Runnable on an Android Handler, one second apart by default, until stopped.
 * begin turns polling on and schedules a poll. Each poll clears the scheduled flag, runs the task,
 * and schedules the next poll while polling stays on. mIsScheduled keeps at most one poll pending,
 * so repeated calls don't stack timers. stop only clears mIsPolling, so an already queued poll
 * still fires and does nothing.
 */
package com.selverel.galderma.utils;

import android.os.Handler;

public class Poller {
	public static interface Scheduler {
		public void schedule(Runnable r, double dtSeconds);
	}

	static class AndroidHandlerScheduler implements Scheduler {
		/**
		 * A Handler built without a Looper binds to the constructing thread's looper. The Poller
		 * must therefore be created on a thread that has one, and polls run there.
		 */
		Handler mHandler = new Handler();
		@Override
		public void schedule(Runnable run, double dtSeconds) {
			// Converts seconds to rounded milliseconds, so 1.0 becomes 1000. Negative delays
			// become 0, and anything over 86,400,000 ms throws.
			long dtMillis = Math.round(1e3 * dtSeconds);
			if(dtMillis < 0) {
				dtMillis = 0;
			}
			long day = (long)86400*1000;
			if(dtMillis > day) {
				throw new RuntimeException("you are delaying more than a day");
			}

			mHandler.postDelayed(run, dtMillis);
		}
	}

	boolean mIsScheduled;
	boolean mIsPolling;
	double mDt;
	Runnable mRunnable;
	Scheduler mScheduler;

	public Poller(Runnable run) {
		mIsPolling = mIsScheduled = false;
		mRunnable = run;
		mDt = 1.0;

		mScheduler = new AndroidHandlerScheduler();
	}
	public synchronized void begin() {
		mIsPolling = true;	
		scheduleNext();
	}
	public synchronized void scheduleNext() {
		if(!mIsScheduled) {
			mIsScheduled = true;
			mScheduler.schedule(new Runnable() {
				@Override
				public void run() {
					Poller.this.poll();
				}
			}, mDt);
		}			
	}
	private synchronized void poll() {
		mIsScheduled = false;
		//this check is needed in case poll was queued before the previous stop() call
		if(mIsPolling) {
			// The task runs while holding the Poller lock, before the next poll is scheduled. The
			// interval therefore counts from the end of each run, and a long task blocks stop and
			// begin on other threads.
			mRunnable.run();
			scheduleNext();
		}
		//else poll discarded
	}
	public synchronized void stop() {
		mIsPolling = false;
	}

	@Override
	public void finalize() throws Throwable {
		stop();
		super.finalize();
	}
}
