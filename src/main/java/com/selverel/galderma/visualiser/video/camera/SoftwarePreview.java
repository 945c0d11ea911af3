/*
 * The constructor opens the camera, sets a size from DefaultSizeStrategy, fixes the frame
 * orientation and registers this object as the preview callback. Frames flow only after
 * startPreview gives the camera a SurfaceTexture target. Each frame goes first to the
 * FrameCapture. It is then converted to a Bitmap on a background thread, and the result is shown
 * and passed to the FrameListener on the main thread. mConverting is shared between those threads
 * and limits display to one conversion at a time. stopPreview releases the camera and target;
 * after that, mCamera is null and every other camera call depends on it.
 */
package com.selverel.galderma.visualiser.video.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.ImageView;

import com.selverel.galderma.visualiser.video.camera.strategy.DefaultSizeStrategy;
import com.selverel.libs.facedetector.CameraUtils;
import com.selverel.libs.utils.ThreadUtils;

import java.io.IOException;

/**
 * A camera preview drawn in software: each preview frame is turned into an upright Bitmap, shown
 * in an ImageView at its aspect ratio and handed to the FrameListener. A frame that arrives while
 * the previous one is still being converted is skipped for display.
 */
public class SoftwarePreview implements PreviewInterface, Camera.PreviewCallback {

	private Camera mCamera;
	private final Camera.Size mPreviewSize;
	private final CameraUtils.CameraOrientation mOrientation;
	private final ImageView mImageView;
	private SurfaceTexture mTarget;
	private FrameCapture mFrameCapture;
	private FrameListener mFrameListener;
	/**
	 * Set in onPreviewFrame and cleared on the main thread once a bitmap has been handled. It is
	 * volatile so that both threads see the change.
	 */
	private volatile boolean mConverting = false;
	private boolean mPreviewing = false;

	public SoftwarePreview(Context context, int cameraNumber, int width, int height) {
		mCamera = Camera.open(cameraNumber);

		Camera.Parameters params = mCamera.getParameters();
		mPreviewSize = new DefaultSizeStrategy().pickSize(params.getSupportedPreviewSizes(), width, height);
		params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		mCamera.setParameters(params);

		CameraHelper.CameraParamsGetter getter = new CameraHelper.CameraParamsGetter(context, mCamera, cameraNumber);
		// Builds the CameraUtils constant's name from the rotation and mirroring. For example, a
		// front camera needing 270 degrees gives "ROTATE270_FLIP", and a back camera needing 90
		// gives "ROTATE90_NOFLIP".
		mOrientation = CameraUtils.CameraOrientation.valueOf(
				"ROTATE" + getter.cameraTotalRotation() + (getter.shouldFlip() ? "_FLIP" : "_NOFLIP"));

		mImageView = new ImageView(context);
		// FIT_XY hands the drawable the whole view as its bounds. AspectRetainDrawable then keeps
		// the picture's aspect inside them.
		mImageView.setScaleType(ImageView.ScaleType.FIT_XY);

		// Registered here rather than in setFrameCaptureCallback, because the same callback drives
		// both the display and the capture callback.
		mCamera.setPreviewCallback(this);
	}

	/** The open camera, or null once stopPreview() has released it. */
	public Camera camera() {
		return mCamera;
	}

	public void setFrameListener(FrameListener listener) {
		mFrameListener = listener;
	}

	@Override
	public Camera.Parameters cameraParameters() {
		return mCamera.getParameters();
	}

	@Override
	public void setCameraParameters(Camera.Parameters params) {
		mCamera.setParameters(params);
	}

	@Override
	public void setFrameCaptureCallback(FrameCapture callback) {
		mFrameCapture = callback;
	}

	@Override
	public View outputView() {
		return mImageView;
	}

	@Override
	public Camera.Size optimalSize() {
		return mPreviewSize;
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		final int w = mPreviewSize.width;
		final int h = mPreviewSize.height;
		// The capture callback gets every frame, including frames skipped for display, and
		// receives the raw size, not the turned one.
		if (mFrameCapture != null)
			mFrameCapture.onFrameCapture(data, w, h);
		if (mConverting)
			return;
		mConverting = true;
		ThreadUtils.async(new Runnable() {
			@Override
			public void run() {
				// The bitmap comes back already turned and mirrored according to mOrientation.
				final Bitmap bmp = CameraUtils.convertCameraPreviewToBitmap(null, data, w, h, mOrientation, false);
				ThreadUtils.asyncMain(new Runnable() {
					@Override
					public void run() {
						// Cleared first so the next frame can start a conversion. If stopPreview
						// released the camera meanwhile, the bitmap is dropped.
						mConverting = false;
						if (mCamera == null)
							return;
						mImageView.setImageDrawable(new AspectRetainDrawable(
								new BitmapDrawable(mImageView.getResources(), bmp)));
						if (mFrameListener != null)
							mFrameListener.didGetFrame(bmp);
					}
				});
			}
		});
	}

	@Override
	public void startPreview() {
		// A second call, or a call after stopPreview, does nothing.
		if (mPreviewing || mCamera == null)
			return;
		// The camera needs a target to run its preview; the frames are drawn from the callback.
		mTarget = new SurfaceTexture(0);
		try {
			mCamera.setPreviewTexture(mTarget);
		} catch (IOException e) {
			throw new RuntimeException("could not start the camera preview", e);
		}
		mCamera.startPreview();
		mPreviewing = true;
	}

	@Override
	public void stopPreview() {
		if (mCamera == null)
			return;
		// Removing the callback before release stops new frames. A conversion already under way
		// finds mCamera null on the main thread and shows nothing.
		mCamera.setPreviewCallback(null);
		if (mPreviewing)
			mCamera.stopPreview();
		mPreviewing = false;
		mCamera.release();
		mCamera = null;
		if (mTarget != null)
			mTarget.release();
		mTarget = null;
	}
}
