/*
 * Returns the size with the second-largest pixel area, ignoring the surface dimensions.
 */
package com.selverel.galderma.visualiser.video.camera.strategy;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class SecondHighestResStrategy implements SizeStrategy {
	private final static String TAG = SecondHighestResStrategy.class.getSimpleName();
	
	public static double area(Camera.Size size) {
		return size.width * size.height;
	}
	
	@Override
	public Camera.Size pickSize(List<Camera.Size> sizes, int surfaceWidth,
			int surfaceHeight) {

		double maxArea = 0;
		int maxIndex = 0;
		double secondMaxArea = 0;
		int secondMaxIndex = 0;
		
		for (int i = 0; i < sizes.size(); i++) {
			double sizeArea = area(sizes.get(i));
			// Example: areas 100, 300, 200 leave the max at 300 (index 1) after the second step,
			// and then 200 takes second place at index 2. An area equal to the current max changes
			// nothing, so a single-size or all-equal list returns index 0.
			if(sizeArea > secondMaxArea && sizeArea > maxArea) {
				secondMaxArea = maxArea;
				secondMaxIndex = maxIndex;
				maxArea = sizeArea;
				maxIndex = i;
			} else if(sizeArea > secondMaxArea && sizeArea < maxArea) {
				secondMaxArea = sizeArea;
				secondMaxIndex = i;
				
			}
		}
		Camera.Size secondMaxSize = sizes.get(secondMaxIndex);
		Log.d(TAG, "chosen size = "+secondMaxSize.width+"x"+secondMaxSize.height);
		
		return secondMaxSize;
	}
	
}
