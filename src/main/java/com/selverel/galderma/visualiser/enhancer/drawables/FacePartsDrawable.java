/*
 * Overlays five dot images on a face (frown lines, philtrum, lips, left and right smile lines),
 * placed either at fixed rectangles or at rectangles derived from detected face points. Each part
 * has an animated copy wrapped in a BlinkDrawable and a static copy. PartDrawables draws either
 * all animated copies, each pulsing at its own step in a shared cycle, or only the static copies
 * chosen by the show methods. The whole set is wrapped in an outer BlinkDrawable that applies the
 * overall alpha. Arrays use the order frown 0, philtrum 1, lips 2, left smile 3, right smile 4,
 * and nothing is drawn until a setFacePoints overload has run.
 */
package com.selverel.galderma.visualiser.enhancer.drawables;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.selverel.galderma.visualiser.video.camera.AspectRetainDrawable;
import com.selverel.libs.drawable.BasicDrawableCallback;
import com.selverel.libs.facedetector.FacePoints;
import com.selverel.math.Vector2D;

public class FacePartsDrawable extends Drawable {

	BasicDrawableCallback mCallback = new BasicDrawableCallback(this);
	int mWidth = 0;
	int mHeight = 0;

	/**
	 * Returns the bounding box of the points, rounded to whole pixels and seeded from the first
	 * point, so an empty array throws. E.g. (10.4, 20.6) and (30, 5) give left 10, top 5, right
	 * 30, bottom 21, because Rect.union(x, y) only grows the edges to the coordinate itself.
	 */
	public static Rect makeRect(Vector2D[] pts) {
		Rect r = new Rect();
		r.set(
				Math.round(pts[0].x),
				Math.round(pts[0].y),
				Math.round(pts[0].x),
				Math.round(pts[0].y));
		
		for (Vector2D pt : pts) {
			r.union(Math.round(pt.x), Math.round(pt.y));
		}
		
		return r;
	}
	
	/**
	 * Holds the five parts and the drawing mode: mShouldDraw picks which static parts are drawn,
	 * and mShowAnimatedDrawable switches between the two modes.
	 */
	static class PartDrawables extends Drawable {
		WithBlinker mFrownLines;
		WithBlinker mLips;
		WithBlinker mLeftSmilelines;
		WithBlinker mRightSmilelines;
		WithBlinker mPhiltrum;

		Drawable mNoBlinkFrownLines;
		Drawable mNoBlinkLips;
		Drawable mNoBlinkLeftSmilelines;
		Drawable mNoBlinkRightSmilelines;
		Drawable mNoBlinkPhiltrum;
		
		WithBlinker[] mDrawables;
		Drawable[] mStaticDrawables;
		boolean[] mShouldDraw;
		boolean faceRectSet;
		FacePoints mFacePoints;
		BasicDrawableCallback mCallback = new BasicDrawableCallback(this);
		boolean mShowAnimatedDrawable;
		Paint mPaint;

		PartDrawables() {
			mDrawables = new WithBlinker[5];
			mStaticDrawables = new Drawable[5];
			mShouldDraw = new boolean[5];
			mShowAnimatedDrawable = true;

			mPaint = new Paint();
			mFrownLines = decodeFile("asset://gui/facedots/frownDots.png");
			mLips = decodeFile("asset://gui/facedots/lipDots.png");
			mLeftSmilelines = decodeFile("asset://gui/facedots/smileLineDotsLeft.png");
			mRightSmilelines = decodeFile("asset://gui/facedots/smileLineDotsRight.png");
			mPhiltrum = decodeFile("asset://gui/facedots/philtrumDots.png");
		
			// Each asset is decoded a second time and kept outside the blinkers, because each
			// BlinkDrawable sets its source's alpha on every draw. These static copies are also
			// left out of setAlpha and setColorFilter below.
			mStaticDrawables[0] = mNoBlinkFrownLines =
					AspectRetainDrawable.decodeFile("asset://gui/facedots/frownDots.png");
			mStaticDrawables[2] = mNoBlinkLips =
					AspectRetainDrawable.decodeFile("asset://gui/facedots/lipDots.png");
			mStaticDrawables[3] = mNoBlinkLeftSmilelines =
					AspectRetainDrawable.decodeFile("asset://gui/facedots/smileLineDotsLeft.png");
			mStaticDrawables[4] = mNoBlinkRightSmilelines =
					AspectRetainDrawable.decodeFile("asset://gui/facedots/smileLineDotsRight.png");
			mStaticDrawables[1] = mNoBlinkPhiltrum =
					AspectRetainDrawable.decodeFile("asset://gui/facedots/philtrumDots.png");

			mDrawables[0] = mFrownLines;
			mDrawables[2] = mLips;
			mDrawables[3] = mLeftSmilelines;
			mDrawables[4] = mRightSmilelines;
			mDrawables[1] = mPhiltrum;
			
			mFrownLines.setCallback(mCallback);
			mLips.setCallback(mCallback);
			mLeftSmilelines.setCallback(mCallback);
			mRightSmilelines.setCallback(mCallback);
			mPhiltrum.setCallback(mCallback);
		}
				
		private WithBlinker decodeFile(String fileName) {
			WithBlinker wb = new WithBlinker(AspectRetainDrawable.decodeFile(fileName));
			wb.blinker.setCallback(mCallback);
			return wb;
		}
		
		/**
		 * Uses fixed pixel rectangles in place of detected points; unlike the FacePoints overload,
		 * it does not invalidate.
		 */
		public void setFacePoints() {
			// set up the basics
			Rect lipsRect = new Rect();
			lipsRect.set(145, 426, 278, 486);
			
			mLips.setBounds(lipsRect);
			mNoBlinkLips.setBounds(lipsRect);
			
			// smile lines - left
			Rect leftLinesRect = new Rect();
			leftLinesRect.set(96, 386, 159, 510);
			mLeftSmilelines.setBounds(leftLinesRect);
			mNoBlinkLeftSmilelines.setBounds(leftLinesRect);
			
			// smile lines - right
			Rect rightLinesRect = new Rect();
			rightLinesRect.set(252, 386, 315, 510);
			mRightSmilelines.setBounds(rightLinesRect);
			mNoBlinkRightSmilelines.setBounds(rightLinesRect);
			
			Rect philtrumRect = new Rect();
			philtrumRect.set(140, 396, 276, 449);
			mPhiltrum.setBounds(philtrumRect);
			mNoBlinkPhiltrum.setBounds(philtrumRect);
			
			Rect frownRect = new Rect();
			frownRect.set(141, 234, 277, 300);
			mFrownLines.setBounds(frownRect);
			mNoBlinkFrownLines.setBounds(frownRect);
			
			faceRectSet = true;
		}
		
		public void setFacePoints(FacePoints fp) {
			mFacePoints = fp;

			// set up the basics
			Rect lip = makeRect(mFacePoints.getOuterLip());
			mLips.setBounds(lip);
			mNoBlinkLips.setBounds(lip);
			
			// frown lines
			Rect leye = makeRect(mFacePoints.getLeftEye());
			Rect reye = makeRect(mFacePoints.getRightEye());
			
			// The frown box spans the eye centres and is square. E.g. eye centres at x 120 and 220
			// with a mean y of 150 give left 120, right 220, bottom 150, top 50.
			int eyeDistance = reye.centerX() - leye.centerX();
			
			Rect frownRect = new Rect();
			frownRect.left = leye.centerX();
			frownRect.right = reye.centerX();
			frownRect.bottom = Math.round(0.5f*(reye.exactCenterY() + leye.exactCenterY()));
			frownRect.top = frownRect.bottom - eyeDistance;
			
			mFrownLines.setBounds(frownRect);
			mNoBlinkFrownLines.setBounds(frownRect);
			
			// smile lines - left
			Rect leftLinesRect = new Rect();
			// Each smile-line box is half the lip width wide and overlaps the lip side by a
			// sixteenth of its width. E.g. a lip with left 100, top 200, width 160 and height 40
			// gives lm 10, and a left box spanning 30..110 horizontally and 160..250 vertically.
			int lm = lip.width() / 16;
			leftLinesRect.right = lip.left + lm;
			leftLinesRect.left = leftLinesRect.right - lip.width()/2;
			
			leftLinesRect.bottom = lip.bottom + lip.height()/4;
			leftLinesRect.top = lip.top - lip.height();

			mLeftSmilelines.setBounds(leftLinesRect);
			mNoBlinkLeftSmilelines.setBounds(leftLinesRect);
			
			// smile lines - right
			Rect rightLinesRect = new Rect();
			rightLinesRect.set(leftLinesRect);
			// This shift mirrors the left box about the lip. With the numbers above it is 80 + 160
			// - 20 = 220, so the right box spans 250..330 and overlaps the lip's right edge by the
			// same 10.
			int rightOffs = leftLinesRect.width() + lip.width() + (lip.left - leftLinesRect.right)*2;
			rightLinesRect.left += rightOffs;
			rightLinesRect.right += rightOffs;
			mRightSmilelines.setBounds(rightLinesRect);
			mNoBlinkRightSmilelines.setBounds(rightLinesRect);
			
			
			Rect philtrumRect = new Rect();

			philtrumRect.set(lip);
			philtrumRect.bottom = lip.top;
			// The philtrum box sits directly above the lip, as wide as the lip and a third of its
			// width tall: 160 / 3 = 53, so its top is at 147 above a bottom at 200.
			philtrumRect.top = philtrumRect.bottom - lip.width()/3;
			mPhiltrum.setBounds(philtrumRect);
			mNoBlinkPhiltrum.setBounds(philtrumRect);
			
			this.invalidateSelf();
			
			faceRectSet = true;
		}

		
		@Override
		public void draw(Canvas canvas) {
			if (faceRectSet)
				for (int i = 0; i < mDrawables.length; i++) {
					// Animated mode draws every part regardless of mShouldDraw; static mode draws
					// only the flagged static copies.
					if (mShowAnimatedDrawable) {
						WithBlinker wb = mDrawables[i];
						int count = canvas.save();
						wb.blinker.draw(canvas);
						canvas.restoreToCount(count);
					} else if (mShouldDraw[i]){
						Drawable dr = mStaticDrawables[i];
						int count = canvas.save();
						dr.draw(canvas);
						canvas.restoreToCount(count);
					}
				}
		}

		public void showAll() {
			// Freezes every blinker at full blink without changing the mode, so in animated mode
			// all parts then show fully.
			for (WithBlinker db : mDrawables) {
				db.stopAnimating();
				db.blinker.setBlinkAlpha(1.0f);
			}
		}

		@Override
		public void setAlpha(int alpha) {
			for (WithBlinker db : mDrawables) {
				db.setAlpha(alpha);
			}
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			for (WithBlinker db : mDrawables) {
				db.setColorFilter(cf);
			}
		}

		@Override
		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}
				
		public void zero(float[] f) {
			for (int i = 0; i < f.length; i++)
				f[i] = 0;
		}
		
		public void stopAnimating() {
			for (int i = 0; i < mDrawables.length; i++) {
				mDrawables[i].stopAnimating();
			}
			invalidateSelf();
		}
		
		public void startAnimating() {
			// Uses thirteen keyframes for five parts; at half a second each, one cycle takes 6.5
			// s. Part i peaks at step 2i + 2 with half alpha on both neighbours, so frown peaks at
			// step 2, philtrum at 4, lips at 6, left at 8 and right at 10, giving a staggered
			// sweep.
			float[] vv = new float[mDrawables.length*2 + 3];
			mShowAnimatedDrawable = true;
			for (int i = 0; i < mDrawables.length; i++) {
				// each part peaks at its own step, with half alpha on the neighbouring steps
				float low = 0.5f;
				zero(vv);
				int hi = i*2 + 2;
				int lo1 = hi - 1;
				int lo2 = hi + 1;
				if (lo1 < 0) {
					lo1 += vv.length;
				}
				if (lo2 >= vv.length) {
					lo2 = lo2 % vv.length;
				}
				vv[hi] = 1;
				vv[lo1] = low;
				vv[lo2] = low;
				// Has no effect on a part whose animation is still running, since BlinkDrawable
				// ignores start calls until it is stopped.
				mDrawables[i].startAnimating(vv);
				mShouldDraw[i] = true;
			}
		}
		
		/**
		 * Switches to static mode showing only the frown copy. The other show methods do the same
		 * for their own indices, with smile lines setting both 3 and 4.
		 */
		public void showFrownDots() {
			// frown lines only
			for (int i = 0; i < mDrawables.length; i++)
				mShouldDraw[i] = false;
			mShouldDraw[0] = true;
			mShowAnimatedDrawable = false;
			stopAnimating();
		}
		
		public void showLipsDots() {
			for (int i = 0; i < mDrawables.length; i++)
				mShouldDraw[i] = false;
			mShouldDraw[2] = true;
			mShowAnimatedDrawable = false;
			stopAnimating();
		}

		public void showPhiltrumDots() {
			for (int i = 0; i < mDrawables.length; i++)
				mShouldDraw[i] = false;
			mShouldDraw[1] = true;
			mShowAnimatedDrawable = false;
			stopAnimating();
		}
		
		public void showSmileLinesDots() {
			for (int i = 0; i < mDrawables.length; i++)
				mShouldDraw[i] = false;
			mShouldDraw[3] = true;
			mShouldDraw[4] = true;
			mShowAnimatedDrawable = false;
			stopAnimating();
		}

		static class WithBlinker {
			Drawable drawable;
			BlinkDrawable blinker;
			public WithBlinker(Drawable drawable) {
				super();
				this.drawable = drawable;
				blinker = new BlinkDrawable(drawable);
				// Starts fully visible, so a part shows before any animation runs.
				blinker.setBlinkAlpha(1.0f);
			}
			
			public void setBounds(Rect bounds) {
				blinker.setBounds(bounds);
			}

			public void setCallback(Drawable.Callback cb) {
				blinker.setCallback(cb);
			}

			public void setAlpha(int alpha) {
				blinker.setAlpha(alpha);
			}

			public void setColorFilter(ColorFilter cf) {
				blinker.setColorFilter(cf);
			}

			public void stopAnimating() {
				blinker.stopAnimating();				
			}

			public void startAnimating() {
				blinker.startAnimating();
			}

			public void startAnimating(float... fs) {
				blinker.startAnimating(fs);
			}
		}
	}
	
	PartDrawables mParts;
	BlinkDrawable mBlinker;
	
	public FacePartsDrawable(int width, int height) {
		mParts = new PartDrawables();
		// The outer blinker's blink factor starts at 0, and each of its draws passes the resulting
		// alpha down to every part blinker. The parts therefore stay invisible until
		// startAnimating sets the factor to 1.
		mBlinker = new BlinkDrawable(mParts);
		mBlinker.setCallback(mCallback);
		
		mWidth = width;
		mHeight = height;
	}
	
	public void startAnimating() {
		mBlinker.setBlinkAlpha(1f);
		mParts.startAnimating();
	}
	
	public void stopAnimating() {
		mParts.stopAnimating();
	}

	@Override
	public void draw(Canvas canvas) {
		mBlinker.draw(canvas);
	}
	
	public void setFacePoints() {
		// set up the basics
		mParts.setFacePoints();
	}
	
	public void setFacePoints(FacePoints fp) {
		// set up the basics
		mParts.setFacePoints(fp);
	}
	
	@Override
	public void setAlpha(int alpha) {
		// just run blinker
		mBlinker.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mBlinker.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void onBoundsChange(Rect bounds) {
		// Only the outer blinker and the part set receive these bounds; the part positions come
		// solely from setFacePoints.
		mBlinker.setBounds(bounds);
	}
	
	@Override
	public int getIntrinsicWidth() {
		// The intrinsic size is the width and height given to the constructor.
		return mWidth;
	}
	
	@Override
	public int getIntrinsicHeight() {
		return mHeight;
	}
	
	public Rect leftSmileLinesRect() {
		// Returns a copy, so callers cannot move the part by editing it; the animated blinker's
		// bounds always match the static copy's.
		return new Rect(mParts.mLeftSmilelines.blinker.getBounds());
	}
	
	public Rect rightSmileLinesRect() {
		return new Rect(mParts.mRightSmilelines.blinker.getBounds());
	}

	public Rect lipsRect() {
		return new Rect(mParts.mLips.blinker.getBounds());
	}

	public Rect frownLinesRect() {
		return new Rect(mParts.mFrownLines.blinker.getBounds());
	}
	
	public Rect philtrumRect() {
		return new Rect(mParts.mPhiltrum.blinker.getBounds());
	}
	
	public void showFrownDots() {
		mParts.showFrownDots();
	}
	
	public void showLipsDots() {
		mParts.showLipsDots();
	}
	
	public void showPhiltrumDots() {
		mParts.showPhiltrumDots();
	}
	
	public void showSmileLinesDots() {
		mParts.showSmileLinesDots();
	}
	
}
