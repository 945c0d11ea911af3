/*
 * Hosts a camera preview inside a full-size aspect-ratio layout and opens the camera only once
 * this view has a size and no layout pass is pending. Visibility changes, size changes and
 * "onPause"/"onResume" signals drive start() and detach(). Until the view is ready, start() polls
 * once a second through a Poller. Once ready, it posts a delayed runnable that builds a
 * SoftwarePreview, stacks an overlay above it and wires the switch and close buttons. When the
 * preview's size is selected, onSizeSelected applies its aspect ratio and starts it. The field cam
 * is the shared state: null means no preview exists, and detach() returns the view to that state.
 */
package com.selverel.libs.facedetector.widgets.camera;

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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.selverel.galderma.visualiser.video.camera.AspectLayout;
import com.selverel.galderma.visualiser.video.camera.FrameCapture;
import com.selverel.galderma.visualiser.video.camera.FrameListener;
import com.selverel.galderma.visualiser.video.camera.Preview;
import com.selverel.galderma.visualiser.video.camera.PreviewInterface;
import com.selverel.galderma.visualiser.video.camera.SoftwarePreview;
import com.selverel.galderma.visualiser.video.camera.aspect.AspectInfo;
import com.selverel.galderma.visualiser.video.camera.aspect.HasAspect;
import com.selverel.libs.drawable.ButtonDrawable;
import com.selverel.libs.facedetector.R;
import com.selverel.libs.signal.SignalManager;
import com.selverel.libs.utils.AssertUtils;
import com.selverel.libs.utils.ThreadUtils;
import com.selverel.libs.utils.ViewUtils;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.util.List;

public class CameraView extends RelativeLayout implements Preview.Capture, FrameCapture, SignalManager.SignalListener {
	boolean b1Pixel = false;
	boolean mShowClose = true;
	boolean mShowSwitch = true;
	Handler handler;
	int screenWidth, screenHeight;
	boolean pictureTaken = false;
	Runnable startRunnable;
	OverlayLayout mPreviewOverlay;
	private FrameListener mFrameListener;
	public Activity context;
	static final String TAG = CameraView.class.getSimpleName();
	/**
	 * Non-null only between setUpPreview and detach; most methods test it to decide whether a
	 * preview is live.
	 */
	public PreviewInterface cam = null;
	AspectLayout mAspectLayout;

	public static interface Delegate {
		public void imageCaptured(CameraView caller, Bitmap image);

		public void previewFailed(CameraView caller);

		public void cancelCapture(CameraView caller);

		public void willCapture(final CameraView caller);

		public void onCloseButtonSelected(CameraView caller);
		
		public void onPreviewFrame(CameraView caller, byte[] frame, int imgWidth, int imgHeight);
	}

	/**
	 * Camera index handed to SoftwarePreview; -1 until the constructor sets it from
	 * defaultCamera(), and setUpPreview does the same if it is still negative.
	 */
	int mCamNum = -1;
	boolean mAllowSwitch = false;

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public CameraView(Context ctx) {
		super(ctx);

		context = (Activity)ctx;
		

		mAspectLayout = new AspectLayout(ctx);
		this.addView(mAspectLayout);
		mAspectLayout.setBackgroundColor(Color.GREEN);
		ViewUtils.matchParent(mAspectLayout);
		
		handler = new Handler();
		if (context instanceof Activity) {
			Log.v(TAG, "same class");
		} else {
			Log.e(TAG, "Context is not an activity class");
		}
		
		this.setBackgroundColor(Color.BLACK);
		
		screenWidth = DeviceInfo.getScreenWidth();
		screenHeight = DeviceInfo.getScreenHeight();
		
		// Switching needs API 9 for getNumberOfCameras and at least two cameras; defaultCamera()
		// reads this flag, so it must be set before mCamNum is chosen.
		mAllowSwitch = (DeviceInfo.getAPILevel() >= Build.VERSION_CODES.GINGERBREAD) && (Camera.getNumberOfCameras() >= 2);
		mCamNum = defaultCamera();

		// Inflated after mAspectLayout was added, so the layout's buttons sit above the preview.
		context.getLayoutInflater().inflate(R.layout.mf_widget_camera, this);

		final ToggleButton flashTog = (ToggleButton) findViewById(R.id.flash_but);
		flashTog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the current parameters, picks the first supported mode from the preference
				// list (on, then auto, when checked; off otherwise) and writes them back; a null
				// flash mode means the camera reports no flash, so nothing changes.
				Camera.Parameters parameters = cam.cameraParameters();
				String flashMode = parameters.getFlashMode();

				if (flashMode == null) {
					return;
				}

				List<String> flashModes = parameters.getSupportedFlashModes();
				if (flashModes != null) {
					String[] prefferedModes;
					if (flashTog.isChecked()) {
						prefferedModes = new String[] { Camera.Parameters.FLASH_MODE_ON,
								Camera.Parameters.FLASH_MODE_AUTO };
					} else {
						prefferedModes = new String[] { Camera.Parameters.FLASH_MODE_OFF };
					}

					if (flashModes != null) {
						for (String mode : prefferedModes) {
							if (flashModes.contains(mode)) {
								Log.d("CV", "flash mode = " + mode);
								parameters.setFlashMode(mode);
								break;
							}
						}
					}
					cam.setCameraParameters(parameters);
				}
			}
		});
		flashTog.setVisibility(View.GONE);
	}

	ReadyParts mReadyParts = new ReadyParts();

	/**
	 * Ready means the size has been reported at least once and no layout pass is pending; start()
	 * waits for this so getWidth and getHeight are final when the preview is built.
	 */
	public class ReadyParts {
		public boolean sizeReady = false;

		public boolean isReady() {
			return sizeReady && !isLayoutRequested();
		}
	}

	public int cameraNumber() {
		return mCamNum;
	}

	Delegate delegate = null;

	public void capture() {
        Log.d(TAG, "CameraView capture() is not implemented...");
    }
	
	boolean mRequestPreviewFrame = false;
	/**
	 * requestPreviewFrame is read only when the preview is next built, so it takes effect from the
	 * next start().
	 */
	public void setDelegate(Delegate del, boolean requestPreviewFrame) {
		delegate = del;
		mRequestPreviewFrame = requestPreviewFrame;
	}

	public void setEnableOnePixelTrick() {
		b1Pixel = true;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public boolean setAllowCameraSwitch(boolean allow) {
		if (!allow) {
			mAllowSwitch = false;

		} else {
			mAllowSwitch = ((DeviceInfo.getAPILevel() >= Build.VERSION_CODES.GINGERBREAD) && (Camera
					.getNumberOfCameras() >= 2));
		}

		if (mAllowSwitch) {
			mAllowSwitch = allow;
		} else {
			mAllowSwitch = false;
		}

		ImageButton switchButton = (ImageButton) findViewById(R.id.switch_cam);
		if (switchButton == null)
			return mAllowSwitch;

		if (!mShowSwitch) {
			switchButton.setVisibility(View.GONE);
			return mAllowSwitch;
		}
		
		RelativeLayout.LayoutParams switchButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (mShowSwitch) {
		
			switchButtonParams.setMargins(20, 0, 20, 0);
			switchButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			switchButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		} else {
			switchButtonParams.setMargins(20, 0, 20, (int)(screenHeight*.35));
			switchButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			switchButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		
		switchButton.setBackgroundDrawable(new ButtonDrawable());
		switchButton.setLayoutParams(switchButtonParams);
		
		if (mAllowSwitch) {
			switchButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					nextCamera();
				}

			});
			
			switchButton.setVisibility(View.VISIBLE);
		} else {
			switchButton.setVisibility(View.GONE);
		}

		return mAllowSwitch;

	}

	/**
	 * Sets only the background and the click handler and leaves visibility unchanged, so a button
	 * hidden by hideCloseButton stays hidden.
	 */
	public void showCloseButton() {
		mShowClose = true;
		ImageButton closeButton = (ImageButton) findViewById(R.id.close_cam);
        if (closeButton == null) return;
        
        closeButton.setBackgroundDrawable(new ButtonDrawable());
		
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (delegate != null) {
					delegate.onCloseButtonSelected(CameraView.this);
				}
			}
		});
		closeButton.invalidate();
	}

	/**
	 * Leaves the button untouched when switching is not allowed, so it can only re-show a button
	 * that setAllowCameraSwitch enabled.
	 */
	public void showSwitchButton() {
		mShowSwitch = true;
		ImageButton switchButton = (ImageButton) findViewById(R.id.switch_cam);
		if (switchButton == null || mAllowSwitch == false)
			return;

		switchButton.setVisibility(View.VISIBLE);

	}

	public void hideCloseButton() {
		mShowClose = false;
		ImageButton closeButton = (ImageButton) findViewById(R.id.close_cam);
		if (closeButton == null)
			return;

		closeButton.setVisibility(View.GONE);
	}

	public void hideSwitchButton() {
		mShowSwitch = false;
		ImageButton switchButton = (ImageButton) findViewById(R.id.switch_cam);
		if (switchButton == null)
			return;

		switchButton.setVisibility(View.GONE);
	}

	boolean mIsShown = false;

	/**
	 * Acts only when isShown() actually flips. Becoming shown with no preview clears any pending
	 * start and starts again; becoming hidden releases the camera.
	 */
	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		if (isShown() != mIsShown) { // ignore sub views shown
			mIsShown = isShown(); // hiding reported twice
			if (mIsShown) {
				if (cam == null) {
					detach();
					start();
				}
			} else {
				detach();
			}
		}
	}

	/**
	 * Calls start() every second while the view is not ready; start() stops it once ready.
	 */
	Poller mReadyChecker = new Poller(new Runnable() {
		@Override
		public void run() {
			start();
		}
	});

	/**
	 * Throws when the device reports no camera. Once the view is ready and cam is set, calls do
	 * nothing, so start() can be called repeatedly. When ready and cam is null, detach() clears
	 * any pending start before startRunnable is posted after 1000 ms. The runnable is created once
	 * and reused so removeCallbacks can cancel it.
	 */
	public void start() {
		if (!DeviceInfo.supportsCamera()) {
			throw new RuntimeException("There is no camera supported on this device");
		}
		AssertUtils.assertOn(mAspectLayout.getParent() != null, "apsectlayout not attached");
		
		if (startRunnable == null) {
			startRunnable = new Runnable() {
				@Override
				public void run() {
					try {
						// Readiness is checked again because a layout may have been requested
						// during the delay. In that case start() polls again until it is ready.
						if (mReadyParts.isReady()) {
							setUpPreview();
						} else {
							start();
						}
					} catch (RuntimeException e) {
						// Setup failures are logged, a half-built preview is released, and they are
						// reported through the delegate when one is set.
						e.printStackTrace();
						detach();
						if (delegate != null) {
							delegate.previewFailed(CameraView.this);
						}
					}
				}
			};
		}
		
		if (!mReadyParts.isReady()) {
			// keep polling until the size is known and layout has settled
			mReadyChecker.begin();
		} else {
			mReadyChecker.stop();
			if (cam == null) {
				detach();
				// Because detach() just removed any earlier post, at most one startRunnable is
				// pending at a time.
				handler.postDelayed(startRunnable, 1000L);
			}
		}
	}

	public int getCameraNumber() {
		return mCamNum;
	}

	/**
	 * Reports the preview's optimal size as its aspect so overlay content matches the camera
	 * image. With no preview or no size yet, it returns the last stored values, which start as
	 * those of a new AspectInfo.
	 */
	static class OverlayLayout extends FrameLayout implements HasAspect {
		AspectInfo mAspectInfo = new AspectInfo();
		PreviewInterface mPreview;

		public OverlayLayout(Context context, PreviewInterface preview) {
			super(context);
			mPreview = preview;
		}

		@Override
		public AspectInfo aspectInfo() {
			if (mPreview == null) {
				return mAspectInfo;
			}

			Camera.Size optimal = mPreview.optimalSize();
			if (optimal == null) {
				return mAspectInfo;
			}

			mAspectInfo.width = optimal.width;
			mAspectInfo.height = optimal.height;
			return mAspectInfo;
		}
	}

	/**
	 * Created lazily and kept across detach(), so callers can add views to it whether or not a
	 * preview exists; it receives the current cam, which may be null.
	 */
	public FrameLayout previewOverlay() {
		if (mPreviewOverlay == null) {
			mPreviewOverlay = new OverlayLayout(getContext(), cam);
			mAspectLayout.addView(mPreviewOverlay);
		}
		return mPreviewOverlay;
	}

	@SuppressLint("NewApi")
	private void setUpPreview() {
		AssertUtils.assertOn(mAspectLayout.getParent() != null, "apsectlayout not attached");
		ThreadUtils.assertOnUIThread();
		if (cam == null) {
			if (mCamNum < 0)
				mCamNum = defaultCamera();

			cam = new SoftwarePreview(getContext(), mCamNum, getWidth(),
					getHeight());
			
			setFrameListener(mFrameListener);
			
			if (mRequestPreviewFrame)
				cam.setFrameCaptureCallback(this);

			previewOverlay();

			mAspectLayout.addView(cam.outputView());
			// If the overlay was moved elsewhere it is reattached here, so bringToFront can place
			// it above the output view.
			if (mPreviewOverlay.getParent() != mAspectLayout)
			{
				ViewUtils.removeFromSuperView(mPreviewOverlay);
				mAspectLayout.addView(mPreviewOverlay);
			}
			mPreviewOverlay.bringToFront();
			// The overlay may have been created while cam was null, so it is pointed at the new
			// preview here.
			mPreviewOverlay.mPreview = cam;

			this.onSizeSelected();
			
			// Reapplies button state now that the inflated buttons exist.
			setAllowCameraSwitch(mAllowSwitch);
			if (!mShowClose) {
				hideCloseButton();
			} else {
				showCloseButton();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public int nextCamera() {
		if (!this.mAllowSwitch) {
			mCamNum = 0;
		} else {
			try {
				detach();
				mCamNum++;

				if (mCamNum >= Camera.getNumberOfCameras()) {
					mCamNum = 0;
				}
				start();
			} catch (Exception e) {
				Log.d("CV", Log.getStackTraceString(e));
				DialogUtils.makeToast(context.getResources().getString(R.string.take_picture_fail));
				return -1;
			}
		}
		return mCamNum;
	}

	public boolean canSwitch() {
		return mAllowSwitch;
	}

	/**
	 * Cancels polling and any pending start, stops the preview and clears the aspect layout except
	 * for the overlay. cam ends up null so start() will rebuild; repeated calls do nothing
	 * further.
	 */
	public void detach() {
		mReadyChecker.stop();
		if (startRunnable != null) {
			handler.removeCallbacks(startRunnable);
		}
		if (cam != null) {
			cam.stopPreview();

			mAspectLayout.removeAllViews();
			if (mPreviewOverlay != null) {
				mAspectLayout.addView(mPreviewOverlay);
			}
			
			cam = null;
			if (mPreviewOverlay != null) {
				mPreviewOverlay.mPreview = null;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public int defaultCamera() {
		return mAllowSwitch ? 1 : 0;
	}

	@Override
	public void onStarted() {
	}

	/**
	 * Returns the underlying Camera for either preview type, or null when no preview is running.
	 */
	public Camera camera() {
		if (cam != null) {
			if (cam instanceof SoftwarePreview) {
				return ((SoftwarePreview) cam).camera();
			}
			if (cam instanceof Preview) {
				return ((Preview) cam).camera();
			}
		}

		return null;
	}

	@Override
	public void onSizeChanged() {
	}

	@Override
	public void onSizeSelected() {
		ThreadUtils.asyncMain(new Runnable() {
			@Override
			public void run() {
				// The preview is gone when the view was hidden or paused before this ran.
				if (cam == null) {
					return;
				}
				Camera.Size optimal = cam.optimalSize();
				AspectLayout.LayoutParams params = (AspectLayout.LayoutParams) cam.outputView().getLayoutParams();
				if (optimal != null) {
					params.aspectWidth = optimal.width;
					params.aspectHeight = optimal.height;
					params.fill = true;
				}
				if (cam instanceof SoftwarePreview) {
					params.aspectWidth = -1.0;
				}
				
				cam.outputView().requestLayout();
				mAspectLayout.requestLayout();
				
				
				cam.startPreview();
				
				
			}
		});
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The first size change marks the size as known. start() may be called repeatedly. A hidden
		// view starts when it is shown.
		mReadyParts.sizeReady = true;
		if (shouldBeOn()) {
			start(); // does nothing if already started
		}
	}
	
	/**
	 * Registered only when setDelegate asked for preview frames; forwards each frame to the
	 * delegate.
	 */
	@Override
	public void onFrameCapture(byte[] frame, int imgWidth, int imgHeight) {
		if (delegate != null)
			delegate.onPreviewFrame(this, frame, imgWidth, imgHeight);
	}

	@Override
	public void onSignal(Object signaler, Comparable<?> signalName, Object[] args) {
		if (signalName.equals("onPause")) {
			detach();
		}
		if (signalName.equals("onResume") && isShown())
			start();
	}

	/**
	 * Stored so a preview built later also gets it; only a SoftwarePreview accepts the listener.
	 */
	public void setFrameListener(FrameListener listener) {
		mFrameListener = listener;
		if (cam != null && cam instanceof SoftwarePreview) {
			((SoftwarePreview) cam).setFrameListener(listener);
		}
	}
	
	private boolean shouldBeOn() {
		return this.isShown() && getVisibility() == VISIBLE;
	}
}
