/*
 * Obtains a photo for the app from the device gallery, the camera, Facebook or the Google Plus
 * app, and hands the decoded Bitmap to a Delegate. A start method launches the picker and sets
 * mGettingPhoto. The picker result later arrives as an "onActivityResult" signal, which onSignal
 * forwards to onActivityResult. That method dispatches on the request code. Gallery and Facebook
 * paths end in decodeFileForBitmap, the camera decodes through PhoneCameraHelper, and Google Plus
 * resolves and decodes on a background task. Face point data is saved to and loaded from a ".dat"
 * file named after the image.
 */
package com.selverel.galderma;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.selverel.libs.PhoneCameraHelper;
import com.selverel.libs.RequestCodes;
import com.selverel.libs.facebook.FacebookHelper;
import com.selverel.libs.facedetector.FacePoints;
import com.selverel.libs.signal.SignalManager;
import com.selverel.libs.thread.BasicTask;
import com.selverel.makeup.base.common.MemoryManager;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.FilePaths;
import com.selverel.utils.GalleryUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.commons.io.IOUtils;

public class NewPhotoManager implements SignalManager.SignalListener,
		GalleryUtils.OnFileObtainedListener {

	final static String TAG = NewPhotoManager.class.getSimpleName();

	/**
	 * The path-based onBitmapSelected is called from decodeFileForBitmap for gallery and Facebook
	 * photos. The caller-based overload is called for camera and Google Plus photos.
	 */
	public interface Delegate {
		public void onBadPhotoSelected(NewPhotoManager caller);

		public void onBitmapSelected(NewPhotoManager caller, Bitmap bmp);

		public void onBitmapSelected(String imagePath, Bitmap webBmp);
	}

	/**
	 * This per-instance request code is compared against the result's request code to recognise
	 * Google Plus picks.
	 */
	int GOOGLE_PLUS_PICK_PHOTO = RequestCodes.nextCode(this, 1);

	PhoneCameraHelper mPhoneCamera;
	/**
	 * Held weakly so the manager does not keep the activity alive. getActivity returns null once
	 * the activity has been collected.
	 */
	WeakReference<Activity> mActivityRef;
	/**
	 * Set when a picker is launched and cleared at the start of onActivityResult.
	 */
	boolean mGettingPhoto;
	private Delegate delegate;

	public NewPhotoManager(Activity activity, Delegate del) {
		if (activity == null)
			throw new NullPointerException("activity cannot be null.");

		if (del == null)
			throw new NullPointerException("delegate cannot be null.");

		mActivityRef = new WeakReference<Activity>(activity);
		delegate = del;
		mGettingPhoto = false;
	}

	Activity getActivity() {
		return (mActivityRef == null) ? null : mActivityRef.get();
	}

	public boolean isGettingPhoto() {
		return mGettingPhoto;
	}

	public static boolean isInternetRequired(String filePath) {
		return (filePath.contains("http://") || filePath.contains("https://")
				|| filePath.contains("ftp://"));
	}

    /**
     * Writes PNG at quality 100. Returns false for a null bitmap or file, or when the file cannot
     * be opened or written; otherwise it returns the result of compress.
     */
    public static boolean saveBitmap(Bitmap bmp, File bmpFile) {
        {
            Log.d(TAG, "Saving bmp");

            if (bmp == null){
                Log.d(TAG, "null bitmap");
            } else if (bmpFile == null){
                Log.d(TAG, "null file");
            }

            if (bmp == null || bmpFile == null) {
                return false;
            }
            
            boolean success = true;
            FileOutputStream bmpStream = null;
            try {
                bmpStream = new FileOutputStream(bmpFile);
                success = bmp.compress(Bitmap.CompressFormat.PNG, 100, bmpStream);
                bmpStream.close();
            } catch (FileNotFoundException e) {
            	Log.d(TAG, "File not found");
                e.printStackTrace();
                success = false;
			} catch (IOException e) {
				Log.d(TAG, "IO exception");
				e.printStackTrace();
                success = false;
			}
            finally{
                // Closes the stream again when an exception skipped the close above; closeQuietly
                // ignores any error from that.
                IOUtils.closeQuietly(bmpStream);
            }
            return success;
        }
    }

	void startGallery() {
		GalleryUtils.startGalleryIntent(getActivity(), this);
		mGettingPhoto = true;
	}

	void startCamera() {
		mPhoneCamera = new PhoneCameraHelper(this);
		// Unlike the gallery starts, the flag reflects whether takePhoto reported that it started.
		mGettingPhoto = mPhoneCamera.takePhoto(getActivity());
	}

	void startGalleryWithCamera() {
		GalleryUtils.startGalleryIntentWithCamera(getActivity(), this);
		mGettingPhoto = true;
	}

	void startFacebook() {
		// Without a connection only a dialog is shown and mGettingPhoto keeps its previous value.
		if (!DeviceInfo.isInternetConnected()) {
			DialogUtils.showOk(getActivity(), R.string.dialogok_nointernet_title,
					R.string.dialogok_nointernet_message);
		}else{
			try {
				FacebookHelper.getPicture(getActivity());
			} catch (UnsupportedOperationException e) {
				e.printStackTrace();
			}
			mGettingPhoto = true; // set even if the picker could not be started
		}

	}

    void startGooglePlus(){

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setPackage("com.google.android.apps.plus");
	    intent.setType("image/*");

        // The flag is set before the launch, so it stays true when the app is missing and only the
        // toast appears.
        mGettingPhoto = true;

        try {
            getActivity().startActivityForResult(intent, GOOGLE_PLUS_PICK_PHOTO);
        } catch (ActivityNotFoundException e) {
            DialogUtils.makeToast(R.string.google_plus_app_not_available);
        }

    }


	@Override
	public void onSignal(Object signaler, Comparable<?> signalName,
			Object[] params) {
		// Other signals are ignored. The parameters are request code, result code and the result
		// Intent, in that order.
		if (signalName.equals("onActivityResult")) {
			int requestCode = SignalManager.toInt(params[0]);
			int resultCode = SignalManager.toInt(params[1]);
			Intent data = (Intent) params[2];
			onActivityResult(requestCode, resultCode, data);
		}
	}

	void onActivityResult(int requestCode, int resultCode, Intent data) {
		mGettingPhoto = false;

		// A cancelled result notifies the delegate here. Every later branch except Google Plus
		// needs RESULT_OK, and the Google Plus branch only logs, so no second delegate call
		// follows.
		if (resultCode == Activity.RESULT_CANCELED) {
			delegate.onBadPhotoSelected(this);
		}

		// On success GalleryUtils resolves the chosen file and reports back through
		// OnFileObtained, which decodes it.
		if (requestCode == GalleryUtils.getRequestCode(getActivity(), this)) {
			Log.d(TAG, "Request code is for gallery.");
			if (resultCode == Activity.RESULT_OK) {
				GalleryUtils gal = new GalleryUtils(getActivity(), this);
				gal.start(requestCode, resultCode, data, this);
				return;
			}
		}

		if (requestCode == FacebookHelper.REQUEST_PHOTO_PICKER) {
			Log.d(TAG, "Request code is for facebook.");
			if (resultCode == Activity.RESULT_OK) {
				String fileName;
				try {
					// A null Intent raises NullPointerException here, which is reported as a bad
					// photo.
					fileName = data.getDataString();
					decodeFileForBitmap(fileName);
				} catch (NullPointerException e) {
					delegate.onBadPhotoSelected(this);
					e.printStackTrace();
				}
				return;
			}
		}

		if (requestCode == PhoneCameraHelper.getRequestCode(this)) {
			Log.d(TAG, "Request code is for camera.");
			if (resultCode == Activity.RESULT_OK) {

				// If startCamera was not called on this instance, a new helper is created so the
				// result can still be read.
				if (mPhoneCamera == null) {
					mPhoneCamera = new PhoneCameraHelper(this);
				}

				Bitmap cameraBmp = mPhoneCamera.getBitmap(getActivity(),
						requestCode, resultCode, data);
				// The helper is dropped after one result, so the next camera start creates a new
				// one.
				mPhoneCamera = null;

				if (cameraBmp != null) {
					delegate.onBitmapSelected(this, cameraBmp);
					return;
				} else {
					DialogUtils.showOk(getActivity(),
							R.string.dialogok_camera_fail_title,
							R.string.dialogok_camera_fail_message);
				}
			}
		}

        if (requestCode == GOOGLE_PLUS_PICK_PHOTO) {
			Log.d(TAG, "Request code is for google plus.");
            if (resultCode == Activity.RESULT_OK) {
				Log.d(TAG, "google plus result ok true");

                Uri selectedImage = data.getData();

				new GalleryUtils(getActivity(), "googleplus");

				// Resolving the image Uri and decoding it both run inside GooglePlusLoader, off
				// the calling thread.
				GalleryUtils.ResolveTask resolve = GalleryUtils.resolve(selectedImage);

				GooglePlusLoader task = new GooglePlusLoader(resolve);
				task.execute();

			} else{
				Log.d(TAG, "google plus result ok false");
			}

			return;
        }

	}

    /**
     * Returns the file path stored in the media DATA column of the first row for the Uri. The
     * cursor is closed in every case.
     */
    String getRealPathFromURI(Context context, Uri contentUri) {
         Cursor cursor = null;
         try {
              String[] proj = { MediaStore.Images.Media.DATA };
              cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
              int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
              cursor.moveToFirst();
              return cursor.getString(column_index);
         } finally {
              if (cursor != null) {
                   cursor.close();
              }
         }
    }

	@Override
	public void OnFileObtained(String imageAbsoluteFilePath) {
		decodeFileForBitmap(imageAbsoluteFilePath);
	}

	/**
	 * Handles three cases: a null path, a remote path while offline, and decoding. Each of the
	 * first two shows its own dialog. Decoding is limited to MemoryManager's pixel count for
	 * photos. Only a non-null bitmap reaches the delegate; failures show a dialog without calling
	 * onBadPhotoSelected.
	 */
	void decodeFileForBitmap(String filePath) {
		Bitmap galleryBmp = null;

		if (filePath == null){
			DialogUtils.showOk(getActivity(), R.string.dialogok_bad_photo_title,
					R.string.dialogok_bad_photo_message);
		} else if (isInternetRequired(filePath) &&
                    !DeviceInfo.isInternetConnected()) {
                DialogUtils.showOk(getActivity(), R.string.dialogok_needinternet_photo_title,
                        R.string.dialogok_needinternet_photo_message);

		} else {
			try {
				galleryBmp = PhoneCameraHelper.decodeFileForIP(filePath,
						MemoryManager.getPixelCountForPhoto());
			} catch (FileNotFoundException e) {
				DialogUtils.showOk(getActivity(),
						R.string.dialogok_bad_photo_title,
						R.string.dialogok_bad_photo_message);
			} catch (IOException e) {
				DialogUtils.showOk(getActivity(),
						R.string.dialogok_bad_photo_title,
						R.string.dialogok_bad_photo_message);
			} catch (OutOfMemoryError e) {
				DialogUtils.showOk(getActivity(),
						R.string.dialogok_nomem_photo_title,
						R.string.dialogok_nomem_photo_message);
				// Reports the memory failure so MemoryManager can respond to it.
				MemoryManager.onOutOfMemoryDetected(true);
			}

			if (galleryBmp != null) {
				delegate.onBitmapSelected(filePath, galleryBmp);
			}
		}
	}

    /**
     * Runs the resolve task as a subtask on the background thread, then decodes the resolved file.
     * It reports to the delegate on completion.
     */
    class GooglePlusLoader extends BasicTask<Integer, Bitmap>{

        public GooglePlusLoader(GalleryUtils.ResolveTask resolve){
            mTask = resolve;
        }

        GalleryUtils.ResolveTask mTask;

        @Override
        protected Bitmap doInBackground() {
            mTask.executeAsSubTask(this);
            String file = mTask.getSubed();

            Bitmap bmp = null;
            try {
                // This overload takes no pixel-count limit, unlike decodeFileForBitmap.
                bmp = PhoneCameraHelper.
                            decodeFileForIP(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // A null result shows a toast and reports a bad photo; otherwise the bitmap goes to
            // the caller-based delegate method.
            if (result == null){
                DialogUtils.makeToast("Bad photo selected. Please try a different photo.");
                delegate.onBadPhotoSelected(NewPhotoManager.this);
            }else{
                delegate.onBitmapSelected(NewPhotoManager.this, result);
            }
        }
    }

    /**
     * Writes "<filenameNoExt>.dat" into the "beautyapp" folder under the public Pictures
     * directory. That folder is not created here: when it is missing, only an error is logged. The
     * success flag from saveFacepoints is not passed on.
     */
    public void saveFacepointsOnly(String filenameNoExt, FacePoints fps, float textureLod){

		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir = new File(dir, "beautyapp");


		if (!dir.exists()){
			Log.e(TAG, dir.getPath() + " does not exist. ");
		}else {


			String datFilename =filenameNoExt + "." + "dat";
			File datFile = new File(dir, datFilename);

			saveFacepoints(fps, datFile, textureLod);
		}
	}

    /**
     * Opens the file through a DataOutputStream and lets FacePoints write itself with the given
     * texture level. Returns false when the file cannot be opened or written.
     */
    private boolean saveFacepoints(FacePoints fps, File facePointsFile, float textureLod){
        boolean success = true;
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(facePointsFile);

            DataOutputStream dataStream = new DataOutputStream(stream);
            fps.save(dataStream, textureLod);
            stream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            success = false;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        finally{
            IOUtils.closeQuietly(stream);
        }
        return success;
    }

    /**
     * Looks for a ".dat" file beside the image, after FilePaths.removeExtension has dropped the
     * image's extension. When the file is missing or is not a regular file, fps is left untouched
     * and only a debug message is logged.
     */
    public static void loadFacepoints(String bmpFilePath, FacePoints fps){

        boolean success = true;
        String facepointsFilePath = FilePaths.removeExtension(bmpFilePath);
        facepointsFilePath += ".dat";
        File facePointsFile = new File(facepointsFilePath);
        if (!(facePointsFile.exists() && facePointsFile.isFile())){
            Log.d(TAG, facepointsFilePath + " doesn't exist.");
            success = false;
        }

        if (success){

            FileInputStream stream = null;
            if (success){
                try {
                    stream = new FileInputStream(facePointsFile);

                    DataInputStream dataStream = new DataInputStream(stream);
                    // FacePoints reads its own format from the stream; read errors are printed and
                    // otherwise ignored.
                    fps.load(dataStream);
                    stream.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    success = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
                finally{
                    IOUtils.closeQuietly(stream);
                }
            }
        }
    }


}
