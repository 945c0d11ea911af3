/*
 * Runs a task repeatedly, once per second, on a Handler until stop() is called. begin() schedules
 * one poll; each poll runs the task and schedules the next, and mIsScheduled keeps at most one
 * poll pending.
 */
package com.selverel.libs.facedetector.widgets.camera;

import android.os.Handler;
import android.text.format.DateUtils;

public class Poller {
	public interface Scheduler {
		public void schedule(Runnable run, double timeSeconds);
	}
	
	static class AndroidHandlerScheduler implements Scheduler {
		/**
		 * Bound to the looper of the thread that constructs the Poller.
		 */
		Handler mHandler = new Handler();
		@Override
		public void schedule(Runnable run, double dt) {
			// Seconds are converted to rounded milliseconds, e.g. 1.0 gives 1000; negative delays
			// become 0.
			long l = Math.round(dt * 1000);
			if (l < 0) l = 0;
			if (l > DateUtils.DAY_IN_MILLIS) {
				throw new RuntimeException("you are delaying more than a day");
			}
			mHandler.postDelayed(run, l);
		}
	}
	
	double mDt;
	Scheduler mScheduler;
	Runnable mRunnable;
	boolean mIsPolling = false;
	/**
	 * True while a poll is posted, so calling begin() during an active cycle adds no second chain.
	 */
	boolean mIsScheduled = false;
	
	public Poller(Runnable run) {
		mRunnable = run;
		mDt = 1.0;
		mScheduler = new AndroidHandlerScheduler();
	}
	
	public synchronized void begin() {
		mIsPolling = true;
		scheduleNext();
	}
	
	public synchronized void scheduleNext() {
		if (mIsScheduled) return;
		
		mIsScheduled = true;
		mScheduler.schedule(new Runnable() { 
			@Override
			public void run() {
				poll();
			}
		}, mDt);
	}
	
	/**
	 * Clears the flag first so scheduleNext can post again; after stop(), the pending poll still
	 * fires but ends the chain.
	 */
	private synchronized void poll() {
		mIsScheduled = false;
		if (mIsPolling) {
			mRunnable.run();
			scheduleNext();
		}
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
