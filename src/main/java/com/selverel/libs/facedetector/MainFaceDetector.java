package com.selverel.libs.facedetector;

import android.graphics.Bitmap;

import com.selverel.libs.facedetector.impl.MFServerFaceDetect;
import com.selverel.libs.thread.BasicTask;
import com.selverel.math.MFRect;

/**
 * Stands in for the maker's face detector. It finds the face box from the bitmap's own pixels,
 * as the largest connected area of skin-toned pixels, and lays the face template of
 * MFServerFaceDetect.detectFacePointsOffline into it. The result is null when no area is large,
 * compact and face-shaped enough.
 */
public class MainFaceDetector extends BasicTask<Void, FacePoints> {

	/** The image is sampled on a grid of about this many cells along its longer side. */
	private static final int GRID = 160;
	/** Smallest share of the grid the skin area must cover. */
	private static final double MIN_AREA = 0.005;
	/** Smallest share of its bounding box the skin area must fill (an ellipse fills 0.785). */
	private static final double MIN_FILL = 0.4;
	/** A face box is at most this many times as high as wide; below that is neck. */
	private static final double MAX_FACE_HEIGHT = 1.4;

	private final Bitmap mBitmap;

	/**
	 * @param bitmap  the picture to search, in any config getPixels can read
	 * @param options not used by this detector (the callers pass null)
	 * @param flag    not used by this detector
	 */
	public MainFaceDetector(Bitmap bitmap, Object options, boolean flag) {
		mBitmap = bitmap;
	}

	@Override
	protected FacePoints doInBackground() {
		MFRect face = findFaceBox(mBitmap);
		if (face == null)
			return null;
		return MFServerFaceDetect.detectFacePointsOffline(face);
	}

	/** The face box in the bitmap's pixels, or null. */
	static MFRect findFaceBox(Bitmap bmp) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int step = Math.max(1, Math.max(w, h) / GRID);
		int gw = (w + step - 1) / step;
		int gh = (h + step - 1) / step;

		boolean[] skin = new boolean[gw * gh];
		int[] row = new int[w];
		for (int gy = 0; gy < gh; gy++) {
			bmp.getPixels(row, 0, w, 0, gy * step, w, 1);
			for (int gx = 0; gx < gw; gx++)
				skin[gy * gw + gx] = isSkin(row[gx * step]);
		}

		// largest 4-connected skin area
		int[] queue = new int[gw * gh];
		boolean[] seen = new boolean[gw * gh];
		int bestCount = 0, bx0 = 0, by0 = 0, bx1 = 0, by1 = 0;
		for (int start = 0; start < skin.length; start++) {
			if (!skin[start] || seen[start])
				continue;
			int head = 0, tail = 0;
			queue[tail++] = start;
			seen[start] = true;
			int x0 = gw, y0 = gh, x1 = -1, y1 = -1;
			while (head < tail) {
				int c = queue[head++];
				int cx = c % gw;
				int cy = c / gw;
				x0 = Math.min(x0, cx);
				x1 = Math.max(x1, cx);
				y0 = Math.min(y0, cy);
				y1 = Math.max(y1, cy);
				if (cx > 0 && skin[c - 1] && !seen[c - 1]) {
					seen[c - 1] = true;
					queue[tail++] = c - 1;
				}
				if (cx < gw - 1 && skin[c + 1] && !seen[c + 1]) {
					seen[c + 1] = true;
					queue[tail++] = c + 1;
				}
				if (cy > 0 && skin[c - gw] && !seen[c - gw]) {
					seen[c - gw] = true;
					queue[tail++] = c - gw;
				}
				if (cy < gh - 1 && skin[c + gw] && !seen[c + gw]) {
					seen[c + gw] = true;
					queue[tail++] = c + gw;
				}
			}
			if (tail > bestCount) {
				bestCount = tail;
				bx0 = x0;
				by0 = y0;
				bx1 = x1;
				by1 = y1;
			}
		}

		int boxW = bx1 - bx0 + 1;
		int boxH = by1 - by0 + 1;
		if (bestCount < MIN_AREA * gw * gh || bestCount < MIN_FILL * boxW * boxH)
			return null;
		if (boxH < 0.6 * boxW)
			return null;

		MFRect rect = new MFRect();
		rect.x = bx0 * step;
		rect.y = by0 * step;
		rect.width = boxW * step;
		rect.height = (float) Math.min(boxH, boxW * MAX_FACE_HEIGHT) * step;
		return rect;
	}

	/** Skin tone in YCbCr: Cb 77..127, Cr 133..173, not too dark, mostly opaque. */
	private static boolean isSkin(int argb) {
		if ((argb >>> 24) < 128)
			return false;
		int r = (argb >> 16) & 0xff;
		int g = (argb >> 8) & 0xff;
		int b = argb & 0xff;
		double y = 0.299 * r + 0.587 * g + 0.114 * b;
		double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
		double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
		return y > 40 && cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
	}
}
