/*
 * Collects up to three camera captures, assigned by capture order to the front, left and right
 * bitmaps. onPictureTaken decodes a full picture, rotates it by mDegrees and mirrors it when
 * mFlipBitmap is set. onPreviewFrame keeps one preview frame only after takePicture() raises the
 * flag, converts it with the orientation chosen in the constructor and downscales it. Both paths
 * share mPicturesTaken: the index is read and incremented on the calling thread, then the bitmap
 * is built and stored on a background thread via ThreadUtils.async. A fourth or later capture only
 * logs an error.
 */
package com.selverel.galderma.visualiser.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.Log;

import com.selverel.libs.facedetector.CameraUtils;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.ThreadUtils;

public class PictureRecorder implements Camera.PictureCallback, Camera.PreviewCallback{

	private final String TAG = PictureRecorder.class.getSimpleName();
	public  Bitmap frontBitmap;
	public  Bitmap leftBitmap;
	public  Bitmap rightBitmap;
	boolean takePicture;
	private int mPicturesTaken = 0;
	int mDegrees;
	boolean mFlipBitmap;
	CameraUtils.CameraOrientation mCameraOrientation;
	
	Camera.Size mPictureSize;
	
	/**
	 * Maps the angle and flip flag to a preview orientation; example: 90 with flip gives
	 * ROTATE90_FLIP, while any angle other than 0, 90, 180 or 270 gives ROTATE270_NOFLIP
	 * regardless of flip.
	 */
	public PictureRecorder(int degrees, boolean flipBitmap, Camera.Size pictureSize){
		mPictureSize = pictureSize;
		mDegrees = degrees;
		mFlipBitmap = flipBitmap;
		switch(degrees){
		case 90:
			if(!flipBitmap){
				mCameraOrientation = CameraUtils.CameraOrientation.ROTATE90_NOFLIP;
			}else{
				mCameraOrientation = CameraUtils.CameraOrientation.ROTATE90_FLIP;
			}
			break;
		case 180:
			if(!flipBitmap){
				mCameraOrientation = CameraUtils.CameraOrientation.ROTATE180_NOFLIP;
			}else{
				mCameraOrientation = CameraUtils.CameraOrientation.ROTATE180_FLIP;
			}
			break;
		case 270:
			if(!flipBitmap){
				mCameraOrientation = CameraUtils.CameraOrientation.ROTATE270_NOFLIP;
			}else{
				mCameraOrientation = CameraUtils.CameraOrientation.ROTATE270_FLIP;
			}
			break;
		case 0:
			if(!flipBitmap){
				mCameraOrientation = CameraUtils.CameraOrientation.ROTATE0_NOFLIP;
			}else{
				mCameraOrientation = CameraUtils.CameraOrientation.ROTATE0_FLIP;
			}
			break;
		default:
			mCameraOrientation = CameraUtils.CameraOrientation.ROTATE270_NOFLIP;
		}
	}
	
	/**
	 * Only arms the flag; the next onPreviewFrame call does the capture.
	 */
	public void takePicture(){
		takePicture = true;
	}
	
	 /**
	  * Rotates about the origin; createBitmap recomputes the output bounds, so 90 degrees turns a
	  * 640x480 source into 480x640.
	  */
	 public static Bitmap RotateBitmap(Bitmap source, float angle)
	 {
	       Matrix matrix = new Matrix();
	       matrix.postRotate(angle);
	       return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	 }
	 
	 public static Bitmap flipBitmap(Bitmap source)
	 {
	       Matrix matrix = new Matrix();
	       // Scaling x by -1 mirrors the image into negative x, and the width translation moves it
	       // back into view.
	       matrix.setScale(-1, 1);
	       matrix.postTranslate(source.getWidth(), 0);
	       return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	 }
	
	@Override
	public void onPictureTaken(final byte[] data, Camera camera)
	{
		// The index is fixed here because mPicturesTaken will have moved on by the time the
		// runnable runs.
		final int i = mPicturesTaken;
		mPicturesTaken++;
		ThreadUtils.async(new Runnable(){
			public void run(){
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				Bitmap rotatedBitmap = RotateBitmap(bitmap, mDegrees);
				Bitmap finalBitmap;
				if(mFlipBitmap){
					finalBitmap = flipBitmap(rotatedBitmap);
				}else{
					finalBitmap = rotatedBitmap;
				}
				switch(i){
				case 0:
					frontBitmap = finalBitmap;
					Log.d(TAG, "Set front");
					break;
				case 1:
					leftBitmap = finalBitmap;
					Log.d(TAG, "Set left");
					break;
				case 2:
					rightBitmap = finalBitmap;
					Log.d(TAG, "Set right");
					break;
				default:
					Log.e(TAG, "Bad index");
				}
				Log.d(TAG, "Picture size is: "+mPictureSize.width+" "+mPictureSize.height+" bitmap size is: "+finalBitmap.getWidth()+" "+finalBitmap.getHeight());
			}
		});
	}



	@Override
	public void onPreviewFrame(final byte[] data, Camera camera)
	{

		if(takePicture){
			// Cleared at once so only the single next frame after takePicture() is kept.
			takePicture = false;
			final int i = mPicturesTaken;
			mPicturesTaken++;
			ThreadUtils.async(new Runnable(){
				public void run(){
					// The raw preview bytes are interpreted with mPictureSize as their dimensions.
					Bitmap bitmap = CameraUtils.convertCameraPreviewToBitmap(
							null,
							data,
							mPictureSize.width,
							mPictureSize.height,
							mCameraOrientation,false);
					int targetWidth = 720;
					int targetHeight = 1280;
					// Downscale large frames while still covering the target size
					float widthRatio = (float)targetWidth/(float)bitmap.getWidth();
					float heightRatio = (float)targetHeight/(float)bitmap.getHeight();
					// Example: a 1440x1920 frame gives ratios 0.5 and 0.667; the larger, 0.667,
					// yields 960x1280, covering both targets. A 480x640 frame gives ratios above 1
					// and is left unscaled.
					float maxRatio = Math.max(widthRatio, heightRatio);
					if(maxRatio<1){
						bitmap = BitmapUtils.resize(bitmap, (int)(bitmap.getWidth()*maxRatio), (int)(bitmap.getHeight()*(maxRatio)), Bitmap.Config.ARGB_8888);
					}
					switch(i){
					case 0:
						frontBitmap = bitmap;
						Log.d(TAG, "Set front");
						break;
					case 1:
						leftBitmap = bitmap;
						Log.d(TAG, "Set left");
						break;
					case 2:
						rightBitmap = bitmap;	
						Log.d(TAG, "Set right");
						break;
					default:
						Log.e(TAG, "Bad index");
					}
					Log.d(TAG, "Degrees: "+mDegrees+" shouldBitmap: "+mFlipBitmap+" dataSize: "+data.length);
					Log.d(TAG, "Picture size is: "+mPictureSize.width+" "+mPictureSize.height+" bitmap size is: "+bitmap.getWidth()+" "+bitmap.getHeight());
				}
			});
		}
	}
	
}
