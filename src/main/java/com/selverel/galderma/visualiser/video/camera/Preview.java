package com.selverel.galderma.visualiser.video.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.selverel.galderma.visualiser.video.camera.strategy.SizeStrategy;

import java.io.IOException;

/**
 * Shows an android.hardware.Camera preview in a SurfaceView. The constructor opens the camera and
 * sets the preview size that the SizeStrategy picks; the preview runs once startPreview() has been
 * called and the surface exists.
 */
public class Preview implements PreviewInterface, SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Implemented by the view that hosts a preview.
	 */
	public interface Capture {
		public void capture();

		public void onSizeChanged();

		public void onStarted();

		public void onSizeSelected();
	}

	private Camera mCamera;
	private final Camera.Size mPreviewSize;
	private final Camera.Size mShownSize;
	private final SurfaceView mSurfaceView;
	private FrameCapture mFrameCapture;
	private boolean mSurfaceReady = false;
	private boolean mWantPreview = false;
	private boolean mPreviewing = false;

	/**
	 * @param width  width of the area that shows the preview, handed to the strategy
	 * @param height height of that area
	 */
	public Preview(Context context, int cameraNumber, int width, int height, SizeStrategy strategy) {
		mCamera = Camera.open(cameraNumber);

		Camera.Parameters params = mCamera.getParameters();
		mPreviewSize = strategy.pickSize(params.getSupportedPreviewSizes(), width, height);
		params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
		mCamera.setParameters(params);

		// The preview is turned like the frames, less the mirroring a front camera's preview
		// already has.
		CameraHelper.CameraParamsGetter getter = new CameraHelper.CameraParamsGetter(context, mCamera, cameraNumber);
		int rotation = getter.cameraTotalRotation();
		int displayOrientation = getter.shouldFlip() ? (360 - rotation) % 360 : rotation;
		mCamera.setDisplayOrientation(displayOrientation);
		if (displayOrientation % 180 == 0)
			mShownSize = mPreviewSize;
		else
			mShownSize = mCamera.new Size(mPreviewSize.height, mPreviewSize.width);

		mSurfaceView = new SurfaceView(context);
		mSurfaceView.getHolder().addCallback(this);
	}

	/** The open camera, or null once stopPreview() has released it. */
	public Camera camera() {
		return mCamera;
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
		mCamera.setPreviewCallback(callback == null ? null : this);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mFrameCapture != null)
			mFrameCapture.onFrameCapture(data, mPreviewSize.width, mPreviewSize.height);
	}

	@Override
	public View outputView() {
		return mSurfaceView;
	}

	@Override
	public Camera.Size optimalSize() {
		return mShownSize;
	}

	@Override
	public void startPreview() {
		mWantPreview = true;
		if (mSurfaceReady)
			beginPreview();
	}

	private void beginPreview() {
		if (mPreviewing || mCamera == null)
			return;
		try {
			mCamera.setPreviewDisplay(mSurfaceView.getHolder());
		} catch (IOException e) {
			throw new RuntimeException("could not show the camera preview", e);
		}
		mCamera.startPreview();
		mPreviewing = true;
	}

	@Override
	public void stopPreview() {
		mWantPreview = false;
		if (mCamera == null)
			return;
		mCamera.setPreviewCallback(null);
		if (mPreviewing)
			mCamera.stopPreview();
		mPreviewing = false;
		mCamera.release();
		mCamera = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		if (mWantPreview)
			beginPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
		if (mPreviewing && mCamera != null)
			mCamera.stopPreview();
		mPreviewing = false;
	}
}
