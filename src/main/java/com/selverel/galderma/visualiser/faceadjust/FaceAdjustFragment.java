/*
 * Runs the face-point adjustment step of a capture. It loads the staged front image, detects face
 * points in the background, and asks for a retake on low light, no face or a face that is too
 * small. Each Accept then moves mState from front to left to right to done, and the front points
 * seed guesses for both side views; every result is written into the shared ModelDef. After the
 * sides, a colour-grading child fragment covers the overlay, and its accept callback saves the
 * model during a timed progress before it opens a visualiser. mState blocks a second load and
 * tells Accept which side it commits.
 */
package com.selverel.galderma.visualiser.faceadjust;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodec;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.MainActivity;
import com.selverel.galderma.controller.WidgetController;
import com.selverel.galderma.R;
import com.selverel.galderma.data.GaldermaDir;
import com.selverel.galderma.utils.GalButton;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.visualiser.aging.AgingVisualiserFragment;
import com.selverel.galderma.visualiser.data.ColorAdjustment;
import com.selverel.galderma.visualiser.data.ModelDef;
import com.selverel.galderma.visualiser.enhancer.TreatmentVisualiser;
import com.selverel.galderma.visualiser.enhancer.processor.TreatmentProcessor;
import com.selverel.galderma.visualiser.video.camera.AspectRetainDrawable;
import com.selverel.galderma.visualiser.video.coding.mpegextraction.BitmapFifo;
import com.selverel.galderma.visualiser.video.coding.mpegextraction.ExtractMpegFrames;
import com.selverel.galderma.widgets.AdjustView;
import com.selverel.galderma.widgets.BottomNavBar;
import com.selverel.galderma.widgets.CircularProgressView;
import com.selverel.galderma.widgets.ImageProcessingView;
import com.selverel.libs.facedetector.FacePoints;
import com.selverel.libs.facedetector.MainFaceDetector;
import com.selverel.libs.thread.BasicTask;
import com.selverel.libs.utils.FragmentUtils;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.libs.widget.ProgressOverlay2;
import com.selverel.math.NumberUtils;
import com.selverel.math.Vector2D;

import org.acra.ACRA;

/**
 * Implements the delegate so the colour-grading fragment that accept adds as a child reports back
 * through onAcceptPressed and onRetakePressed.
 */
public class FaceAdjustFragment extends Fragment implements ColorAdjustFragment.Delegate
{
    public static final String TAG = "FaceAdjustFragment";
    /**
     * Restored in onCreateView and changed in place by loading, detection and every accept, so
     * each step sees what the earlier steps set.
     */
    ModelDef mModelDef;
    View mAcceptBtn;
    View mRetakeBtn;
    AdjustView mAdjustView;
    FrameLayout mViewStack;
    CircularProgressView mProgressView;
    /**
     * Created in onCreateView and attached to the progress overlay the first time progressOverlay
     * finds it without a parent.
     */
    ImageProcessingView mImageProgressView;
    FrameLayout mOverlay;
    ImageView mFailDotsOverlay;
    /**
     * Assigned only by loadBaseImage; onStop cancels and clears it.
     */
    BasicTask<ProgressEvent, Bitmap> mDecodingTask;

    /**
     * Read after a save when the highlighted bottom tab (the flow the capture was started from)
     * is neither AGE_ME nor TRY_ON, as after a start over from UPLOAD_IMAGE: TRY_ON goes to the
     * treatment visualiser, while AGE_ME, null or any other value goes to the aging visualiser.
     */
    public static BottomNavBar.BottomNavMenu whereToGoAfterSave;

    /**
     * needRetake goes with a disabled Accept button; front, left and right name the side the next
     * Accept commits; done follows the save after the right side.
     */
    enum State { fragmentCreated, loading, needRetake, front, left, right, done };
    enum Params { modelDef }
    State mState = State.fragmentCreated;


    /**
     * Stores the model in the arguments under the enum name so it survives fragment recreation,
     * and throws at once on null instead of failing later in onCreateView.
     */
    public static Fragment newInstance(ModelDef modelDef)
    {
        if (modelDef == null)
            throw new NullPointerException("modelDef must not be null");
        Fragment f = new FaceAdjustFragment();
        Bundle args = new Bundle();
        args.putSerializable(Params.modelDef.name(), modelDef);
        f.setArguments(args);
        return f;
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.galderma_face_adjust, container, false);
        Bundle modelInbundle = getArguments();
        // Saved state wins over the arguments because onSaveInstanceState stores the mutated
        // model, with points and files set after creation.
        if (savedInstanceState != null && savedInstanceState.containsKey(Params.modelDef.name()))
            modelInbundle = savedInstanceState;
        mModelDef = (ModelDef)modelInbundle.getSerializable(Params.modelDef.name());
        mImageProgressView = new ImageProcessingView(getActivity());
        return v;
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (mModelDef != null)
            outState.putSerializable(Params.modelDef.name(), mModelDef);
    }

    @Override public void onViewCreated(View root, Bundle savedInstanceState)
    {
        mAcceptBtn = root.findViewById(R.id.acceptBtn);
        mRetakeBtn = root.findViewById(R.id.retakeBtn);
        mViewStack = (FrameLayout)root.findViewById(R.id.viewStack);
        GalButton.styleOutlineWithDisable((Button) mAcceptBtn);
        GalButton.styleOutlineWithDisable((Button) mRetakeBtn);
        TextView bottomText = (TextView)root.findViewById(R.id.bottomText);
        bottomText.setTypeface(GalFont.getGothamBook());
        bottomText.setTextColor(0xFF333333);
        mAcceptBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v) { accept(); }
        });
        mRetakeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v) { retake(); }
        });

        // Built in code and stacked into the frame; it holds the current side's bitmap and the
        // editable points that accept reads back.
        mAdjustView = new AdjustView(getActivity());
        mViewStack.addView(mAdjustView);
        mOverlay = (FrameLayout)root.findViewById(R.id.overlay);
        // Stays hidden until accept shows colour grading over it; onRetakePressed hides it again.
        mOverlay.setVisibility(View.GONE);
        mFailDotsOverlay = (ImageView)root.findViewById(R.id.faceFailOverlay);
    }

    @Override public void onResume()
    {
        super.onResume();
        // Loads only while no bitmap is shown, so resuming after a load does not start another.
        if (mAdjustView.bitmap() == null)
            loadBaseImagePhotoTaker();
    }

    @Override public void onStop()
    {
        super.onStop();
        // Cancelling lets the decoding loop see isCancelled and close the frame FIFO; clearing the
        // field drops the finished task.
        if (mDecodingTask != null) {
            mDecodingTask.cancel(true);
            mDecodingTask=null;
        }
    }

    /**
     * Attaches the full-screen image progress view only while it has no parent, so repeated calls
     * do not add it again.
     */
    public ProgressOverlay2 progressOverlay()
    {
        ProgressOverlay2 ret = ProgressOverlay2.inView(this);
        if (mImageProgressView.getParent() == null)
        {
            ret.setProgressView(mImageProgressView);
            mImageProgressView.getLayoutParams().width = LayoutManager.screenWidth;
            mImageProgressView.getLayoutParams().height = LayoutManager.screenHeight;
        }
        return ProgressOverlay2.inView(this);
    }

    /**
     * Points all three sides at staged PNG files, then runs a timed background task that reads the
     * front bitmap and hands it to the adjust view and face detection.
     */
    public void loadBaseImagePhotoTaker()
    {
        // The loading guard keeps a second call, for example from another onResume, from starting
        // a parallel load.
        if (mState == State.loading)
            return;
        mState = State.loading;
        // The returned Runnable ends this processing entry; onPostExecute runs it in finally so
        // the overlay clears even if setting the bitmap throws.
        final Runnable processingObject = progressOverlay().addProcessingObject(null);


        mModelDef.mFrontSide.file = GaldermaDir.stagingModelFile("frontSide.png");
        mModelDef.mLeftSide.file = GaldermaDir.stagingModelFile("leftSide.png");
        mModelDef.mRightSide.file = GaldermaDir.stagingModelFile("rightSide.png");

        new BasicTask<ProgressEvent, Bitmap>(){
            {
                setWillPreExecute(false);
            }

            @Override
            protected Bitmap doInBackground() {
                int secondsToDelay = 5;
                int numberOfIntervals = 60;
                // Integer maths gives 5*1000/60 = 83 ms per step, so the 60 steps take about 4.98
                // s.
                int stepMillis = secondsToDelay*1000/numberOfIntervals;

                for (int j = 0; j < numberOfIntervals; ++j)
                {
                    publishProgress(new ProgressEvent(j, numberOfIntervals));
                    ThreadUtils.sleep(stepMillis);
                }

                return mModelDef.mFrontSide.bitmap();
            }

            @Override public void onProgressUpdate(ProgressEvent... progress)
            {
                final ProgressEvent event = progress[0];
                // progress() here is j/60, so the log runs from 0 to 98 (59/60 rounds to 98).
                Log.d(TAG, "done = " + Math.round(100.0 * event.progress()));
                mImageProgressView.setProgress(event);
            }

            @Override public void onPostExecute(Bitmap result)
            {
                try
                {
                    mAdjustView.setBitmap(result);
                    findFaceIfNeeded();
                }
                finally
                {
                    processingObject.run();
                }
            }

        }.execute();
    }

    /**
     * Decodes the model's movie and, inside each of the front, left and right time windows, keeps
     * the frame with the largest chunkSize as that side's image; it throws if any side got no
     * frame.
     */
    @Deprecated
    public void loadBaseImage()
    {
        if (mState == State.loading)
            return;
        mState = State.loading;
        final Runnable processingObject = progressOverlay().addProcessingObject(null);
        mDecodingTask = new BasicTask<ProgressEvent, Bitmap>(){
            { setWillPreExecute(false); }
            @Override protected Bitmap doInBackground()
            {
                final ExtractMpegFrames extract = new ExtractMpegFrames(mModelDef.mMovieFile, mModelDef.mRotateDegrees, mModelDef.mFlipHorizontally);
                extract.start();
                BitmapFifo fifo = extract.bitmapFifo();
                Bitmap deivOutBitmap = null;

                boolean deivGotFrontFace = false;
                boolean deivGotLeftFace = false;
                boolean deivGotRightFace = false;

                BitmapFifo.Info deivFrameInfo;
                // The window starts a hundredth of a second early so a frame stamped right at
                // startRotatingStart still counts; a start of 0.005 s gives -0.005, which is
                // clamped to 0.
                double deivEpsilon = .010;   //a hundredth of a second
                double deivMovieTimeStart = mModelDef.mTimeDetails.startRotatingStart - deivEpsilon;
                if (deivMovieTimeStart < 0.0)
                    deivMovieTimeStart = 0.0;
                // Used only as the progress total: the latest of the three window ends.
                double deivMovieTimeStop = NumberUtils.max(mModelDef.mTimeDetails.startRotatingEnd,
                        mModelDef.mTimeDetails.leftFacingEnd, mModelDef.mTimeDetails.rightFacingEnd);

                double deivFrameTimeSeconds;

                int deivFrameNumber = 0;
                while((deivFrameInfo = fifo.pop()) != null)
                {
                    // Checked on every frame; the FIFO is closed before returning on cancel.
                    if(isCancelled())
                    {
                        fifo.close();
                        return null;
                    }

                    // The first decoded frame is the result until a front-window frame replaces
                    // it.
                    if(deivOutBitmap == null)
                        deivOutBitmap = deivFrameInfo.bitmap;

                    Log.d(TAG, "chunkSize: " + deivFrameInfo.chunkSize + " frame: " + deivFrameNumber++);


                    MediaCodec.BufferInfo deivCodecInfo = deivFrameInfo.bufferInfo;
                    // Microseconds to seconds, e.g. 2,500,000 µs gives 2.5 s.
                    deivFrameTimeSeconds =  deivCodecInfo.presentationTimeUs
                            / MovieFaceAnalyser.SECONDS_TO_MICRO;

                    // A strict greater-than keeps the largest chunk seen so far, and a tie keeps
                    // the earlier frame; the comparison starts from the chunkSize already in the
                    // model.
                    if (deivFrameTimeSeconds >= deivMovieTimeStart && deivFrameTimeSeconds <= mModelDef.mTimeDetails.startRotatingEnd)
                    {
                        if (deivFrameInfo.chunkSize > mModelDef.mFrontSide.chunkSize)
                        {
                            deivOutBitmap = deivFrameInfo.bitmap;
                            mModelDef.mFrontSide.file = GaldermaDir.stagingModelFile("frontSide.png");
                            mModelDef.mFrontSide.timeUS = deivCodecInfo.presentationTimeUs;
                            mModelDef.mFrontSide.bitmap = deivFrameInfo.bitmap;
                            mModelDef.mFrontSide.chunkSize = deivFrameInfo.chunkSize;
                            deivGotFrontFace = true;
                            Log.d(TAG, "chunkSize frontside: " + deivFrameInfo.chunkSize);
                        }
                    }
                    // The side windows are tested one after another rather than as alternatives,
                    // so where windows overlap one frame can fill more than one side.
                    if (deivFrameTimeSeconds >= mModelDef.mTimeDetails.leftFacingStart && deivFrameTimeSeconds <= mModelDef.mTimeDetails.leftFacingEnd
                            && deivFrameInfo.chunkSize > mModelDef.mLeftSide.chunkSize)
                    {
                        mModelDef.mLeftSide.file = GaldermaDir.stagingModelFile("leftSide.png");
                        mModelDef.mLeftSide.timeUS = deivCodecInfo.presentationTimeUs;
                        mModelDef.mLeftSide.bitmap = deivFrameInfo.bitmap;
                        mModelDef.mLeftSide.chunkSize = deivFrameInfo.chunkSize;
                        deivGotLeftFace = true;
                        Log.d(TAG, "chunkSize leftside: " + deivFrameInfo.chunkSize);
                    }

                    if (deivFrameTimeSeconds >= mModelDef.mTimeDetails.rightFacingStart && deivFrameTimeSeconds <= mModelDef.mTimeDetails.rightFacingEnd
                            && deivFrameInfo.chunkSize > mModelDef.mRightSide.chunkSize)
                    {
                        mModelDef.mRightSide.file = GaldermaDir.stagingModelFile("rightSide.png");
                        mModelDef.mRightSide.timeUS = deivCodecInfo.presentationTimeUs;
                        mModelDef.mRightSide.bitmap = deivFrameInfo.bitmap;
                        mModelDef.mRightSide.chunkSize = deivFrameInfo.chunkSize;
                        deivGotRightFace = true;
                        Log.d(TAG, "chunkSize rightside: " + deivFrameInfo.chunkSize);
                    }

                    // Frames after the right window are not read; the loop breaks after this
                    // frame's checks but before its progress is published.
                    if(deivFrameTimeSeconds > mModelDef.mTimeDetails.rightFacingEnd)
                        break;

                    // Progress is elapsed movie time over the latest window end, e.g. 1.2 s of 4.0
                    // s gives 0.3.
                    publishProgress(new ProgressEvent(deivFrameTimeSeconds, deivMovieTimeStop));


                } //end loop through frames in fifo
                fifo.close();

                // A missing side makes the task fail with an exception instead of returning a
                // partial model.
                if(!deivGotFrontFace)
                    throw new RuntimeException("video too short? could not get front face");
                if(!deivGotLeftFace)
                    throw new RuntimeException("video too short? could not get left face");
                if(!deivGotRightFace)
                    throw new RuntimeException("video too short? could not get right face");

                return deivOutBitmap;
            }

            @Override public void onProgressUpdate(ProgressEvent... progress)
            {
                final ProgressEvent event = progress[0];
                Log.d(TAG, "done = " + Math.round(100.0 * event.progress()));
                mProgressView.setProgress(event);

            }

            @Override public void onPostExecute(Bitmap result)
            {
                try
                {
                    mAdjustView.setBitmap(result);
                    findFaceIfNeeded();
                }
                finally {
                    processingObject.run();
                }
            }
        };
        mDecodingTask.execute();
    }

    /**
     * Takes the bounding box of all face points and reports the face as too small when it spans
     * under a tenth of the front bitmap's width or height; with a 1000 px wide bitmap, an 80 px
     * spread gives 0.08 and returns true.
     */
    private boolean isFaceTooSmall(FacePoints fpts){
        Bitmap b = mModelDef.mFrontSide.bitmap();
        Vector2D[] facePoints = fpts.getAllFacePoints();
        float maxX, maxY;
        float minX, minY;
        // Seeding min and max from the first point requires at least one point and lets the
        // else-if branches hold, since no value can be both above the max and below the min.
        maxX = minX = facePoints[0].x;
        maxY = minY = facePoints[0].y;
        for(int i = 0; i < facePoints.length; ++i){
            Vector2D p = facePoints[i];
            if(p.x > maxX)
                maxX = p.x;
            else if (p.x < minX)
                minX = p.x;
            if(p.y > maxY)
                maxY = p.y;
            else if (p.y < minY)
                minY = p.y;
        }
        float spreadX = maxX - minX;
        float spreadY = maxY - minY;

        int bw = b.getWidth();
        int bh = b.getHeight();

        // Float divided by int gives a float ratio, so there is no integer truncation.
        return spreadX / bw < 0.1 || spreadY / bh < 0.1;
    }

    /**
     * Acts only while the front points are not yet valid and the fragment is visible; when the
     * points are already valid, mState stays loading and Accept goes straight to colour grading.
     */
    public void findFaceIfNeeded()
    {
        if (!mModelDef.mFrontSide.isValidFacePoints() && isVisible())
        {
            // With no bitmap there is nothing to detect on: the case is reported silently to ACRA,
            // marked handled, and the user is pushed to a retake.
            if (mAdjustView.bitmap() == null) {
                ACRA.getErrorReporter().addCustomData("handled", "true");
                ACRA.getErrorReporter().handleSilentException(new RuntimeException("mAdjustView.bitmap() = null"));
                mAcceptBtn.setEnabled(false);
                mState = State.needRetake;

                mFailDotsOverlay.setImageDrawable(AspectRetainDrawable.decodeFile("asset://gui/facedots/ga-retake-faceoff.png"));
            }
            else{
                final Runnable processingTask = progressOverlay().addProcessingObject(null);
                BasicTask<Void, FacePoints> task = new BasicTask<Void, FacePoints>()
                {
                    @Override protected FacePoints doInBackground()
                    {
                        // Runs on the background thread and also stores the points on the model,
                        // so they are set before the lighting and size checks run.
                        MainFaceDetector subDetector = new MainFaceDetector(mAdjustView.bitmap(), null, false);
                        subDetector.executeOnExecutor(null);
                        mModelDef.mFrontSide.facePoints = subDetector.getSubed();
                        return mModelDef.mFrontSide.facePoints;
                    }

                    @Override protected void onPostExecute(FacePoints faceSub)
                    {
                        // The overlay entry ends first so it clears on every outcome below.
                        processingTask.run();
                        // Lighting is checked before the face, so a dark image shows the low-light
                        // overlay even when a face was found.
                        if (TreatmentProcessor.shouldRejectBasedOnLighting(mModelDef.mFrontSide.bitmap())){

                            mAcceptBtn.setEnabled(false);
                            mState = State.needRetake;


                            mFailDotsOverlay.setImageDrawable(AspectRetainDrawable.decodeFile("asset://gui/facedots/ga-retake-lowlight.png"));

                        }
                        else if(faceSub == null || isFaceTooSmall(faceSub)){
                            mAcceptBtn.setEnabled(false);
                            mState = State.needRetake;
                            mFailDotsOverlay.setImageDrawable(AspectRetainDrawable.decodeFile("asset://gui/facedots/ga-retake-faceoff.png"));
                        }
                        else
                        {
                            // Only this branch reaches front, the state from which Accept starts
                            // the per-side steps.
                            mAdjustView.setFacePoints(faceSub);
                            mState = State.front;
                        }
                    }
                };

                task.execute();
            }
        }
    }

    /**
     * Each press commits the points shown for the current side and loads the next side with points
     * guessed from the front ones. From right it saves the model; every path not starting at front
     * or left ends by opening colour grading.
     */
    public void accept()
    {
        if (mState == State.front)
        {
            // The front keeps the full point set; each side stores only condensed points.
            mModelDef.mFrontSide.facePoints = mAdjustView.facePoints();
            mState = State.left;
            mAdjustView.setBitmap(mModelDef.mLeftSide.bitmap);
            mModelDef.mLeftSide.guessFacepointsUsingFront(mModelDef.mFrontSide.facePoints);
            mAdjustView.setCondensedFacePoints(mModelDef.mLeftSide.condensedFacePoints);
        }
        else if (mState == State.left)
        {
            mModelDef.mLeftSide.updateCondensedFacePoints(mAdjustView.getFacePointsCondensed());
            mState = State.right;
            mAdjustView.setBitmap(mModelDef.mRightSide.bitmap);
            mModelDef.mRightSide.guessFacepointsUsingFront(mModelDef.mFrontSide.facePoints);
            mAdjustView.setCondensedFacePoints(mModelDef.mRightSide.condensedFacePoints);
        }
        else
        {
            // States other than right, such as loading or done, skip the save and only open colour
            // grading.
            if (mState == State.right)
            {
                mModelDef.mRightSide.updateCondensedFacePoints(mAdjustView.getFacePointsCondensed());
                mState = State.done;
                mModelDef.saveAsMain();
            }
            mOverlay.setVisibility(View.VISIBLE);
            mOverlay.setBackgroundColor(Color.TRANSPARENT);
            // Start color grading.
            Fragment frag = ColorAdjustFragment.newInstance(mModelDef.mFrontSide.bitmap());
            // The child manager nests the grading fragment in this fragment's overlay, where the
            // delegate callbacks remove it.
            FragmentManager fm = this.getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.overlay, frag);
            ft.commit();
        }
    }

    /**
     * Leaves through the activity's back handling; the model is not reset here.
     */
    public void retake()
    {
        getActivity().onBackPressed();
    }

    /**
     * Saves on a separate thread while this task shows 70 progress steps of 100 ms, then joins it,
     * so the visualiser opens only after both the save and the 7 s have finished.
     */
    @Override public void onAcceptPressed(final ColorAdjustFragment finishedFragment, Bitmap enhancedImage, final ColorAdjustment colorAdjustment)
    {
        progressOverlay().addProcessingObject(null);
        new BasicTask<ProgressEvent, Void>(){
            {
                setWillPreExecute(false);
            }

            @Override protected Void doInBackground() {
                Thread t = new Thread(new Runnable() {
                    @Override public void run() {
                        mModelDef.mFrontSide.saveBitmap();
                        mModelDef.mLeftSide.saveBitmap();
                        mModelDef.mRightSide.saveBitmap();
                        Log.d(TAG, "size is: " + mModelDef.mFrontSide.bitmap().getWidth() +" " +  mModelDef.mFrontSide.bitmap().getHeight());

                        // The grading choice is set before saveAsMain so it is saved with the
                        // model.
                        mModelDef.mColorAdjustment = colorAdjustment;
                        mModelDef.saveAsMain();
                        mOverlay.setVisibility(View.VISIBLE);
                    }
                });

                t.start();



                int millisToDelay = 7000;
                int stepMillis = 100;
                // 7000 / 100 gives 70 steps.
                int numberOfIntervals = millisToDelay/stepMillis;


                for (int j = 0; j < numberOfIntervals; ++j)
                {
                    publishProgress(new ProgressEvent(j, numberOfIntervals));
                    ThreadUtils.sleep(stepMillis);
                }
                try {
                    // If the join is interrupted the trace is printed and the task still returns,
                    // so navigation goes ahead.
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override public void onProgressUpdate(ProgressEvent... progress)
            {
                final ProgressEvent event = progress[0];
                mImageProgressView.setProgress(event);
            }

            @Override public void onPostExecute(Void result)
            {
                // The save is done; once the user has left this screen, nothing is left to show.
                if (!isAdded())
                    return;
                // Removes the grading fragment before switching the tab section.
                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(finishedFragment);
                ft.commit();

                Fragment fragment;
                // Only AGE_ME or TRY_ON from the active tab is used directly; any other tab falls
                // back to the static field.
                BottomNavBar.BottomNavMenu flow = FragmentUtils.getParent(FaceAdjustFragment.this,
                        WidgetController.FragmentController.class).getActiveBottomMenuItem();
                if (flow != BottomNavBar.BottomNavMenu.AGE_ME && flow != BottomNavBar.BottomNavMenu.TRY_ON)
                    flow = whereToGoAfterSave;

                if(flow == BottomNavBar.BottomNavMenu.AGE_ME)
                    fragment = AgingVisualiserFragment.newInstance(mModelDef);
                else if(flow == BottomNavBar.BottomNavMenu.TRY_ON)
                    fragment = TreatmentVisualiser.newInstance(mModelDef);
                else
                    fragment = AgingVisualiserFragment.newInstance(mModelDef);
                // Puts the chosen visualiser, built on the saved model, into the activity's tab
                // section.
                FragmentUtils.getParent(FaceAdjustFragment.this, MainActivity.class)
                        .setTabSection(fragment, true);
            }
        }.execute();
    }

    @Override public void onRetakePressed(ColorAdjustFragment colorAdjustFragment)
    {
        // Removes color grading, which is not on the child back stack, and hides the overlay to
        // return to adjustment.
        getChildFragmentManager().beginTransaction().remove(colorAdjustFragment).commit();
        // mState is left unchanged, so after a right-side save the next Accept reopens grading
        // without saving again.
        mOverlay.setVisibility(View.GONE);
    }
}
