/*
 * A RelativeLayout that shows a camera preview inside an AspectLayout, with flash, switch and
 * close buttons inflated on top. A size change marks the view ready. From then on start() either
 * polls through mReadyChecker or posts startRunnable, which calls setUpPreview() to build a
 * Preview. onSizeSelected() then fixes the preview's aspect ratio and starts it on the main
 * thread. detach() cancels pending starts and releases the preview; hiding, pausing and camera
 * switching each go through it, and all paths share cam and mCamNum. A Delegate receives preview
 * frames, preview failures and close taps.
 */
package com.selverel.galderma.visualiser.video.camera;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.selverel.galderma.R;
import com.selverel.galderma.utils.Poller;
import com.selverel.galderma.visualiser.video.camera.strategy.HighestResStrategy;
import com.selverel.libs.drawable.ButtonDrawable;
import com.selverel.libs.signal.SignalManager;
import com.selverel.libs.utils.AssertUtils;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.util.List;

/*
 * Class to hold camera preview
 * */
public class CameraView extends RelativeLayout implements Preview.Capture, FrameCapture, SignalManager.SignalListener
{

    static final String TAG = CameraView.class.getSimpleName();
    /**
     * The live preview, or null whenever none is running; setUpPreview builds one only when this
     * is null, and detach() sets it back to null.
     */
    public PreviewInterface cam = null;
    /**
     * Index of the camera to open; the constructor sets it from defaultCamera() and nextCamera()
     * wraps it round.
     */
    int mCamNum = -1;
    boolean mShowClose = true;
    boolean mShowSwitch = false;
    boolean b1Pixel = false; //unused
    /**
     * True only when the API level is at least Gingerbread and the device has two or more cameras;
     * defaultCamera() also reads it.
     */
    boolean mAllowSwitch = false;
    boolean pictureTaken = false;
    /**
     * Runs start() each time it fires; start() begins it while readiness is missing and stops it
     * once the view is ready.
     */
    Poller mReadyChecker = new Poller(new Runnable()
    {
        @Override
        public void run()
        {
            start();
        }
    });
    Delegate delegate = null;
    /**
     * Read only when a preview is built, so it affects the next preview, not one already running.
     */
    boolean mRequestPreviewFrame = false;
    ReadyParts mReadyParts = new ReadyParts();
    /**
     * Last seen isShown() value, so onVisibilityChanged acts only on a real change.
     */
    boolean mIsShown = false;
    /**
     * Created once and reused, so detach() can remove a pending post of this same instance from
     * the handler.
     */
    Runnable startRunnable;
    public Activity context;
    AspectLayout mAspectLayout;
    Handler handler;
    private FrameListener mFrameListener;
    int screenWidth;
    int screenHeight;

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public CameraView(Context ctx)
    {

        super(ctx);

        // The context must be an Activity, because its layout inflater is used below.
        this.context = (Activity) ctx;

        mAspectLayout = new AspectLayout(ctx);
        addView(mAspectLayout);
        mAspectLayout.setBackgroundColor(Color.BLACK);

        ViewUtils.matchParent(mAspectLayout);

        // Bound to the constructing thread's looper; startRunnable is posted here.
        handler = new Handler();

        if(context instanceof  Activity){
            Log.v(TAG, "same class");
        }else {
            Log.e(TAG, "Context is not an activity class");
        }

        setBackgroundColor(Color.BLACK);

        screenWidth = DeviceInfo.getScreenWidth();
        screenHeight =  DeviceInfo.getScreenHeight();

        // For example, a device at API level 19 with a front and a back camera gets true, so the
        // default camera is 1.
        mAllowSwitch = DeviceInfo.getAPILevel() >= Build.VERSION_CODES.GINGERBREAD && Camera.getNumberOfCameras() >= 2;
        mCamNum = defaultCamera();

        // The layout's children are added after the AspectLayout, so the buttons are drawn over
        // the preview.
        context.getLayoutInflater().inflate(R.layout.mf_widget_camera, this);

        final ToggleButton flashTog= (ToggleButton)this.findViewById(R.id.flash_but);
        flashTog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A checked toggle tries ON, then AUTO; an unchecked one tries only OFF. The first
                // supported mode is used, and the parameters are written back even when none
                // matched.
                final Camera.Parameters parameters = cam.cameraParameters();

                // A null flash mode means the camera has no flash, so nothing is changed.
                if (parameters.getFlashMode() != null) {
                    final List<String> supportedFlashes = parameters.getSupportedFlashModes();
                    if (supportedFlashes != null) {
                        String[] prefferedFlashes;
                        if (flashTog.isChecked()) {
                            prefferedFlashes = new String[]{Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO };
                        } else
                            prefferedFlashes = new String[]{Camera.Parameters.FLASH_MODE_OFF};
                        if (supportedFlashes != null) {
                            for (final String flashMode : prefferedFlashes) {
                                if (supportedFlashes.contains(flashMode)) {
                                    Log.d("CV", "flash mode = " + flashMode);
                                    parameters.setFlashMode(flashMode);
                                    break;
                                }
                            }
                        }
                        cam.setCameraParameters(parameters);
                    }
                }
            }
        });
        flashTog.setVisibility(GONE);
    }

    @Override
    public void capture()
    {
        Log.d(TAG, "CameraView capture() is not implemented...");
    }

    public int cameraNumber()
    {
        return mCamNum;
    }

    /**
     * With requestPreviewFrame true, the next preview sends its frames through onFrameCapture to
     * this delegate.
     */
    public void setDelegate(Delegate del, boolean requestPreviewFrame)
    {
        delegate = del;
        mRequestPreviewFrame = requestPreviewFrame;
    }

    public void setEnableOnePixelTrick()
    {
        b1Pixel = true;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public boolean setAllowCameraSwitch(boolean allow)
    {
        // The result is the request combined with hardware support: allow=true on a one-camera
        // device gives false, and allow=false always gives false.
        if (!allow)
            mAllowSwitch = false;
        else
        {
            mAllowSwitch = DeviceInfo.getAPILevel() >= Build.VERSION_CODES.GINGERBREAD && Camera.getNumberOfCameras() >= 2;
        }
        if (mAllowSwitch)
            mAllowSwitch = allow;
        else
        {
            mAllowSwitch = false;
        }

        ImageButton switchButton = (ImageButton) findViewById(R.id.switch_cam);
        if (switchButton == null)
            return mAllowSwitch;

        // While the switch button is not meant to be shown, it stays gone whatever the allow
        // result.
        if(!mShowSwitch){
            switchButton.setVisibility(View.GONE);
            return mAllowSwitch;
        }

        // Puts the button at the top right with 20-pixel side margins.
        RelativeLayout.LayoutParams switchButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        if(mShowSwitch) {
            switchButtonParams.setMargins(20, 0, 20, 0);
            switchButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            switchButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else{
            switchButtonParams.setMargins(20, 0, 20, (int)(screenHeight * 0.35));
            switchButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            switchButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        switchButton.setBackgroundDrawable(new ButtonDrawable());
        switchButton.setLayoutParams(switchButtonParams);

        if (mAllowSwitch)
        {
            switchButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    nextCamera();
                }
            });

            switchButton.setVisibility(View.VISIBLE);
        } else
            switchButton.setVisibility(View.GONE);

        return mAllowSwitch;
    }

    /**
     * Sets the flag, styles the button and routes taps to the delegate. It does not change the
     * button's visibility itself.
     */
    public void showCloseButton(){

        mShowClose = true;

        ImageButton closeButton = (ImageButton) findViewById(R.id.close_cam);
        if(closeButton == null)
            return;

        closeButton.setBackgroundDrawable(new ButtonDrawable());

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null)
                    delegate.onCloseButtonSelected(CameraView.this);
            }
        });

        closeButton.invalidate();

    }

    public void showSwitchButton(){
        mShowSwitch = true;
        ImageButton switchButton = (ImageButton) findViewById(R.id.switch_cam);
        // The button appears only when switching is also allowed.
        if(switchButton != null && mAllowSwitch)
            switchButton.setVisibility(View.VISIBLE);
    }

    public void hideCloseButton(){
        mShowClose = false;
        ImageButton closeButton = (ImageButton) findViewById(R.id.close_cam);
        if(closeButton != null)
            closeButton.setVisibility(View.GONE);
    }

    public void hideSwitchButton(){
        mShowSwitch = false;
        ImageButton switchButton = (ImageButton) findViewById(R.id.switch_cam);
        if(switchButton != null)
            switchButton.setVisibility(View.GONE);
    }

    @Override
    public void onVisibilityChanged(View which, int visibility)
    {
        // Shown with no preview: clear any leftovers and start. Hidden: detach, which frees the
        // camera.
        if (isShown() != mIsShown)
        {
            mIsShown = isShown();
            if (mIsShown)
            {
                if (cam==null)
                {
                    detach();
                    start();
                }
            } else
            {
                detach();
            }
        }
    }

    public void start()
    {
        // Throws at once on devices without a camera. It also asserts that the AspectLayout is
        // still attached.
        if (!DeviceInfo.supportsCamera())
            throw new RuntimeException("There is no camera supported on this device");

        AssertUtils.assertOn(mAspectLayout.getParent() != null, "apsectlayout not attached");
        if (startRunnable == null)
        {
            startRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Readiness is checked again when the delayed task runs, because a layout
                        // may have been requested during the delay; then start() polls again.
                        if (mReadyParts.isReady())
                            setUpPreview();
                        else
                            start();

                    } catch (RuntimeException e)
                    {
                        // Failures are logged, a half-built preview is released, and the app hears
                        // of them through the delegate when one is set.
                        e.printStackTrace();
                        detach();
                        if (delegate != null)
                        {
                            delegate.previewFailed(CameraView.this);
                        }
                    }
                }
            };
        }

        // Not ready yet, so polling continues. Once ready, polling stops, and a preview is
        // scheduled only if none exists, so calling start() again while a preview runs does
        // nothing more.
        if (!mReadyParts.isReady())
        {
            mReadyChecker.begin();
        } else
        {
            mReadyChecker.stop();
            if (cam == null)
            {
                // Detaching first removes any earlier pending startRunnable, so at most one
                // delayed start is queued.
                detach();
                handler.postDelayed(startRunnable, 1000);
            }
        }
    }

    public int getCameraNumber(){
        return mCamNum;
    }

    @SuppressLint("NewApi")
    private void setUpPreview()
    {
        AssertUtils.assertOn(mAspectLayout.getParent() != null, "apsectlayout not attached");
        // Must run on the UI thread, since it adds views.
        ThreadUtils.assertOnUIThread();

        if (cam == null)
        {

            // A negative index falls back to the default camera.
            if (mCamNum < 0)
                mCamNum = defaultCamera();

            // Built with this view's current size and a strategy that picks the highest
            // resolution.
            cam = new Preview(this.getContext(), mCamNum, getWidth(), getHeight(), new HighestResStrategy());

            // Applies the stored frame listener to the new preview, which takes effect only for a
            // SoftwarePreview.
            setFrameListener(mFrameListener);

            if (mRequestPreviewFrame)
                cam.setFrameCaptureCallback(this);

            // The output view joins the AspectLayout; onSizeSelected() then sets its aspect ratio
            // and starts the preview.
            mAspectLayout.addView(cam.outputView());

            onSizeSelected();

            // Runs the switch button setup again with the current flag now that the layout holds a
            // preview.
            setAllowCameraSwitch(mAllowSwitch);

            if(!mShowClose)
                hideCloseButton();
            else
                showCloseButton();
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public int nextCamera()
    {
        // When switching is not allowed, the index is forced to 0 without restarting the preview.
        if (!mAllowSwitch)
        {
            mCamNum = 0;
            return 0;
        } else
        {
            try
            {
                detach();
                // With two cameras, index 1 becomes 2, which wraps to 0.
                mCamNum++;
                if (mCamNum >= Camera.getNumberOfCameras())
                    mCamNum = 0;

                start();
                return mCamNum;
            } catch (Exception e)
            {
                Log.d("CV", Log.getStackTraceString(e));
                DialogUtils.makeToast(context.getString(R.string.take_picture_fail));
            }
        }
        return -1;
    }

    public boolean canSwitch()
    {
        return mAllowSwitch;
    }

    public void detach()
    {
        // Pending starts are cancelled before the preview is released, so no queued start rebuilds
        // it afterwards.
        mReadyChecker.stop();
        if (startRunnable != null)
            handler.removeCallbacks(startRunnable);
        if (cam != null)
        {
            cam.stopPreview();
            mAspectLayout.removeAllViews();
            // Null makes the next start() build a fresh preview.
            cam = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public int defaultCamera()
    {
        // Prefers camera 1 when switching is allowed, otherwise camera 0.
        return mAllowSwitch ? 1 : 0;
    }

    public Camera camera()
    {
        Camera ret = null;
        // Unwraps the Camera from a SoftwarePreview or a Preview; any other case returns null.
        if (cam != null)
        {
            if (cam instanceof SoftwarePreview)
            {
                SoftwarePreview sp = (SoftwarePreview) cam;
                ret = sp.camera();
            } else if (cam instanceof Preview)
            {
                Preview p = (Preview) cam;
                ret = p.camera();
            }
        }

        return ret;
    }

    @Override
    public void onSizeChanged()
    {
    }

    @Override
    public void onStarted()
    {
    }

    @Override
    public void onSizeSelected()
    {
        // Posted to the main thread, so cam may have changed by the time it runs.
        ThreadUtils.asyncMain(new Runnable()
        {
            @Override
            public void run()
            {
                // The preview is gone when the view was hidden or paused before this ran.
                if (cam == null)
                    return;
                Camera.Size bestSize = cam.optimalSize();

                AspectLayout.LayoutParams params = (AspectLayout.LayoutParams) cam.outputView().getLayoutParams();

                // For example, an optimal size of 1920x1080 gives aspectWidth 1920 and
                // aspectHeight 1080, and the AspectLayout keeps that ratio while filling.
                if (bestSize != null)
                {
                    params.aspectWidth = bestSize.width;
                    params.aspectHeight = bestSize.height;
                    params.fill = true;

                }
                // A SoftwarePreview gets an aspectWidth of -1 after the copy above.
                if (cam instanceof SoftwarePreview)
                    params.aspectWidth = -1;
                cam.outputView().requestLayout();
                mAspectLayout.requestLayout();

                // The preview starts only after the layout has been asked to take the new ratio.
                cam.startPreview();
            }
        });
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Marks the size as known; start() still waits until no layout is pending. A hidden view
        // starts when it is shown.
        mReadyParts.sizeReady = true;
        if (shouldBeOn())
            start();
    }

    /*
     * Implement FrameCapture
     * */
    @Override
    public void onFrameCapture(byte[] data, int width, int height)
    {
        // Reached only when the delegate asked for preview frames.
        if (delegate != null)
            delegate.onPreviewFrame(this, data, width, height);
    }

    /*
     * Implement SignalListener
     */
    @Override
    public void onSignal(Object signaler, Comparable<?> signalName, Object[] params)
    {
        // Pausing releases the camera; resuming restarts it only when the view is on screen.
        if (signalName.equals("onPause"))
        {
            detach(); //stops the preview
        }
        if (signalName.equals("onResume") && isShown())
        {
            start();
        }
    }

    /*
     * For Application to provide its own frame sampling
     * */
    public void setFrameListener(FrameListener listener)
    {
        // The listener is stored so a later preview receives it, and it is applied right away only
        // to a current SoftwarePreview.
        mFrameListener = listener;
        if (cam != null && cam instanceof SoftwarePreview)
        {
            final SoftwarePreview sprev = (SoftwarePreview) cam;
            sprev.setFrameListener(listener);
        }
    }

    private boolean shouldBeOn()
    {
        // isShown() covers ancestor visibility, and getVisibility() covers this view itself.
        return isShown() && getVisibility() == View.VISIBLE;
    }

    /*
    * Determine if the preview camera is ready to run
    * */
    public class ReadyParts
    {
        public boolean sizeReady = false;

        public boolean isReady()
        {
            // isLayoutRequested() is true while a layout pass is pending.
            return sizeReady && !isLayoutRequested(); //don't do it while being measured
        }
    }

    /*
     * App delegate notified of capture and preview events
     * */
    public interface Delegate
    {
        public void willCapture(CameraView cv);

        public void imageCaptured(CameraView cv, Bitmap bmp);

        public void cancelCapture(CameraView cv);

        /**
         * Raw preview bytes together with the frame size, passed on from onFrameCapture.
         */
        public void onPreviewFrame(CameraView cv, byte[] data, int width, int height);

        /**
         * Called after setting up the preview threw and the half-built preview was detached.
         */
        public void previewFailed(CameraView cv);

        public void onCloseButtonSelected(CameraView cv);
    }

}
