/*
 * A FrameLayout that plays frames from a video file in a white-backed BannerImage. setInputFile
 * starts ExtractMpegFrames, takes its fifo and calls start, which runs process on a new thread.
 * process pops frames, sets each bitmap on the image from the main thread via ThreadUtils, and
 * sleeps 33 ms between frames. The loop ends when stop clears mWorking or the fifo signals end of
 * stream, and then it closes the fifo.
 */
package com.selverel.galderma.visualiser.video.coding.mpegextraction;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.FrameLayout;

import com.selverel.galderma.visualiser.video.camera.AspectRetainDrawable;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.libs.widget.BannerImage;
import com.selverel.utils.DeviceInfo;

import java.io.File;

public class BitmapFifoPreview extends FrameLayout {
	private final static String TAG = BitmapFifoPreview.class.getSimpleName();
	
	BitmapFifo mBitmapFifo;
	BannerImage mPreview;
	boolean mWorking;
	
	public BitmapFifoPreview(Context context) {
		super(context);
		init();
	}
	
	private void init()
	{
		mPreview = new BannerImage( getContext() );
		this.addView( mPreview );
		ViewUtils.matchParent(mPreview);
		// The width is switched to WRAP_CONTENT after ViewUtils.matchParent has run.
		mPreview.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
		mPreview.setBackgroundColor(Color.WHITE);
		
		FrameLayout.LayoutParams lp 
			= (FrameLayout.LayoutParams) mPreview.getLayoutParams();
		
		// This gives a 10 dp margin on every side, converted to pixels.
		lp.topMargin = DeviceInfo.dpToPixels(10);
		lp.leftMargin = DeviceInfo.dpToPixels(10);
		lp.bottomMargin = DeviceInfo.dpToPixels(10);
		lp.rightMargin  = DeviceInfo.dpToPixels(10);
	}
	
	public void setInputFile(File inputFile, int rotateDegrees, boolean flipHorizontally) 
	{
		if (!inputFile.exists()) {
            throw new RuntimeException("file doesn't exist " + inputFile );
        }
		ExtractMpegFrames extractor = new ExtractMpegFrames(inputFile, rotateDegrees, flipHorizontally);
		extractor.start();
		mBitmapFifo = extractor.bitmapFifo();
		start();
	}
	
	public void start()
	{
		Thread procThread = new Thread( new Runnable() {
			public void run() {
				BitmapFifoPreview.this.process();
			};
		});
		mWorking = true;
		procThread.start();
	}
	
	public synchronized boolean isWorking() {
		return mWorking;
	}
	
	public void stop() {
		synchronized (this) {
			mWorking = false;
		}
	}
	
	private void process()
	{
		// stop is seen only between frames, since a thread blocked in pop waits until a frame or
		// the end marker arrives.
		while(isWorking()) {
			Log.d(TAG, "waiting for frame ...");
			BitmapFifo.Info frame = mBitmapFifo.pop();
			// the fifo returns null once the end of the stream is reached
			if(frame == null)
				break;
			final Bitmap bmp = frame.bitmap;
			if(bmp.isRecycled())
				throw new RuntimeException("bmp must not be recycled");
			ThreadUtils.syncMainNoExcept(new Runnable() {
				public void run() {
					Log.d(TAG, "setting image");
					mPreview.setImageDrawable(new AspectRetainDrawable(new BitmapDrawable(getResources(), bmp)));
				}
			});
			
			// 33 ms per frame paces playback at about 30 frames per second, plus the time spent
			// waiting and drawing.
			ThreadUtils.sleep(33);
		}
		// Closing wakes a producer blocked in add and discards any frames still queued.
		mBitmapFifo.close();
	}
}
