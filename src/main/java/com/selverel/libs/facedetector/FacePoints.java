package com.selverel.libs.facedetector;

import android.graphics.RectF;

import com.selverel.libs.data.PListParser;
import com.selverel.math.Vector2D;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * The points of one face in the pixels of its bitmap (+y down): the left eye (the one with the
 * smaller x), the right eye and the outer lip, each a contour of 4, 4 and 7 points.
 * getAllFacePoints() lists them in that order.
 */
public class FacePoints implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final int EYE_POINTS = 4;

	private Vector2D[] mLeftEye = new Vector2D[0];
	private Vector2D[] mRightEye = new Vector2D[0];
	private Vector2D[] mOuterLip = new Vector2D[0];

	public FacePoints() {
	}

	public Vector2D[] getLeftEye() {
		return mLeftEye;
	}

	public Vector2D[] getRightEye() {
		return mRightEye;
	}

	public Vector2D[] getOuterLip() {
		return mOuterLip;
	}

	public void setLeftEye(Vector2D[] points) {
		mLeftEye = points;
	}

	public void setRighttEye(Vector2D[] points) {
		mRightEye = points;
	}

	public void setOuterLip(Vector2D[] points) {
		mOuterLip = points;
	}

	/** Makes this a deep copy of other: no point is shared afterwards. */
	public void set(FacePoints other) {
		mLeftEye = copy(other.mLeftEye);
		mRightEye = copy(other.mRightEye);
		mOuterLip = copy(other.mOuterLip);
	}

	private static Vector2D[] copy(Vector2D[] points) {
		Vector2D[] ret = new Vector2D[points.length];
		for (int i = 0; i < points.length; i++)
			ret[i] = points[i].newCopy();
		return ret;
	}

	/** The points themselves (not copies): left eye, right eye, outer lip. */
	public Vector2D[] getAllFacePoints() {
		Vector2D[] ret = new Vector2D[mLeftEye.length + mRightEye.length + mOuterLip.length];
		System.arraycopy(mLeftEye, 0, ret, 0, mLeftEye.length);
		System.arraycopy(mRightEye, 0, ret, mLeftEye.length, mRightEye.length);
		System.arraycopy(mOuterLip, 0, ret, mLeftEye.length + mRightEye.length, mOuterLip.length);
		return ret;
	}

	/**
	 * The reverse of getAllFacePoints(): count points from start are split into the left eye,
	 * the right eye and the outer lip, at the current group sizes when they add up to count and
	 * otherwise as 4, 4 and the rest.
	 */
	public void setFacePoints(Vector2D[] points, int start, int count) {
		int left = mLeftEye.length;
		int right = mRightEye.length;
		if (left + right + mOuterLip.length != count) {
			left = EYE_POINTS;
			right = EYE_POINTS;
		}
		mLeftEye = slice(points, start, left);
		mRightEye = slice(points, start + left, right);
		mOuterLip = slice(points, start + left + right, count - left - right);
	}

	private static Vector2D[] slice(Vector2D[] points, int start, int count) {
		Vector2D[] ret = new Vector2D[count];
		System.arraycopy(points, start, ret, 0, count);
		return ret;
	}

	/** The box that holds every point. */
	public void getFaceBox(RectF out) {
		Vector2D[] all = getAllFacePoints();
		out.set(all[0].x, all[0].y, all[0].x, all[0].y);
		for (Vector2D p : all)
			out.union(p.x, p.y);
	}

	/** The mean of count points from start. */
	public static Vector2D getCenterPoint(Vector2D[] points, int start, int count) {
		float sx = 0, sy = 0;
		for (int i = start; i < start + count; i++) {
			sx += points[i].x;
			sy += points[i].y;
		}
		return new Vector2D(sx / count, sy / count);
	}

	/**
	 * The mean distance of count points from their centre: 0 when they have collapsed onto one
	 * spot, NaN when there are none.
	 */
	public static double calculateSeparation(Vector2D[] points, int start, int count) {
		Vector2D c = getCenterPoint(points, start, count);
		double sum = 0;
		for (int i = start; i < start + count; i++)
			sum += Math.hypot(points[i].x - c.x, points[i].y - c.y);
		return sum / count;
	}

	/**
	 * Reads the face at index of a plist whose root is an array of faces. Each face is a dict
	 * with the arrays "leftEye", "rightEye" and "outerLip", whose points are dicts of the reals
	 * "x" and "y". The path may be an "asset://" path. PListParser gives each dict as a list of
	 * its keys and values in turn.
	 */
	public void load(String path, int index) {
		List<Object> faces = PListParser.parseToArray(path);
		List<?> face = (List<?>) faces.get(index);
		mLeftEye = readPoints(value(face, "leftEye"));
		mRightEye = readPoints(value(face, "rightEye"));
		mOuterLip = readPoints(value(face, "outerLip"));
	}

	private static Object value(List<?> dict, String key) {
		for (int i = 0; i + 1 < dict.size(); i += 2) {
			if (key.equals(dict.get(i)))
				return dict.get(i + 1);
		}
		throw new IllegalArgumentException("no " + key + " in the face points");
	}

	private static Vector2D[] readPoints(Object array) {
		List<?> list = (List<?>) array;
		Vector2D[] ret = new Vector2D[list.size()];
		for (int i = 0; i < ret.length; i++) {
			List<?> p = (List<?>) list.get(i);
			ret[i] = new Vector2D(Float.parseFloat(String.valueOf(value(p, "x"))),
					Float.parseFloat(String.valueOf(value(p, "y"))));
		}
		return ret;
	}

	/**
	 * Writes the group sizes and then every point scaled by textureLod, the scale of the saved
	 * image against the bitmap the points belong to.
	 */
	public void save(DataOutputStream out, float textureLod) throws IOException {
		out.writeInt(mLeftEye.length);
		out.writeInt(mRightEye.length);
		out.writeInt(mOuterLip.length);
		for (Vector2D p : getAllFacePoints()) {
			out.writeFloat(p.x * textureLod);
			out.writeFloat(p.y * textureLod);
		}
	}

	/** Reads what save() wrote. */
	public void load(DataInputStream in) throws IOException {
		mLeftEye = new Vector2D[in.readInt()];
		mRightEye = new Vector2D[in.readInt()];
		mOuterLip = new Vector2D[in.readInt()];
		for (Vector2D[] group : new Vector2D[][] { mLeftEye, mRightEye, mOuterLip }) {
			for (int i = 0; i < group.length; i++) {
				float x = in.readFloat();
				float y = in.readFloat();
				group[i] = new Vector2D(x, y);
			}
		}
	}
}
