/*
 * Records camera video to an MPEG-4 file with H.264 through MediaRecorder. setInputSource picks
 * the video size and setOutputFile names the target. start then posts a FutureTask via
 * ThreadUtils.asyncMain that builds, prepares and starts the recorder, and stop cancels a pending
 * task and stops and releases the recorder. Both setters must run before start, because the task
 * reads mCamera, mVideoSize and mOutputFile.
 */
package com.selverel.galderma.visualiser.video.coding;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Surface;

import com.selverel.galderma.visualiser.video.camera.strategy.HighestResStrategy;
import com.selverel.libs.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class VideoEncoder {
	Camera mCamera;
	File mOutputFile;
	MediaRecorder mRecorder;
	FutureTask<Void> mStartTask;
	Camera.Size mVideoSize;
	
	public void setOutputFile(String file) {
		setOutputFile(new File(file));
	}
	
	public synchronized void setOutputFile(File file) {
		mOutputFile = file;
	}
	
	public synchronized void setOutputSurface(Surface surface) {
		// mRecorder exists only from a start task's run until stop().
		mRecorder.setPreviewDisplay( surface );
	}
	
	public synchronized void setInputSource(Camera camera)
	{
		if(camera == null)
			throw new NullPointerException("Camera is null");
		
		mCamera = camera;
		List<Camera.Size> vsizes = mCamera.getParameters().getSupportedVideoSizes();
		// null means the camera records at its preview sizes
		if (vsizes == null)
			vsizes = mCamera.getParameters().getSupportedPreviewSizes();
		HighestResStrategy hStrat = new HighestResStrategy();
		// There is no break, so the last 1280x720 entry in the list is kept.
		for (Camera.Size s : vsizes) {
			if(s.height == 720
			&& s.width == 1280) {
				mVideoSize = s;
			}
		}
		// without 720p, fall back to the second listed size
		if( mVideoSize == null && vsizes.size() > 2) {
			mVideoSize = vsizes.get(1);
		}
		else if(mVideoSize == null) {
			mVideoSize = hStrat.pickSize(vsizes, 0, 0);
		}
	}
	
	public synchronized void start()
	{
		// An earlier task that was cancelled or has finished is dropped, while one still pending
		// makes start return without queuing another.
		if( mStartTask != null && mStartTask.isCancelled()) 
			mStartTask = null;
		if(mStartTask != null)
		{
			if(!mStartTask.isDone()) {
				return;
			}
			mStartTask = null;
		}
		mStartTask = new FutureTask<Void>(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// Here this is the anonymous Callable, so this block locks the Callable's own
				// monitor, not the encoder's.
				synchronized (this) 
				{
					try {
						mRecorder = new MediaRecorder();
						
						if(mCamera != null) {
							// The camera is unlocked before setCamera so MediaRecorder can use it.
							// The calls below follow the order MediaRecorder requires: source,
							// output format, size and encoder, output file, then prepare.
							mCamera.unlock();
							mRecorder.setCamera(mCamera);
							mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
						}
					
						mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
						mRecorder.setVideoSize( mVideoSize.width, mVideoSize.height );
						// 8388608 bits per second is 8 × 1024 × 1024.
						mRecorder.setVideoEncodingBitRate(8388608);
						mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
						mRecorder.setOutputFile( mOutputFile.getAbsolutePath() );
						mRecorder.prepare();
						
					} catch (IllegalStateException  e ) {
						e.printStackTrace();
						throw new RuntimeException(e);
					} catch (IOException e) {
						e.printStackTrace();
						throw new RuntimeException("error", e);
					}
					mRecorder.start();
					mStartTask = null;
					return null;
				}
			}
		}) {
			@Override
			protected void done() {
				// A failed start releases its recorder and is rethrown on the main thread instead
				// of staying hidden in the task.
				if (isCancelled())
					return;
				try {
					get();
				} catch (Exception e) {
					if (mRecorder != null) {
						mRecorder.release();
						mRecorder = null;
					}
					throw new RuntimeException(e.getCause());
				}
			}
		};
		ThreadUtils.asyncMain(mStartTask);
	}
	
	public synchronized void stop()
	{	
		// A finished task needs no cancelling, so only a pending one is cancelled below.
		if(mStartTask != null && mStartTask.isDone())
			mStartTask = null;
		
		// cancel a pending start task without interrupting it
		if( mStartTask != null)
			mStartTask.cancel(false);
		if(mRecorder != null)
		{
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
	}
	
	public File getOutputFile() {
		return mOutputFile;
	}

}
