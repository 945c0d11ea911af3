package com.selverel.galderma.visualiser.video.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

public class CameraHelper {

	/**
	 * Reads how the frames of one camera must be turned and mirrored to look upright on the
	 * current display, from its Camera.CameraInfo and the display rotation.
	 */
	public static class CameraParamsGetter {
		private final Camera.CameraInfo mInfo = new Camera.CameraInfo();
		private final int mDisplayDegrees;

		/**
		 * @param camera the open camera; its facing and mounting come from cameraNumber's info
		 */
		public CameraParamsGetter(Context context, Camera camera, int cameraNumber) {
			Camera.getCameraInfo(cameraNumber, mInfo);
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			switch (wm.getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				mDisplayDegrees = 90;
				break;
			case Surface.ROTATION_180:
				mDisplayDegrees = 180;
				break;
			case Surface.ROTATION_270:
				mDisplayDegrees = 270;
				break;
			default:
				mDisplayDegrees = 0;
			}
		}

		/**
		 * Clockwise degrees (0, 90, 180 or 270) that turn a raw frame upright on the display. A
		 * front camera's frame is then still unmirrored; see shouldFlip().
		 */
		public int cameraTotalRotation() {
			if (shouldFlip())
				return (mInfo.orientation + mDisplayDegrees) % 360;
			return (mInfo.orientation - mDisplayDegrees + 360) % 360;
		}

		/** True for a front camera, whose turned frame is mirrored to look like the preview. */
		public boolean shouldFlip() {
			return mInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		}
	}
}
