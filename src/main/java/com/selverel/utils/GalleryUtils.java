package com.selverel.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.selverel.libs.RequestCodes;
import com.selverel.libs.thread.AutoClose;
import com.selverel.libs.thread.BasicTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Picking a picture from the gallery (optionally offering the camera too) and turning the pick
 * into a file path.
 * <p>
 * Start the pick with startGalleryIntent or startGalleryIntentWithCamera; the result comes back to
 * the activity's or fragment's onActivityResult with the request code {@link #REQUEST_GALLERY}
 * (also given by getRequestCode). Hand it to {@link #start} of a GalleryUtils made for the same
 * owner, which reports the picture's file path to an {@link OnFileObtainedListener} before it
 * returns (null if the pick could not be read), so within the result delivery, before the caller
 * resumes.
 */
public class GalleryUtils {
    static final String TAG = GalleryUtils.class.getSimpleName();

    /** Request code of the gallery pick, reserved from RequestCodes so it meets no other code. */
    public static final int REQUEST_GALLERY = RequestCodes.nextCode(GalleryUtils.class, 1);

    /** The file the camera was asked to write by the last startGalleryIntentWithCamera. */
    private static File sCameraFile;

    public interface OnFileObtainedListener {
        void OnFileObtained(String path);
    }

    private final Object mHost;
    private final Object mOwner;

    /** For a pick started from activity on behalf of owner. */
    public GalleryUtils(Activity activity, Object owner) {
        mHost = activity;
        mOwner = owner;
    }

    /** For a pick started from fragment on behalf of owner. */
    public GalleryUtils(Fragment fragment, Object owner) {
        mHost = fragment;
        mOwner = owner;
    }

    /** The request code that picks started from activity for owner come back with. */
    public static int getRequestCode(Activity activity, Object owner) {
        return REQUEST_GALLERY;
    }

    /** Opens the gallery; the result goes to activity.onActivityResult. */
    public static void startGalleryIntent(Activity activity, Object owner) {
        activity.startActivityForResult(galleryIntent(), getRequestCode(activity, owner));
    }

    /** Opens the gallery; the result goes to fragment.onActivityResult. */
    public static void startGalleryIntent(Fragment fragment, Object owner) {
        fragment.startActivityForResult(galleryIntent(), REQUEST_GALLERY);
    }

    /**
     * Lets the user choose between the gallery and taking a photo with the camera; the result goes
     * to activity.onActivityResult.
     */
    public static void startGalleryIntentWithCamera(Activity activity, Object owner) {
        File dir = activity.getExternalCacheDir();
        if (dir == null)
            dir = FilePaths.getCacheDir();
        dir.mkdirs();
        sCameraFile = new File(dir, "camera_" + System.currentTimeMillis() + ".jpg");

        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sCameraFile));

        Intent chooser = Intent.createChooser(galleryIntent(), null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{camera});
        activity.startActivityForResult(chooser, getRequestCode(activity, owner));
    }

    /** A task that turns uri into a file path; run it (normally as a sub task) and read getSubed(). */
    public static ResolveTask resolve(Uri uri) {
        return new ResolveTask(uri, false, null);
    }

    /** Same as start(requestCode, resultCode, data, listener, false). */
    public void start(int requestCode, int resultCode, Intent data, OnFileObtainedListener listener) {
        start(requestCode, resultCode, data, listener, false);
    }

    /**
     * Handles the result of a pick and reports the picture's file path to listener before it
     * returns. With copy the picture is first copied to a new file in the cache folder, so the
     * listener may move or delete it without touching the user's picture.
     */
    public void start(int requestCode, int resultCode, Intent data, OnFileObtainedListener listener,
                      boolean copy) {
        if (requestCode != REQUEST_GALLERY || resultCode != Activity.RESULT_OK)
            return;
        Uri uri = data == null ? null : data.getData();
        if (uri == null && sCameraFile != null) {
            // the camera was chosen: it wrote the file named in EXTRA_OUTPUT
            uri = Uri.fromFile(sCameraFile);
            sCameraFile = null;
        }
        if (uri == null) {
            Log.e(TAG, "no picture in the result for " + mOwner + " of " + mHost);
            listener.OnFileObtained(null);
            return;
        }
        ResolveTask task = new ResolveTask(uri, copy, null);
        task.executeOnExecutor(null);
        listener.OnFileObtained(task.getSubed());
    }

    private static Intent galleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Turns a picked uri into a file path: the file itself for file: uris and for media with a
     * local file, otherwise (or when a copy is asked for) a copy of its content in the cache
     * folder. Other schemes (e.g. http) are returned as they are. The result is null if the
     * content cannot be read.
     */
    public static class ResolveTask extends BasicTask<Void, String> {
        private final Uri mUri;
        private final boolean mCopy;
        private final OnFileObtainedListener mListener;

        ResolveTask(Uri uri, boolean copy, OnFileObtainedListener listener) {
            mUri = uri;
            mCopy = copy;
            mListener = listener;
            setWillPreExecute(false);
        }

        @Override
        protected String doInBackground() {
            String scheme = mUri.getScheme();
            String path = null;
            if (scheme == null || "file".equals(scheme)) {
                path = mUri.getPath();
            } else if ("content".equals(scheme)) {
                path = mediaPath();
            } else {
                return mUri.toString();
            }
            if (path != null && new File(path).exists() && !mCopy)
                return path;
            return copyToCache(path);
        }

        @Override
        protected void onPostExecute(String path) {
            if (mListener != null)
                mListener.OnFileObtained(path);
        }

        /** The DATA column of a media content uri, or null. */
        private String mediaPath() {
            ContentResolver resolver = FilePaths.getContext().getContentResolver();
            Cursor cursor = null;
            try {
                cursor = resolver.query(mUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor == null || !cursor.moveToFirst())
                    return null;
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                return column < 0 ? null : cursor.getString(column);
            } catch (RuntimeException e) {
                // providers that are not the media store may refuse the DATA column
                Log.w(TAG, "no file path for " + mUri, e);
                return null;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        /** Copies the picture (from localPath if known, else from the uri) into the cache folder. */
        private String copyToCache(String localPath) {
            String ext = localPath == null ? null : FilePaths.getExtension(new File(localPath).getName());
            if (ext == null) {
                String type = FilePaths.getContext().getContentResolver().getType(mUri);
                ext = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            }
            File out = new File(FilePaths.getCacheDir(),
                    "picked_" + System.currentTimeMillis() + (ext == null ? "" : "." + ext));
            AutoClose.Pool pool = AutoClose.newPool();
            try {
                InputStream in = (localPath != null && new File(localPath).exists())
                        ? new FileInputStream(localPath)
                        : FilePaths.getContext().getContentResolver().openInputStream(mUri);
                if (in == null)
                    return null;
                AutoClose.add(in);
                FileOutputStream os = new FileOutputStream(out);
                AutoClose.add(os);
                IOUtils.copy(in, os);
                return out.getAbsolutePath();
            } catch (IOException e) {
                Log.e(TAG, "could not copy " + mUri, e);
                return null;
            } finally {
                pool.close();
            }
        }
    }
}
