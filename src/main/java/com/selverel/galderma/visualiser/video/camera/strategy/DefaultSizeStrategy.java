/*
 * Chooses the camera size whose height is nearest the surface height, logging every offered size
 * first. The later passes run only while nothing has been picked, and an empty list yields null.
 */
package com.selverel.galderma.visualiser.video.camera.strategy;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

public class DefaultSizeStrategy implements SizeStrategy {

	@Override
	public Camera.Size pickSize(List<Camera.Size> sizes, int surfaceWidth,
			int surfaceHeight) {
        Camera.Size optimalSize = null;

        double targetRatio = -1;

        // The ratio stays -1 unless both surface dimensions are positive.
        if (surfaceWidth > 0 && surfaceHeight > 0)
          targetRatio = (double) surfaceWidth / surfaceHeight;
        
        Log.i("Camera Preview", "starting getOptimalPreviewSize");
        for (Camera.Size size : sizes)
            Log.i("Camera Preview", "sizes dump:"+size.width+", "+size.height);
        
        double minDiff = Double.MAX_VALUE;
        int targetHeight = surfaceHeight;

        // Strict less-than keeps the earliest size on ties. Example: a surface height of 720 with
        // 1920x1080, 1280x720 and 640x480 gives differences of 360, 0 and 240, so 1280x720 is
        // returned. The surface width plays no part in this pass.
        for (Camera.Size size : sizes)
        {
            double ratio = (double) size.width / size.height;
            if (Math.abs(size.height - targetHeight) < minDiff)
            {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Reached only with optimalSize still null, this pass compares each size's height-to-width
        // ratio with targetRatio.
        if (optimalSize == null)
        {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes)
            {
                if (Math.abs((double) size.height / size.width - targetRatio) < minDiff)
                {
                    optimalSize = size;
                    minDiff = Math.abs((double) size.height / size.width
                            - targetRatio);
                }
            }
        }

        // pick the size with the largest height to width ratio
        if (optimalSize == null)
        {
            double maxDiff = Double.MIN_VALUE;
            for (Camera.Size size : sizes)
            {
                if (((double) size.height / size.width) > maxDiff)
                {
                    optimalSize = size;
                    maxDiff = ((double) size.height / size.width);

                }
            }
        }
        return optimalSize;
	}
}
