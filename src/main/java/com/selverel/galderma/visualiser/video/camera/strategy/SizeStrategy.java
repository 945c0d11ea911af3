/*
 * Contract for choosing one camera size from a list, given the surface dimensions.
 */
package com.selverel.galderma.visualiser.video.camera.strategy;

import android.hardware.Camera;

import java.util.List;

public interface SizeStrategy {
	public Camera.Size pickSize(List<Camera.Size> sizes, int surfaceWidth, int surfaceHeight);
}
