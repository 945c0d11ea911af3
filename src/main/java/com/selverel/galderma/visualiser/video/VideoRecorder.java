/*
 * Captures still frames of the user's face at timed points while a guide video plays, then hands
 * them to a face-adjust screen. onViewCreated wires the buttons and adds a CameraView. The start
 * button calls startPictureRecording, which builds a fresh ModelDef with the camera's rotation and
 * flip and installs a PictureRecorder as the preview callback. It then posts three capture tasks
 * and one stop task on the main handler, timed from TimeDetails. stopPictureRecording copies the
 * captured bitmaps into the ModelDef and swaps in retake/accept, and accept passes that ModelDef
 * on. mState, mModelDef and mStopRecordingTask are shared across these calls, and VideoContainer
 * sizes and plays the bundled tutorial clips.
 */
package com.selverel.galderma.visualiser.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.MainActivity;
import com.selverel.galderma.R;
import com.selverel.galderma.controller.WidgetController;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.utils.GalButton;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.visualiser.data.ModelDef;
import com.selverel.galderma.visualiser.faceadjust.FaceAdjustFragment;
import com.selverel.galderma.visualiser.video.camera.AspectRetainDrawable;
import com.selverel.galderma.visualiser.video.camera.CameraHelper;
import com.selverel.galderma.visualiser.video.camera.CameraView;
import com.selverel.galderma.visualiser.video.camera.FrameListener;
import com.selverel.galderma.visualiser.video.camera.strategy.HighestResStrategy;
import com.selverel.galderma.visualiser.video.coding.VideoEncoder;
import com.selverel.galderma.visualiser.video.coding.mpegextraction.BitmapFifoPreview;
import com.selverel.libs.utils.FragmentUtils;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.FilePaths;
import com.selverel.utils.Timer;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class VideoRecorder extends Fragment {
    protected static final String TAG = null;

    /**
     * Wraps the view with id mainActivityVideoContainer, whose first child hosts a lazily created
     * VideoView. The container is sized to a fixed fraction of screen width, with height derived
     * from the clip's aspect ratio.
     */
    public static class VideoContainer {

        /**
         * Each Uri names a raw resource by package name and resource id. These are instance
         * initialisers, so AppKeys.getContext() must already be set when a VideoContainer is
         * constructed.
         */
        public final Uri GUIDE_INTRO =
                Uri.parse("android.resource://" + AppKeys.getContext().getPackageName() + "/" + R.raw.galderma_video_tutorial_2);
        public final Uri GUIDE_MAIN =
                Uri.parse("android.resource://" + AppKeys.getContext().getPackageName() + "/" + R.raw.galderma_video_tutorial);

        public static final double videoAspect = 1.7791666666666666;
        /**
         * Height is width divided by these ratios. On a 1080 px wide screen, width =
         * round(0.3185185 * 1080) = 344, so intro height = round(344 / 1.2791667) = 269 and main
         * height = round(344 / 1.3542857) = 254.
         */
        public static final double videoAspectIntro = 1.2791666666666666;
        public static final double videoAspectMain = 1.3542857142857143;
        public static final double videoWidthRatio = 0.31851851851851853; // fraction of screen width that video covers
        VideoView mVideoView;
        ViewGroup mView;
        ViewGroup mContainer;

        public VideoContainer(View root) {
            mView = ((ViewGroup)root.findViewById(R.id.mainActivityVideoContainer));
            // Requires the layout container to have at least one child; getChildAt(0) returns null
            // otherwise and the sizing below would fail.
            mContainer = (ViewGroup)mView.getChildAt(0);

            // hack: set width so it is initially the proper size before we get a layout pass:
            int containerWidth = (int) Math.round(videoWidthRatio * DeviceInfo.getScreenWidth());
            mContainer.getLayoutParams().width = containerWidth;
            mContainer.getLayoutParams().height = (int) Math.round(containerWidth / videoAspectIntro);
        }

        Context context() {
            return mView.getContext();
        }

        /**
         * Creates the VideoView on first use and adds it to mContainer. After destroy() clears the
         * field, the next call builds and attaches a new one.
         */
        VideoView videoView() {
            if (mVideoView == null) {
                mVideoView = new VideoView(context());
                mContainer.addView(mVideoView);
            }

            return mVideoView;
        }

        /**
         * Resizes to the intro aspect, raises the container above its siblings, then starts the
         * intro clip.
         */
        public void loadIntro() {
            mView.setVisibility(View.VISIBLE);
            
            // hack: set width so it is initially the proper size before we get a layout pass:
            int containerWidth = (int) Math.round(videoWidthRatio * DeviceInfo.getScreenWidth());
            mContainer.getLayoutParams().width = containerWidth;
            mContainer.getLayoutParams().height = (int) Math.round(containerWidth / videoAspectIntro);

            mView.bringToFront();
            loadVideo(GUIDE_INTRO);
        }

        /**
         * Same steps as loadIntro but divides by the main aspect, so for the same width the
         * container is shorter (254 vs 269 px in the 1080 px example).
         */
        public void loadInstructions() {
            mView.setVisibility(View.VISIBLE);

            int containerWidth = (int) Math.round(videoWidthRatio * DeviceInfo.getScreenWidth());
            mContainer.getLayoutParams().width = containerWidth;
            mContainer.getLayoutParams().height = (int) Math.round(containerWidth / videoAspectMain);

            mView.bringToFront();
            loadVideo(GUIDE_MAIN);
        }

        public void loadVideo(Uri uri) {
            final VideoView videoView = videoView();

            videoView.setVideoURI(uri);
            videoView.start();
        }

        /**
         * The null check lets hide() run before any clip was ever loaded; the outer view is hidden
         * either way.
         */
        public void hide() {
            if (mVideoView != null) {
                mVideoView.stopPlayback();
            }
            mView.setVisibility(View.GONE);
        }

        public void destroy() {
            ViewUtils.removeFromSuperView(mVideoView);
            mVideoView = null;
        }
    }

    /**
     * Start and cancel are shown while waiting to capture; the stop methods hide them and show
     * retake and accept, and retake() reverses that.
     */
    View mStartBtn, mCancelBtn, mRetakeBtn, mAcceptBtn;
    CameraView mCameraView;
    ViewGroup mPreviewContainer;
    /**
     * Kept in a field so cancelRecording can cancel it after it has been posted to the main
     * handler.
     */
    FutureTask<Boolean> mStopRecordingTask;

    BitmapFifoPreview mRecordedPreview;
    /**
     * onResume reads this: intro replays the intro guide, and any other value hides it. The stop
     * tasks leave the state at recorded, because they set it after the stop method has reset it to
     * intro.
     */
    public enum State {intro, recording, recorded}

    VideoEncoder mRecorder;
    VideoContainer mVideoContainer;
    ImageView mFaceDots;
    FrameLayout mViewStack;
    /**
     * Replaced on every start; accept() passes whichever instance is current.
     */
    ModelDef mModelDef = new ModelDef();
    PictureRecorder mPictureRecorder;
    FutureTask<Boolean> mPictureTask;
    SurfaceView mPreviewSurface;
    State mState;




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FlurryTracker.logEvent(FlurryTracker.Add3DImage);
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.galderma_video_recorder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.GREEN);

        mStartBtn = view.findViewById(R.id.startBtn);
        mCancelBtn = view.findViewById(R.id.cancelBtn);
        mRetakeBtn = view.findViewById(R.id.retakeBtn);
        mAcceptBtn = view.findViewById(R.id.acceptBtn);


        GalButton.styleOutlineWithDisable((Button)mStartBtn);
        GalButton.styleOutline((Button)mCancelBtn);
        GalButton.styleOutline((Button)mRetakeBtn);
        GalButton.styleOutline((Button)mAcceptBtn);

        ((Button)mStartBtn).setTypeface(GalFont.getGothamMedium());
        ((Button)mCancelBtn).setTypeface(GalFont.getGothamMedium());
        ((Button)mRetakeBtn).setTypeface(GalFont.getGothamMedium());
        ((Button)mAcceptBtn).setTypeface(GalFont.getGothamMedium());

        TextView bottomText = (TextView)view.findViewById(R.id.bottomText);
        bottomText.setTypeface(GalFont.getGothamBook());
        bottomText.setTextColor(0xff333333);


        final VideoRecorder rec = this;

        mState = State.intro;

        // Disables itself only when capture actually started; cancelRecording and retake()
        // re-enable it.
        mStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rec.startPictureRecording()) {
                    mStartBtn.setEnabled(false);
                }
            }
        });

        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling first removes any pending stop task before the fragment is popped.
                cancelRecording();
                getActivity().onBackPressed();
            }
        });

        mAcceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });

        mRetakeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retake();
            }
        });

        mPreviewContainer = (ViewGroup)view.findViewById(R.id.previewContainer);
        mCameraView = new CameraView(getActivity());
        mCameraView.hideCloseButton();
        mPreviewContainer.addView(mCameraView);
        ViewUtils.matchParent(mCameraView);

        // Compresses each delivered frame to JPEG at quality 99 only to log its size and timing;
        // the bytes are dropped. Size uses 1000*1000 bytes per MB (2,500,000 bytes gives 2.5), and
        // hz is 1/seconds (0.05 s gives 20).
        mCameraView.setFrameListener(new FrameListener() {
            @Override
            public void didGetFrame(Bitmap bmp) {
                Timer t = new Timer();
                t.start();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 99, bos);
                byte[] b = bos.toByteArray();
                double sizeMb = b.length;
                sizeMb = sizeMb / 1000 / 1000;
                Log.d(TAG, "image size = " + bmp.getWidth() + "x" + bmp.getHeight());
                Log.d(TAG, "time taken = " + t.seconds() + " hz = " + 1.0 / t.seconds() + "size = " + sizeMb + " MB");
            }
        });

        mViewStack = (FrameLayout)view.findViewById(R.id.viewStack);


        Drawable faceDots = AspectRetainDrawable.decodeFile("asset://gui/facedots/faceDots.png");
        mFaceDots = (ImageView)view.findViewById(R.id.mainFaceDots);
        mFaceDots.setImageDrawable(faceDots);

        ((RelativeLayout.LayoutParams)mFaceDots.getLayoutParams()).setMargins(
            (int) (LayoutManager.screenWidth * 0.05f), (int) (LayoutManager.screenHeight * 0.10f),
            (int) (LayoutManager.screenWidth * 0.025f), (int) (LayoutManager.screenHeight * 0.05f));

    }

    /**
     * Video path: shows a dialog and returns false when the camera is not open. Otherwise it
     * records camera input to videos.cache/video.mp4 under external storage, using the same path
     * on every run, and stops after TimeDetails.totalTime seconds.
     */
    @Deprecated
    public boolean startRecording() {
        final VideoRecorder rec = this;

        if (mCameraView.camera() == null) {
            DialogUtils.showOk(getActivity(), "Camera not ready. Please try again.");
            return false;
        } else {
            mState = State.recording;

            mModelDef = new ModelDef();
            mRecorder = new VideoEncoder();

            ViewUtils.matchParent(mCameraView);

            FilePaths.getCacheDir();
            File fileDir = Environment.getExternalStorageDirectory();
            File cacheDir = new File(fileDir, "videos.cache");
            // The cache folder is created only when absent.
            if (!cacheDir.exists())
                cacheDir.mkdirs();
            File file = new File(cacheDir, "video.mp4");

            mRecorder.setInputSource(mCameraView.camera());
            mRecorder.setOutputFile(file);
            mRecorder.start();


            // Takes a previous replay preview out of the layout so the live camera view is visible
            // again.
            if (null != mRecordedPreview) {
                ViewUtils.removeFromSuperView(mRecordedPreview);
            }

            // Runs on the main handler; stopRecording resets mState to intro and this then sets
            // recorded, so recorded is the final value.
            mStopRecordingTask = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    rec.stopRecording();
                    rec.mState = State.recorded;

                    return true;
                }
            });

            TimeDetails timeDetails = new TimeDetails();

            mModelDef.mTimeDetails = timeDetails;

            FragmentUtils.getParent(this, WidgetController.VideoController.class).controlVideo(WidgetController.VideoController.Controls.INSTRUCTIONS);


            // TimeDetails times are seconds converted to rounded milliseconds, e.g. totalTime 12.5
            // gives a 12500 ms delay.
            ThreadUtils.getMainHandler().postDelayed(
                mStopRecordingTask,
                Math.round(timeDetails.totalTime * 1000));

        }
        return true;
    }

    /**
     * Each run calls takePicture on whatever PictureRecorder mPictureRecorder holds at that
     * moment. Which of its bitmaps gets filled is decided inside PictureRecorder.
     */
    private class PictureTask implements Callable<Boolean> {
        @Override
        public Boolean call() throws java.lang.Exception {
            Log.d(TAG, "In PictureTask!");

            mPictureRecorder.takePicture();
            return true;
        }
    }

    /**
     * Returns false with a dialog when the camera is not open; otherwise it always returns true
     * after scheduling the capture sequence.
     */
    public boolean startPictureRecording() {
        final VideoRecorder rec = this;

        if (mCameraView.camera() == null) {
            DialogUtils.showOk(getActivity(), "Camera not ready. Please try again.");
            return false;
        } else {
            mState = State.recording;

            mModelDef = new ModelDef();

            List<Camera.Size> pictureSizes = mCameraView.camera().getParameters().getSupportedPictureSizes();
            HighestResStrategy strat = new HighestResStrategy();
            strat.pickSize(pictureSizes, 0, 0);


            // Rotation and flip are read once from the camera and stored in the ModelDef. They are
            // also handed to PictureRecorder with the preview size so it can orient the preview
            // frames it keeps.
            CameraHelper.CameraParamsGetter ps = new CameraHelper.CameraParamsGetter(getActivity(),
                mCameraView.camera(),
                mCameraView.cameraNumber());
            mModelDef.mRotateDegrees = ps.cameraTotalRotation();
            mModelDef.mFlipHorizontally = ps.shouldFlip();

            mPictureRecorder = new PictureRecorder(
                mModelDef.mRotateDegrees, mModelDef.mFlipHorizontally, mCameraView.camera().getParameters().getPreviewSize());

            // From here the PictureRecorder receives every preview frame.
            mCameraView.camera().setPreviewCallback(mPictureRecorder);

            mStopRecordingTask = new FutureTask<Boolean>(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    rec.stopPictureRecording();
                    rec.mState = State.recorded;

                    return true;
                }
            });

            TimeDetails timeDetails = new TimeDetails();

            mModelDef.mTimeDetails = timeDetails;

            FragmentUtils.getParent(this, WidgetController.VideoController.class).controlVideo(WidgetController.VideoController.Controls.INSTRUCTIONS);


            // All four delays count from this call. Captures run at startRotatingStart,
            // leftFacingStart and rightFacingStart, and the stop runs at totalTime.
            // stopPictureRecording stores whatever bitmaps the recorder holds when totalTime
            // elapses.
            ThreadUtils.getMainHandler().postDelayed(
                mStopRecordingTask,
                Math.round(timeDetails.totalTime * 1000));

            // These capture tasks are not kept in a field; cancelRecording cancels only
            // mStopRecordingTask.
            ThreadUtils.getMainHandler().postDelayed(
                new FutureTask<Boolean>(new PictureTask()),
                Math.round(timeDetails.startRotatingStart * 1000));

            ThreadUtils.getMainHandler().postDelayed(
                new FutureTask<Boolean>(new PictureTask()),
                Math.round(timeDetails.leftFacingStart * 1000));

            ThreadUtils.getMainHandler().postDelayed(
                new FutureTask<Boolean>(new PictureTask()),
                Math.round(timeDetails.rightFacingStart * 1000));

        }
        return true;
    }

    /**
     * Copies the three bitmaps into the ModelDef sides and sets each side's timeUS to 1, then
     * switches the buttons to retake/accept.
     */
    public void stopPictureRecording() {
        mModelDef.mLeftSide.bitmap = mPictureRecorder.leftBitmap;
        mModelDef.mRightSide.bitmap = mPictureRecorder.rightBitmap;
        mModelDef.mFrontSide.bitmap = mPictureRecorder.frontBitmap;

        mModelDef.mLeftSide.timeUS = 1;
        mModelDef.mRightSide.timeUS = 1;
        mModelDef.mFrontSide.timeUS = 1;

        mStartBtn.setVisibility(View.GONE);
        mCancelBtn.setVisibility(View.GONE);
        mRetakeBtn.setVisibility(View.VISIBLE);
        mAcceptBtn.setVisibility(View.VISIBLE);

        mState = State.intro;
    }

    /**
     * Reads the output file and orientation before stopping the encoder. Nulling mRecorder makes
     * cancelRecording and replay skip it afterwards.
     */
    public void stopRecording() {
        mModelDef.mMovieFile = mRecorder.getOutputFile();
        CameraHelper.CameraParamsGetter ps = new CameraHelper.CameraParamsGetter(getActivity(),
            mCameraView.camera(),
            mCameraView.cameraNumber());
        mModelDef.mRotateDegrees = ps.cameraTotalRotation();
        mModelDef.mFlipHorizontally = ps.shouldFlip();
        mRecorder.stop();
        mRecorder = null;

        mStartBtn.setVisibility(View.GONE);
        mCancelBtn.setVisibility(View.GONE);
        mRetakeBtn.setVisibility(View.VISIBLE);
        mAcceptBtn.setVisibility(View.VISIBLE);

        mState = State.intro;
    }

    /**
     * Each step checks for null, so this can run when nothing is in progress. A FutureTask
     * cancelled while still queued does nothing when the handler later runs it, so the stop step
     * is skipped.
     */
    void cancelRecording() {
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder = null;
        }
        mStartBtn.setEnabled(true);
        if (mStopRecordingTask != null) {
            mStopRecordingTask.cancel(false);
            mStopRecordingTask = null;
        }
        mState = State.intro;
    }

    /**
     * Restores start/cancel and replays the intro guide. The old ModelDef stays until the next
     * start replaces it.
     */
    void retake() {
        mStartBtn.setVisibility(View.VISIBLE);
        mStartBtn.setEnabled(true);
        mCancelBtn.setVisibility(View.VISIBLE);
        mRetakeBtn.setVisibility(View.GONE);
        mAcceptBtn.setVisibility(View.GONE);
        mState = State.intro;
        FragmentUtils.getParent(this, WidgetController.VideoController.class).controlVideo(WidgetController.VideoController.Controls.INTRO);
    }

    /**
     * Hides the guide video, then opens FaceAdjustFragment with the current ModelDef through
     * MainActivity.setTabSection.
     */
    void accept() {
        FragmentUtils.getParent(this, WidgetController.VideoController.class).controlVideo(WidgetController.VideoController.Controls.HIDE);
        MainActivity parent = FragmentUtils.getParent(this, MainActivity.class);
        parent.setTabSection(FaceAdjustFragment.newInstance(mModelDef), true);
    }

    /**
     * Acts only while an encoder is active. It stops the encoder and plays its output file in a
     * reused BitmapFifoPreview with the camera's rotation and flip. It then collapses the camera
     * view to zero width so the preview takes its space.
     */
    public void replay() {
        if (mRecorder != null) {

            mRecorder.stop();

            if (mRecordedPreview == null) {
                mRecordedPreview = new BitmapFifoPreview(getActivity());
            }

            mPreviewContainer.addView(mRecordedPreview);
            ViewUtils.matchParent(mRecordedPreview);
            CameraHelper.CameraParamsGetter ps = new CameraHelper.CameraParamsGetter(getActivity(),
                mCameraView.camera(),
                mCameraView.cameraNumber());
            mRecordedPreview.setInputFile(mRecorder.getOutputFile(), ps.cameraTotalRotation(), ps.shouldFlip());

            mCameraView.getLayoutParams().width = 0;
            mCameraView.requestLayout();

            mRecordedPreview.setBackgroundColor(Color.YELLOW);
            mRecorder = null;
            mStopRecordingTask = null;
        }
    }

    /**
     * Hides the bottom navigation bar while this screen is started; onStop shows it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        ViewUtils.matchParent(getView());
        FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).hideBottomNavBar();
    }

    /**
     * Releases the camera view and hides the guide video; onResume restarts both.
     */
    @Override
    public void onPause() {
        mCameraView.detach();
        FragmentUtils.getParent(this, WidgetController.VideoController.class).controlVideo(WidgetController.VideoController.Controls.HIDE);
        super.onPause();
    }


    @Override
    public void onStop() {
        super.onStop();
        FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).showBottomNavBar();
    }

    /**
     * Acts only when the fragment is visible: it sends INIT, then INTRO or HIDE depending on
     * mState. Camera start is handed to ThreadUtils.asyncMain instead of running inline here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isVisible()) {
            if (mState == State.intro) {
                FragmentUtils.getParent(this, WidgetController.VideoController.class).controlVideo(WidgetController.VideoController.Controls.INIT);
                FragmentUtils.getParent(this, WidgetController.VideoController.class).controlVideo(WidgetController.VideoController.Controls.INTRO);
            } else {
                FragmentUtils.getParent(this, WidgetController.VideoController.class).controlVideo(WidgetController.VideoController.Controls.INIT);
                FragmentUtils.getParent(this, WidgetController.VideoController.class).controlVideo(WidgetController.VideoController.Controls.HIDE);
            }
            ThreadUtils.asyncMain(new Runnable() {
                @Override
                public void run() {
                    mCameraView.start();
                }
            });
        }
    }
}
