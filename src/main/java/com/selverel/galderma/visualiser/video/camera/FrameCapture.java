/*
 * Callback that receives raw preview frame bytes with their width and height.
 */
package com.selverel.galderma.visualiser.video.camera;

public interface FrameCapture {
	public void onFrameCapture( byte[] data, int width, int height );
}
