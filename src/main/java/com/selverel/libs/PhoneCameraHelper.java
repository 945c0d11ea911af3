package com.selverel.libs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import com.selverel.utils.AppKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.WeakHashMap;

/**
 * Takes a photo through the phone's camera app and decodes it. The camera app writes the photo to
 * one fixed file, so any helper can read the result, not only the one that started the camera.
 */
public class PhoneCameraHelper {

	private static final String TAG = "PhoneCameraHelper";
	private static final String PHOTO_FILE_NAME = "camera_photo.jpg";

	private static final WeakHashMap<Object, Integer> sRequestCodes = new WeakHashMap<Object, Integer>();

	private final Object mRequester;

	/**
	 * @param requester the object the camera result is for; its request code is
	 *                  getRequestCode(requester)
	 */
	public PhoneCameraHelper(Object requester) {
		mRequester = requester;
	}

	/**
	 * The request code of requester's camera requests; the same on every call for one requester.
	 */
	public static synchronized int getRequestCode(Object requester) {
		Integer code = sRequestCodes.get(requester);
		if (code == null) {
			code = RequestCodes.nextCode(requester, 1);
			sRequestCodes.put(requester, code);
		}
		return code;
	}

	private static File photoFile(Activity activity) {
		File dir = activity.getExternalCacheDir();
		if (dir == null) {
			dir = activity.getCacheDir();
		}
		return new File(dir, PHOTO_FILE_NAME);
	}

	/**
	 * Starts the camera app for a photo.
	 *
	 * @return false if no camera app could be started
	 */
	public boolean takePhoto(Activity activity) {
		File file = photoFile(activity);
		file.delete();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		try {
			activity.startActivityForResult(intent, getRequestCode(mRequester));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no camera app", e);
			return false;
		}
		return true;
	}

	/**
	 * Decodes the photo of a camera result. Without the photo file, the small picture a camera
	 * app may return in the result's "data" extra is used.
	 *
	 * @return the photo, or null if the result is not a successful camera result or has no photo
	 */
	public Bitmap getBitmap(Activity activity, int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || requestCode != getRequestCode(mRequester)) {
			return null;
		}
		File file = photoFile(activity);
		if (file.isFile() && file.length() > 0) {
			try {
				return decodeFileForIP(file.getAbsolutePath());
			} catch (IOException e) {
				Log.e(TAG, "cannot read " + file, e);
				return null;
			}
		}
		if (data != null && data.getExtras() != null) {
			Object thumb = data.getExtras().get("data");
			if (thumb instanceof Bitmap) {
				return (Bitmap) thumb;
			}
		}
		return null;
	}

	/**
	 * Decodes an image for image processing, at most as many pixels as the screen has.
	 */
	public static Bitmap decodeFileForIP(String path) throws FileNotFoundException, IOException {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		return decodeFileForIP(path, dm.widthPixels * dm.heightPixels);
	}

	/**
	 * Decodes an image for image processing: ARGB_8888, subsampled by powers of two to at most
	 * maxPixels pixels (0 or less: no limit), and turned upright by its EXIF orientation.
	 *
	 * @param path a file path, or a file://, content://, asset://, http(s):// or ftp:// URL
	 * @return the bitmap
	 * @throws IOException also when the data is not a decodable image
	 */
	public static Bitmap decodeFileForIP(String path, int maxPixels) throws FileNotFoundException, IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		InputStream in = open(path);
		try {
			BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			throw new IOException("not a decodable image: " + path);
		}

		int sample = 1;
		if (maxPixels > 0) {
			while ((long) (opts.outWidth / sample) * (opts.outHeight / sample) > maxPixels) {
				sample *= 2;
			}
		}
		BitmapFactory.Options decode = new BitmapFactory.Options();
		decode.inSampleSize = sample;
		decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bmp;
		in = open(path);
		try {
			bmp = BitmapFactory.decodeStream(in, null, decode);
		} finally {
			in.close();
		}
		if (bmp == null) {
			throw new IOException("not a decodable image: " + path);
		}

		int degrees = exifRotation(path);
		if (degrees != 0) {
			Matrix m = new Matrix();
			m.setRotate(degrees);
			Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
			if (rotated != bmp) {
				bmp.recycle();
			}
			bmp = rotated;
		}
		return bmp;
	}

	private static InputStream open(String path) throws IOException {
		if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("ftp://")) {
			return new URL(path).openStream();
		}
		if (path.startsWith("content://")) {
			InputStream in = AppKeys.getContext().getContentResolver().openInputStream(Uri.parse(path));
			if (in == null) {
				throw new FileNotFoundException(path);
			}
			return in;
		}
		if (path.startsWith("asset://")) {
			return AppKeys.getContext().getAssets().open(path.substring("asset://".length()));
		}
		if (path.startsWith("file://")) {
			return new FileInputStream(Uri.parse(path).getPath());
		}
		return new FileInputStream(path);
	}

	/**
	 * Clockwise rotation that makes the image upright, from the EXIF data of a local file (0 for
	 * other sources or without EXIF data).
	 */
	private static int exifRotation(String path) {
		String file = path.startsWith("file://") ? Uri.parse(path).getPath() : path;
		if (file == null || file.contains("://")) {
			return 0;
		}
		try {
			int orientation = new ExifInterface(file).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}
}
