package com.selverel.libs.facedetector.impl;

import com.selverel.libs.facedetector.FacePoints;
import com.selverel.math.MFRect;
import com.selverel.math.Vector2D;

public class MFServerFaceDetect {

	/**
	 * Lays a face template into rect (a face box from hairline to chin, in bitmap pixels, +y
	 * down): eyes of 4 points centred at 30 % and 70 % of the width and 42 % of the height, and
	 * an outer lip of 7 points centred at 76 % of the height, each a contour in drawing order.
	 */
	public static FacePoints detectFacePointsOffline(MFRect rect) {
		float w = rect.width;
		float h = rect.height;
		float eyeY = rect.y + h * 0.42f;
		float eyeHalfW = w * 0.10f;
		float eyeHalfH = w * 0.04f;

		FacePoints fp = new FacePoints();
		fp.setLeftEye(eye(rect.x + w * 0.30f, eyeY, eyeHalfW, eyeHalfH));
		fp.setRighttEye(eye(rect.x + w * 0.70f, eyeY, eyeHalfW, eyeHalfH));

		float cx = rect.x + w * 0.5f;
		float cy = rect.y + h * 0.76f;
		float lipHalfW = w * 0.19f;
		float upper = h * 0.045f;
		float lower = h * 0.055f;
		fp.setOuterLip(new Vector2D[] {
				new Vector2D(cx - lipHalfW, cy),
				new Vector2D(cx - lipHalfW * 0.5f, cy - upper),
				new Vector2D(cx, cy - upper * 0.7f),
				new Vector2D(cx + lipHalfW * 0.5f, cy - upper),
				new Vector2D(cx + lipHalfW, cy),
				new Vector2D(cx + lipHalfW * 0.45f, cy + lower),
				new Vector2D(cx - lipHalfW * 0.45f, cy + lower) });
		return fp;
	}

	/** Left corner, top, right corner, bottom. */
	private static Vector2D[] eye(float cx, float cy, float halfW, float halfH) {
		return new Vector2D[] {
				new Vector2D(cx - halfW, cy),
				new Vector2D(cx, cy - halfH),
				new Vector2D(cx + halfW, cy),
				new Vector2D(cx, cy + halfH) };
	}
}
