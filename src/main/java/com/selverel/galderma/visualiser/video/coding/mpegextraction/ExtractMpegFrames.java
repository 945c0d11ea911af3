/*
 * Starts frame extraction from a video file into a BitmapFifo capped at two frames. start builds
 * an ExtractMpegFramesTest with the path, rotation, flip flag and fifo and runs it through its
 * wrapper. isDone reports the wrapper's state, so start must be called before isDone.
 */
package com.selverel.galderma.visualiser.video.coding.mpegextraction;

import java.io.File;

public class ExtractMpegFrames {
	
	File mInputFile;
	BitmapFifo mBitmapFifo = new BitmapFifo();
	ExtractMpegFramesTest mExtractor;
	int mRotateDegrees;
	boolean mFlipHorizontally;
	ExtractMpegFramesTest.ExtractMpegFramesWrapper mExtractWrapper;
	
	public ExtractMpegFrames(File input
							,int rotateDegrees
							,boolean flipHorizontally) {
		mInputFile = input;
		mBitmapFifo.setMaxSize(2);
		mRotateDegrees = rotateDegrees;
		mFlipHorizontally = flipHorizontally;
	}
	
	public void start()
	{
		mExtractor = new ExtractMpegFramesTest(mInputFile.getAbsolutePath()
											  ,mRotateDegrees
											  ,mFlipHorizontally
											  ,mBitmapFifo);
		mExtractWrapper = ExtractMpegFramesTest.ExtractMpegFramesWrapper.runTest(mExtractor);
	}
	
	public synchronized boolean isDone() {
		return mExtractWrapper.isDone();
	}
	
	public BitmapFifo bitmapFifo() {
		return mBitmapFifo;
	}
}
