package com.selverel.galderma.visualiser.video.camera;

import android.graphics.Bitmap;

/*
 * App defined frame sampling class
 * */
public interface FrameListener
{
	/**
	 * Receives one sampled preview frame as a Bitmap.
	 */
	public void didGetFrame( Bitmap bmp );
}
