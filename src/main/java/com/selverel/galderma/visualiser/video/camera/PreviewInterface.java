package com.selverel.galderma.visualiser.video.camera;

import android.hardware.Camera;
import android.view.View;

/**
 * A camera preview that CameraView can host: it owns an open camera and the view that shows it.
 */
public interface PreviewInterface {
	public Camera.Parameters cameraParameters();

	public void setCameraParameters(Camera.Parameters params);

	/**
	 * Preview frames go to the callback as raw bytes with their width and height; null stops them.
	 */
	public void setFrameCaptureCallback(FrameCapture callback);

	/** The view that shows the preview; CameraView adds it to its AspectLayout. */
	public View outputView();

	/** The chosen preview size as it is shown on screen, i.e. turned with the display. */
	public Camera.Size optimalSize();

	public void startPreview();

	/** Stops the preview and releases the camera; the preview cannot be started again. */
	public void stopPreview();
}
