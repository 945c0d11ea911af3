package com.selverel.libs.facedetector;

import android.graphics.Bitmap;

public class CameraUtils {

	/**
	 * How a raw preview frame is turned: clockwise by the given degrees, then mirrored left to
	 * right for the _FLIP values.
	 */
	public enum CameraOrientation {
		ROTATE0_NOFLIP(0, false), ROTATE0_FLIP(0, true),
		ROTATE90_NOFLIP(90, false), ROTATE90_FLIP(90, true),
		ROTATE180_NOFLIP(180, false), ROTATE180_FLIP(180, true),
		ROTATE270_NOFLIP(270, false), ROTATE270_FLIP(270, true);

		final int degrees;
		final boolean flip;

		CameraOrientation(int degrees, boolean flip) {
			this.degrees = degrees;
			this.flip = flip;
		}
	}

	/**
	 * Converts an NV21 preview frame (the camera's default preview format) of width x height into
	 * an ARGB_8888 bitmap turned and mirrored as orientation says; a 90 or 270 degree turn swaps
	 * the bitmap's width and height.
	 *
	 * @param reuse     written into when it is a mutable ARGB_8888 bitmap of the result's size;
	 *                  otherwise, and when null, a new bitmap is made
	 * @param grayscale keep only the brightness of each pixel
	 */
	public static Bitmap convertCameraPreviewToBitmap(Bitmap reuse, byte[] nv21, int width, int height,
			CameraOrientation orientation, boolean grayscale) {
		boolean swap = orientation.degrees == 90 || orientation.degrees == 270;
		int outW = swap ? height : width;
		int outH = swap ? width : height;
		int[] out = new int[outW * outH];
		int frameSize = width * height;

		for (int sy = 0; sy < height; sy++) {
			int uvRow = frameSize + (sy >> 1) * width;
			for (int sx = 0; sx < width; sx++) {
				int y = (nv21[sy * width + sx] & 0xff) - 16;
				if (y < 0)
					y = 0;
				int argb;
				if (grayscale) {
					int g = clamp((1192 * y) >> 10);
					argb = 0xff000000 | (g << 16) | (g << 8) | g;
				} else {
					int uvIndex = uvRow + (sx & ~1);
					int v = (nv21[uvIndex] & 0xff) - 128;
					int u = (nv21[uvIndex + 1] & 0xff) - 128;
					int y1192 = 1192 * y;
					int r = clamp((y1192 + 1634 * v) >> 10);
					int g = clamp((y1192 - 833 * v - 400 * u) >> 10);
					int b = clamp((y1192 + 2066 * u) >> 10);
					argb = 0xff000000 | (r << 16) | (g << 8) | b;
				}

				int ox, oy;
				switch (orientation.degrees) {
				case 90:
					ox = height - 1 - sy;
					oy = sx;
					break;
				case 180:
					ox = width - 1 - sx;
					oy = height - 1 - sy;
					break;
				case 270:
					ox = sy;
					oy = width - 1 - sx;
					break;
				default:
					ox = sx;
					oy = sy;
				}
				if (orientation.flip)
					ox = outW - 1 - ox;
				out[oy * outW + ox] = argb;
			}
		}

		Bitmap bmp = reuse;
		if (bmp == null || !bmp.isMutable() || bmp.getConfig() != Bitmap.Config.ARGB_8888
				|| bmp.getWidth() != outW || bmp.getHeight() != outH)
			bmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
		bmp.setPixels(out, 0, outW, 0, 0, outW, outH);
		return bmp;
	}

	private static int clamp(int c) {
		return c < 0 ? 0 : (c > 255 ? 255 : c);
	}
}
