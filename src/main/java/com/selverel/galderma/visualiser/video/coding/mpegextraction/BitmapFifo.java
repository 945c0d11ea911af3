/*
 * Bounded blocking queue that hands decoded frames from a producer to a consumer, each with a
 * copied MediaCodec.BufferInfo and a chunk size. add blocks while the queue is full and pop blocks
 * while it is empty, and every change calls notifyAll so both sides recheck. addEnd queues a
 * marker with a null bitmap and null buffer info, which pop turns into a null return after closing
 * the fifo. close clears queued items and releases every waiter.
 */
package com.selverel.galderma.visualiser.video.coding.mpegextraction;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.os.Build;

import java.io.Closeable;
import java.util.LinkedList;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class BitmapFifo implements Closeable {
	
	private LinkedList<Info> mItems = new LinkedList<Info>();
	
	private int mMaxSize = Integer.MAX_VALUE;
	
	private boolean mClosed = false;
	
	/**
	 * Waiters are woken so that a raised limit lets blocked producers continue.
	 */
	public synchronized void setMaxSize(int s) {
		mMaxSize = s;
		notifyAll();
	}
	
	public synchronized void waitForSpace() {
		boolean interrupted = false;
		while(mItems.size() >= mMaxSize
		  && !mClosed) {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupt does not end the wait. The flag is restored once the wait is over.
				interrupted = true;
			}
		}
		if(interrupted)
			Thread.currentThread().interrupt();
	}
	
	public synchronized void waitForOffers() {
		boolean interrupted = false;
		while( mItems.isEmpty() 
			&& !mClosed) {
			try {
				wait();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if(interrupted)
			Thread.currentThread().interrupt();
		
		// Because close empties the queue, any pop after close throws here, including one after
		// the end marker has been returned as null.
		if(mClosed)
			throw new RuntimeException("cannot wait for offers when closed");
	}
	
	public synchronized void addEnd() {
		if(!mClosed)
			mItems.add(new Info(null, null, 0));
		notifyAll();
	}
	
	public synchronized void add(MediaCodec.BufferInfo info, Bitmap bmp, int chunkSize) {
		if(bmp == null)
			throw new NullPointerException("got a null bitmap");
		if(bmp.isRecycled())
			throw new IllegalArgumentException("bitmap must not be recycled");
		
		waitForSpace();
		// The fifo may have closed during the wait, and in that case the frame is dropped.
		if( !mClosed )
			mItems.add(new Info(info, bmp, chunkSize));
		notifyAll();
	}
	
	public synchronized Info pop() {
		waitForOffers();
		Info info = mItems.pop();
		notifyAll();
		if(info.bitmap == null // this is how we handle the end
		&& info.bufferInfo == null) {
			this.close();
			info = null;
		}
		return info;
	}
	
	@Override
	public synchronized void close() {
		mClosed = true;
		mItems.clear();
		notifyAll();
	}
	
	public synchronized boolean isClosed() {
		return mClosed;
	}
	
	public static class Info
	{
		/**
		 * Copying the four values via set keeps the queued entry independent of later changes to
		 * the caller's BufferInfo.
		 */
		public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		public Bitmap bitmap;
		public int chunkSize;
		
		public Info(MediaCodec.BufferInfo info, Bitmap bmp, int chunkSize)
		{
			// a null buffer info marks the end of the stream
			if (info != null)
				this.bufferInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
			else
				this.bufferInfo = null;
			bitmap = bmp;
			this.chunkSize = chunkSize;
		}
	}
}
