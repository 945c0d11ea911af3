/*
 * Returns the supported size with the largest pixel area, ignoring the surface dimensions and
 * logging each candidate and the final choice.
 */
package com.selverel.galderma.visualiser.video.camera.strategy;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class HighestResStrategy implements SizeStrategy {
	private final static String TAG = HighestResStrategy.class.getSimpleName();
	
	public static double area(Camera.Size size) {
		return size.width * size.height;
	}
	
	@Override
	public Camera.Size pickSize(List<Camera.Size> sizes, int surfaceWidth,
			int surfaceHeight) {

		// Seeding from the first element makes an empty list throw. Strict greater-than keeps the
		// earliest of several equal-area sizes.
		double maxArea = area( sizes.get(0) );
		Camera.Size maxSize = sizes.get(0);
		
		for (Camera.Size size : sizes) {
			Log.d(TAG, "supported size = "+size.width+"x"+size.height);
			double sizeArea = area(size);
			if(sizeArea > maxArea) {
				maxArea = sizeArea;
				maxSize = size;
			}
		}
		
		Log.d(TAG, "chosen size = "+maxSize.width+"x"+maxSize.height);
		
		return maxSize;
	}
	
}
