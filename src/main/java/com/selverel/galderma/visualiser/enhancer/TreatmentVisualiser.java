/*
 * A fragment shows a face photo under an overlay of animated treatment-area markers. The ModelDef
 * read in onCreateView feeds a TreatmentProcessor, the photo bitmap and the overlay's face points,
 * so onCreateView must run before onViewCreated. A tap on the overlay goes through DetectClick and
 * showEffectQuestions, which swaps the instruction bar for a confirm bar. Tapping GO adds a
 * TreatmentOpportunity child fragment, and its ProductOpener callbacks either add a ProductPage or
 * bring back the instruction bar. Both callbacks, and the close button, restart the marker
 * animation.
 */
package com.selverel.galderma.visualiser.enhancer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.galderma.LayoutManager;
import com.selverel.galderma.R;
import com.selverel.galderma.controller.WidgetController;
import com.selverel.galderma.fragments.ProductPage;
import com.selverel.galderma.fragments.TreatmentOpportunity;
import com.selverel.galderma.fragments.TreatmentOpportunity.EffectEnum;
import com.selverel.galderma.utils.FlurryTracker;
import com.selverel.galderma.utils.GalButton;
import com.selverel.galderma.utils.GalFont;
import com.selverel.galderma.utils.ViewUtility;
import com.selverel.galderma.visualiser.data.ModelDef;
import com.selverel.galderma.visualiser.enhancer.drawables.FacePartsDrawable;
import com.selverel.galderma.visualiser.enhancer.processor.TreatmentEffects.Effect;
import com.selverel.galderma.visualiser.enhancer.processor.TreatmentProcessor;
import com.selverel.galderma.widgets.BottomNavBar.BottomNavMenu;
import com.selverel.galderma.widgets.ProductPageView.Product;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.helper.SynchMatrixListener;
import com.selverel.libs.utils.FragmentUtils;
import com.selverel.libs.utils.events.TouchEvent;
import com.selverel.galderma.widgets.BitmapView;
import com.selverel.galderma.widgets.ScrollZoomView;
import com.selverel.galderma.widgets.ScrollZoomView.OnTouchEventListener;
import com.selverel.galderma.widgets.ScrollZoomView.TouchEventPass;
import com.selverel.libs.widget.SmartTextView;
import com.selverel.math.Vector2D;
import com.selverel.utils.DeviceInfo;

public class TreatmentVisualiser extends Fragment implements TreatmentOpportunity.ProductOpener
{
	/**
	 * Its name() is the Bundle key for the ModelDef, both in the arguments and in saved state.
	 */
	enum Params { modeDef }

	private static final String TAG = TreatmentVisualiser.class.getSimpleName();

	/**
	 * mFaceView shows the photo, and mFaceCircles shows the FacePartsDrawable overlay and takes
	 * the touches.
	 */
	BitmapView mFaceView;
	BitmapView mFaceCircles;

	FacePartsDrawable mFaceParts;
	/**
	 * Set by showEffectQuestions and read when GO is tapped to build the TreatmentOpportunity.
	 */
	EffectEnum mClickedEffect;

	/**
	 * Stores the ModelDef as a Serializable in the arguments, and onCreateView reads it back under
	 * the same key.
	 */
	public static TreatmentVisualiser newInstance(ModelDef modelDef)
	{
		TreatmentVisualiser f = new TreatmentVisualiser();
		Bundle args = new Bundle();
		args.putSerializable(Params.modeDef.name(), modelDef);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View res = inflater.inflate(R.layout.galderma_treatment_visualiser, null);

		// Restored state takes precedence over the arguments from newInstance when it holds a
		// ModelDef under the key; if neither does, a default ModelDef(true, true) is used.
		Bundle state = savedInstanceState != null && savedInstanceState.containsKey(Params.modeDef.name())  ?  savedInstanceState  :  getArguments();
		mModelDef = (ModelDef) state.getSerializable(Params.modeDef.name());
		if (mModelDef == null)
		{
			mModelDef = new ModelDef(true, true);
		}

		// update() later uses this processor to render the effects onto the face.
		mEffectsProcessor = new TreatmentProcessor(mModelDef);

		res.setBackgroundColor(getResources().getColor(R.color.top_bar_gray));
		
		if (mModelDef.mIsModel)
		{
			FlurryTracker.logEvent(FlurryTracker.ModelAreaSelection);
		}
		else
		{
			FlurryTracker.logEvent(FlurryTracker.TryOnArea);
		}

		return res;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		
		mFaceView = (BitmapView) view.findViewById(R.id.facePic);
		mFaceCircles = (BitmapView) view.findViewById(R.id.faceCircles);
		mViewStack = (FrameLayout) view.findViewById(R.id.viewStack);
		{
			mInstruction1 = (SmartTextView) view.findViewById(R.id.bottomText1);
			mInstruction1.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sharePageFontSize);
			mInstruction1.setTypeface(GalFont.getGothamMedium());
			// One fifth of the screen width on each side keeps the text in the middle three
			// fifths.
			mInstruction1.setPadding(LayoutManager.screenWidth / 5, 0, LayoutManager.screenWidth / 5, 0);
			
			mInstruction2 = (TextView) view.findViewById(R.id.bottomText2);
			mInstruction2.setTypeface(GalFont.getGothamBook());
			mInstructionContainer = (LinearLayout) view.findViewById(R.id.bottomSection);

			mConfirmContainer = (RelativeLayout) view.findViewById(R.id.bottomSectionConfirmContainer);
			// With pfuCloseWidth 60, pad is 10 px on each side.
			int pad = LayoutManager.pfuCloseWidth / 6;
			mConfirmContainer.setPadding(pad, pad, pad, pad);
			mConfirmClose = (ImageView) view.findViewById(R.id.bottomSectionConfirmClose);
			mConfirmClose.getLayoutParams().width = LayoutManager.pfuCloseWidth;
			mConfirmClose.getLayoutParams().height = LayoutManager.pfuCloseWidth;
			// Close hides the confirm bar, brings back the instructions and restarts the marker
			// animation.
			mConfirmClose.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					mConfirmContainer.setVisibility(View.GONE);
					mInstructionContainer.setVisibility(View.VISIBLE);
					
					mFaceParts.startAnimating();
				}
			});
			ReloadableBitmapDrawable closeDrawable = ViewUtility.getButtonDrawable(getActivity(), "asset://gui/icons/icon_close.png", 0, R.color.color_highlight, 0);
			// SRC_IN keeps the icon's alpha but replaces its colour with white.
			closeDrawable.getDefaultPaint().setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
			ViewUtility.setBackground(mConfirmClose, closeDrawable);
			
			mConfirmText = (TextView) view.findViewById(R.id.bottomSectionConfirmText);
			mConfirmText.setTypeface(GalFont.getGothamBook());
			mConfirmText.setTextColor(Color.WHITE);
			mConfirmText.setMaxLines(2);
			mConfirmText.setTextSize(TypedValue.COMPLEX_UNIT_PX, LayoutManager.sharePageFontSize);

			mConfirmGo = (Button) view.findViewById(R.id.bottomSectionConfirmButton);
			mConfirmGo.setText("GO");
			mConfirmGo.setTypeface(GalFont.getGothamMedium());
			// GO hides both bars and adds a TreatmentOpportunity for mClickedEffect through the
			// child manager with a back-stack entry. The reference is kept so onProductReached and
			// onProductReachedCancel can remove it.
			mConfirmGo.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					mConfirmContainer.setVisibility(View.GONE);
					mInstructionContainer.setVisibility(View.GONE);

					Log.d(TAG, "showEffectQuestions " + mClickedEffect.name());
					
					mNextFragmentContainer.setVisibility(View.VISIBLE);
					mTreatmentOpportunity = TreatmentOpportunity.newInstance(mClickedEffect, mModelDef);
					FragmentTransaction ft = getChildFragmentManager().beginTransaction();
					ft.add(R.id.nextFragment, mTreatmentOpportunity);
					ft.addToBackStack(null);
					ft.commit();
				}
			});
			GalButton.styleOutline(mConfirmGo);
			
			mConfirmContainer.requestLayout();
		}

		// Maps a tap on the face to the treatment area whose rect contains it
		final DetectClick clicker = new DetectClick()
		{
			// Rounds the float point to the nearest int. Rect.contains accepts left <= x < right
			// and top <= y < bottom, so a point on the right or bottom edge misses.
			public boolean contains(Rect r, Vector2D p)
			{
				return r.contains(Math.round(p.x), Math.round(p.y));
			}

			@Override
			public void onClick(Vector2D p)
			{
				// These are separate ifs, not else-if. A point inside several rects fires each
				// handler in turn, so with overlap the lips handler runs last and its effect stays
				// in mClickedEffect.
				if (contains(mFaceParts.leftSmileLinesRect(), p) || contains(mFaceParts.rightSmileLinesRect(), p))
				{
					smileLinesClicked();
				}
				if (contains(mFaceParts.frownLinesRect(), p))
				{
					frownLinesClicked();
				}
				if (contains(mFaceParts.philtrumRect(), p))
				{
					philtrumClicked();
				}
				if (contains(mFaceParts.lipsRect(), p))
				{
					mouthClicked();
				}
			};
		};


		mFaceCircles.setOnTouchEventListener(new OnTouchEventListener()
		{
			@Override
			public TouchEventPass onTouchEvent(ScrollZoomView view, TouchEvent event)
			{
				// The detector sees every event, including multi-touch ones, so a second finger
				// can cancel a pending tap.
				clicker.onTouchEvent(event);

				// Single-finger touches are consumed here instead of scrolling the view
				if (event.getPointerCount() == 1)
				{
					TouchEventPass pass = new TouchEventPass();
					pass.doDefault = false;
					pass.forceReturn = true;
					pass.forceReturnValue = true;
					return pass;
				}

				return null;
			}
		});

		// Both views are registered with the same SynchMatrixListener.
		SynchMatrixListener syncho = new SynchMatrixListener();
		syncho.add(mFaceView);
		syncho.add(mFaceCircles);
		
		// The same bitmap sets the overlay's size, so the overlay and the photo share pixel
		// dimensions.
		final Bitmap srcBitmap = mModelDef.mFrontSide.colorAdjustedBitmap();

		mFaceParts = new FacePartsDrawable(srcBitmap.getWidth(), srcBitmap.getHeight());
		mFaceCircles.setDrawable(mFaceParts);
		// A model uses the drawable's own face points, and a try-on passes the front side's
		// facePoints.
		if (mModelDef.mIsModel)
		{
			mFaceParts.setFacePoints();
		}
		else
		{
			mFaceParts.setFacePoints(mModelDef.mFrontSide.facePoints);
		}
		mFaceParts.startAnimating();

		mFaceView.autoFitMethod = ScrollZoomView.AUTO_FIT_ALL;
		mFaceView.setBitmap(srcBitmap);
		mFaceView.setMoveEnabled(false);
		mFaceCircles.setMoveEnabled(false);

		mNextFragmentContainer = (FrameLayout) view.findViewById(R.id.nextFragment);
		// If a TreatmentOpportunity already exists when the view is rebuilt, its container stays
		// visible.
		if (mTreatmentOpportunity == null)
		{
			mNextFragmentContainer.setVisibility(View.GONE);
		}
		else
		{
			mNextFragmentContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Only a visible fragment highlights the TRY_ON tab and redraws the overlay and both
		// views.
		if (isVisible())
		{
			FragmentUtils.getParent(this, WidgetController.BottomNavBarController.class).highlightBottomNavBar(BottomNavMenu.TRY_ON);;
			mFaceParts.invalidateSelf();
			mFaceView.invalidate();
			mFaceCircles.invalidate();
		}
	}

	/**
	 * Renders the effects with the processor and swaps the result into the face view.
	 */
	public void update()
	{
		Bitmap after = mEffectsProcessor.applyEffects();
		mFaceView.changeBitmap(after);
	}

	/**
	 * Shows the confirm bar with the prompt of the Effect that has the same constant name.
	 * Enum.valueOf throws IllegalArgumentException if no such Effect exists. Any other value
	 * reaches the default branch and shows no dots.
	 */
	public void showEffectQuestions(EffectEnum effect)
	{
		mConfirmContainer.setVisibility(View.VISIBLE);
		mInstructionContainer.setVisibility(View.GONE);
		mConfirmText.setText("Improve: " + Effect.valueOf(effect.name()).prompt);
		mClickedEffect = effect;

		switch (effect)
		{
		case frownLines:
			mFaceParts.showFrownDots();
			break;
		case smileLines:
			mFaceParts.showSmileLinesDots();
			break;
		case philtrum:
			mFaceParts.showPhiltrumDots();
			break;
		case lips:
			mFaceParts.showLipsDots();
			break;
		default:
			break;
		}
	}

	/**
	 * Each of the four area handlers logs the tap and then calls showEffectQuestions with its
	 * effect.
	 */
	public void smileLinesClicked()
	{
		Log.d(TAG, "smileLines clicked");

		showEffectQuestions(EffectEnum.smileLines);
	}

	public void frownLinesClicked()
	{
		Log.d(TAG, "frownLines clicked");

		showEffectQuestions(EffectEnum.frownLines);
	}

	public void mouthClicked()
	{
		Log.d(TAG, "mouth clicked");

		showEffectQuestions(EffectEnum.lips);
	}

	public void philtrumClicked()
	{
		Log.d(TAG, "philtrum clicked");

		showEffectQuestions(EffectEnum.philtrum);
	}

	ImageView mConfirmClose;
	Button mConfirmGo;
	RelativeLayout mConfirmContainer;
	TextView mConfirmText;
	SmartTextView mInstruction1;
	TextView mInstruction2;
	LinearLayout mInstructionContainer;
	FrameLayout mNextFragmentContainer;
	FrameLayout mViewStack;
	TreatmentProcessor mEffectsProcessor;
	ModelDef mModelDef;
	/**
	 * Set only when GO is tapped, and the removals in the callbacks below do not clear it.
	 */
	TreatmentOpportunity mTreatmentOpportunity;
	/**
	 * Set in onProductReached, and onISIPressed forwards to it only when it is not null.
	 */
	ProductPage mProductPage;

	public void onISIPressed(Object obj)
	{
		if (mProductPage != null)
		{
			mProductPage.onISIPressed(obj);
		}
	}

	/** Reports a tap when a single pointer goes up within mSlip (scaled) of where it went down. */
	static public class DetectClick
	{
		Vector2D mStartPoint = new Vector2D();
		Vector2D mCurPoint = new Vector2D();
		boolean mPass = false;
		/**
		 * The tap tolerance is 30 dp in pixels, so it is 30 px at density 1.
		 */
		float mSlip = DeviceInfo.dpToPixels(30);

		public void onClick(Vector2D p)
		{
		}

		public void onTouchEvent(TouchEvent event)
		{
			if (event.getLastAction() == MotionEvent.ACTION_DOWN)
			{
				// ACTION_DOWN records the start from pointer 0 and arms the tap.
				event.getPoint(0, mStartPoint);
				mCurPoint.set(mStartPoint);
				mPass = true;
			}
			else if (event.getLastAction() == MotionEvent.ACTION_MOVE)
			{
				event.getPoint(0, mCurPoint);
			}
			else if (event.getLastAction() == MotionEvent.ACTION_UP)
			{
				event.getPoint(0, mCurPoint);
			}

			// A second pointer disarms the tap until the next ACTION_DOWN.
			if (event.getPointerCount() > 1)
			{
				mPass = false;
			}

			// The distance is divided by the view's total scale. At scale 2, a 90 px move counts
			// as 45, which is at least a 30 px slip, so the tap is cancelled. Once disarmed it
			// stays disarmed for the rest of the gesture.
			double pixels = mCurPoint.dis(mStartPoint) / event.getTotalScale();
			if (pixels >= mSlip)
			{
				mPass = false;
			}

			if (event.getLastAction() == MotionEvent.ACTION_UP && mPass)
			{
				// The start point is reported, not the point where the pointer went up.
				onClick(mStartPoint);
			}
		}
	}

	/**
	 * Tracks a one-finger gesture through idle, started and dragging, and reports it through three
	 * empty callbacks meant to be overridden.
	 */
	static public class DetectSingleFingerDrag
	{
		Vector2D mStartPoint = new Vector2D();
		Vector2D mCurPoint = new Vector2D();
		boolean mPass = false;
		float mSlip = DeviceInfo.dpToPixels(30);
		/**
		 * Saved on every event so totalScale() can return it from inside the callbacks.
		 */
		double mTotalScale;

		enum State { idle, started, dragging }
		State mState = State.idle;

		public void onDrag(Vector2D start, Vector2D cur)
		{}
		public void onCanceled()
		{}
		public void onDragDone(Vector2D start, Vector2D cur)
		{}


		public double totalScale()
		{
			return mTotalScale;
		}


		public void onTouchEvent(TouchEvent event)
		{
			mTotalScale = event.getTotalScale();

			if (event.getLastAction() == MotionEvent.ACTION_DOWN)
			{
				event.getPoint(0, mStartPoint);
				mCurPoint.set(mStartPoint);

				mPass = true;
				mState = State.started;
			}
			else if (event.getLastAction() == MotionEvent.ACTION_MOVE)
			{
				event.getPoint(0, mCurPoint);

				// onDrag fires on every move while the gesture is still armed, always with the
				// original start point.
				if (mPass)
				{
					mState = State.dragging;
					onDrag(mStartPoint, mCurPoint);
				}
			}
			else if (event.getLastAction() == MotionEvent.ACTION_UP)
			{
				event.getPoint(0, mCurPoint);
			}

			if (event.getPointerCount() > 1)
			{
				mPass = false;

				// onCanceled fires only if movement had begun, and the state then returns to idle.
				if (mState == State.dragging)
				{
					onCanceled();
					mState = State.idle;
				}
			}

			// onDragDone fires on ACTION_UP for any armed gesture, even one in the started state
			// with no moves.
			if (event.getLastAction() == MotionEvent.ACTION_UP && mPass)
			{
				onDragDone(mStartPoint, mCurPoint);
			}
		}
	}


	/**
	 * The ProductPage goes through getFragmentManager() with a back-stack entry. The
	 * TreatmentOpportunity is removed through the child manager without a back-stack entry.
	 */
	@Override
	public void onProductReached(Product product, Effect effect, ModelDef modelDef)
	{
		Log.d(TAG, "onProductReached " + product.name());

		mProductPage = ProductPage.newInstance(product, effect, modelDef);
		mNextFragmentContainer.setVisibility(View.VISIBLE);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(R.id.nextFragment, mProductPage);
		ft.addToBackStack(null);
		ft.commit();
		
		if (mTreatmentOpportunity != null)
		{
			FragmentManager fmc = getChildFragmentManager();
			FragmentTransaction ftc = fmc.beginTransaction();
			ftc.remove(mTreatmentOpportunity);
			ftc.commit();
		}

		mFaceParts.startAnimating();
	}


	/**
	 * Removes the TreatmentOpportunity, hides the confirm bar and brings back the instruction bar.
	 */
	@Override
	public void onProductReachedCancel()
	{
		if (mTreatmentOpportunity != null)
		{
			FragmentManager fmc = getChildFragmentManager();
			FragmentTransaction ftc = fmc.beginTransaction();
			ftc.remove(mTreatmentOpportunity);
			ftc.commit();
		}
		
		mConfirmContainer.setVisibility(View.GONE);
		mInstructionContainer.setVisibility(View.VISIBLE);

		mFaceParts.startAnimating();
	}
}
