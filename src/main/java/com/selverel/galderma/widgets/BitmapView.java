package com.selverel.galderma.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;

/**
 * Shows one Drawable through the current scroll/zoom matrix. Access to the drawable can be guarded
 * by a lock supplied from outside, and a frozen mode paints a snapshot bitmap in place of the live
 * content.
 */
public class BitmapView extends ScrollZoomView{
	
	Handler handler;
	
	Drawable drawable;
	Drawable.Callback drawableCallback;
	Paint mainPaint;
	
	boolean scaleSetup = false;
	Matrix matrix = new Matrix();
	static String TAG = "BitmapView";
	/**
	 * When null, lock and unlock do nothing and tryLock always succeeds, so the view runs without
	 * synchronisation.
	 */
	Lock drawableLock = null;
	
	/**
	 * Set whenever the matrix or the drawable changes, so the next onDraw repaints the drawable
	 * instead of reusing the drawing cache.
	 */
	boolean drawableInvalidated;
	Bitmap frozenBitmap = null;
	boolean isFrozen = false;
	public static double COMPARE_ASPECT_RATIO = 1.5;
	/**
	 * Guards invalidateDrawable against re-entry, since the resize calls made inside it may make
	 * the drawable invalidate itself again.
	 */
	boolean inInvalidateDrawable = false;
	
	public BitmapView(Context context) {
		super(context);
		initBitmapView();
	}
	public BitmapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBitmapView();
	}
	void initBitmapView(){
		handler = new Handler();
		mainPaint = new Paint();
    	mainPaint.setFilterBitmap(true);
        mainPaint.setDither(true);
	}
	
	public void onMatrixChanged(Matrix matrix) {
		super.onMatrixChanged(matrix);
		// Copies the values rather than keeping the caller's matrix, so later changes to that
		// matrix do not affect drawing.
		this.matrix.set(matrix);

		drawableInvalidated = true;
	}
	public boolean drawDrawingCache(Canvas canvas) {
		if(isDrawingCacheEnabled()) {
			Bitmap cache = getDrawingCache();
			if(cache != null) {
				canvas.drawBitmap(cache, 0, 0, null);
				return true;
			}
		}
		return false;
	}
	
	@Override public void onDraw(Canvas canvas) {

		if(isInEditMode()) {
			canvas.drawRGB(250, 55, 55);
		} else if(isFrozen) {
			canvas.drawBitmap(frozenBitmap, 0, 0, null);
		} else if(!isDrawingCacheEnabled() || drawableInvalidated || !(drawDrawingCache(canvas))) {
			if(drawable != null) {
				boolean hasLock = false;
				// Avoids blocking the UI thread: if another thread holds the lock, the stale cache
				// is shown instead.
				if(!tryLock()) {
					if(drawDrawingCache(canvas)) {
						return;
					} 
					// if there is no drawing cache, we have no choice and must wait for the lock
				} else {
					hasLock = true;

				}
				// This point is reached without the lock only when no cache was available, so it
				// blocks here.
				if(!hasLock) lock();
				
				// save before concat then restore, so the canvas state is left as it was
				int saveCount = canvas.save();
				canvas.concat(matrix);
				drawable.draw(canvas);
				canvas.restoreToCount(saveCount);
				drawableInvalidated = false;
				unlock();
			}
		}
	}
	/**
	 * Rotates the shown bitmap 90 degrees. On OutOfMemoryError it scales down by 2 and retries. It
	 * returns true once the rotated bitmap is shown, by this call or its retry.
	 */
	boolean rotateFace(){
		Matrix rotMatrix = new Matrix();
		rotMatrix.postRotate(90);
		boolean didSuccess=false;
		
		Bitmap bmp = getBitmap();
		if(bmp != null){
			try{
			setBitmap(Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), rotMatrix, true));
			didSuccess=true;
			}
			catch(OutOfMemoryError oome){
				try{
				scaleDown(2);
				didSuccess = rotateFace();
				} catch(IOException ioe){
					Log.d(TAG, ioe.getMessage());
				}
			}
		}
		return didSuccess;
	}
	/**
	 * Round-trips the current bitmap through a private JPEG file at quality 75 and shows it decoded
	 * with inSampleSize = scale, so 1000x800 at scale 2 gives about 500x400. Each OutOfMemoryError
	 * doubles the scale: 2, 4, 8. The drawable must expose a bitmap.
	 */
	void scaleDown( int scale ) throws IOException {
		Bitmap bmp = getBitmap();
		
		Log.d(TAG, "scaleDown = " + scale);
		
		FileOutputStream fos = getContext().openFileOutput("resizingTheFace", Context.MODE_PRIVATE);
		bmp.compress(Bitmap.CompressFormat.JPEG, 75, fos);
		fos.close();
		FileInputStream fis = getContext().openFileInput("resizingTheFace");
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inSampleSize = scale;
		
		try{
		setBitmap(BitmapFactory.decodeStream(fis, null, opt));
		fis.close();
		} catch(OutOfMemoryError oome){
			Log.d(TAG, "handled OutOfMemoryError: "+oome.getMessage());
			
			fis.close();
			System.gc();
			scaleDown( scale*2 );
		}
	}
    
	@Override public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(isInEditMode()) {
		}
	}
	/**
	 * Holds the lock across the swap and the content resize, so a draw never pairs the new
	 * drawable with the old content size.
	 */
	public void setDrawable(Drawable drawable) {
		lock();
		changeDrawable(drawable);
		if(drawable == null) {
			unlock();
		} else {
			setContentSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());	
	        fitContents();
	        unlock();
		}
	}
	
	public Drawable.Callback getDrawableCallBack() {
		if(drawableCallback == null) {
			drawableCallback = new Drawable.Callback() {
				public void unscheduleDrawable(Drawable who, Runnable what) {
					// The drawable is the token, so removal only affects runnables that this
					// drawable scheduled.
					handler.removeCallbacks(what, who);
				}
				public void scheduleDrawable(Drawable who, Runnable what, long when) {
					handler.postAtTime(what, who, when);
				}
				public void invalidateDrawable(Drawable who) { // whenever the drawable's dimensions change
					if(!inInvalidateDrawable) {
						inInvalidateDrawable = true;
						
						setContentSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
						updateDrawableBounds();

						drawableInvalidated = true;
						BitmapView.this.invalidate();
						inInvalidateDrawable = false;
					}
				}
			}; 
		}
		return drawableCallback;
	}

	// puts a new drawable in the drawable slot of this
	public void changeDrawable(Drawable drawable) {
		// Drops any snapshot first, so old content is not left showing over the new drawable.
		unfreezeDisplay();
		
		if(this.drawable != null) {
			// Detaches the old drawable so its animations stop invalidating this view.
			this.drawable.setCallback(null); // remove all callbacks
		}
		this.drawable = drawable;
		if(drawable != null) {
			drawable.setCallback(getDrawableCallBack());
			updateDrawableBounds();
		}
	}
	/**
	 * Pins the bounds to 0,0 through the intrinsic size, so content coordinates are intrinsic
	 * pixels mapped by the matrix. Requires a non-null drawable.
	 */
	public void updateDrawableBounds() {
		Rect r = drawable.getBounds();
		if(r.left != 0 || r.top != 0 || 
				r.right != drawable.getIntrinsicWidth() ||
				r.bottom != drawable.getIntrinsicHeight()) {
			Log.d(TAG, "new bounds = " + r + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight());
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
	}
	
	// convenience wrapper that puts a bitmap into a BitmapDrawable
	public void setBitmap(Bitmap bits) {
		// Clears first, so passing null leaves the view empty.
		setDrawable(null);
		if(bits != null) {
			setDrawable(new BitmapDrawable(getResources(), bits));
		}
	}
	
	public void lock() {
		if(drawableLock != null) {
			drawableLock.lock();
		}
	}
	
	public void unlock() {
		if(drawableLock != null) {
			drawableLock.unlock();
		}
	}
	public boolean tryLock(){
		if (drawableLock != null) return drawableLock.tryLock();
		else return true;
	}
	public void setDrawableLock(Lock lock) {
		drawableLock = lock;
	}

	public void highQuality() {
		lock();
		if(!(drawable instanceof BitmapDrawable)) {
			unlock();
			return;
		}
		BitmapDrawable bdrawable = (BitmapDrawable)drawable;
		bdrawable.setAntiAlias(true);
		bdrawable.setDither(true);
		bdrawable.setFilterBitmap(true);
		unlock();
	}

	public void changeBitmap(Bitmap bits) {
		changeDrawable(new BitmapDrawable(getResources(), bits));
		drawableInvalidated = true;
		postInvalidate();
	}
	/**
	 * Uses reflection so any drawable with a public getBitmap() works; any reflective failure
	 * returns null.
	 */
	public static Bitmap getBitmapFromDrawable(Drawable drawable) {
		Bitmap returnBits = null;
		if(drawable != null) {
			Class c = drawable.getClass();
			try {
				Method method = c.getMethod("getBitmap");
				returnBits = (Bitmap)method.invoke(drawable);
			} catch(NoSuchMethodException e) {

			} catch (IllegalArgumentException e) {

			} catch (IllegalAccessException e) {

			} catch (InvocationTargetException e) {

			} 
		}
		return returnBits;
	}
	public Bitmap getBitmap() {
		lock();
		Bitmap result = getBitmapFromDrawable(drawable);
		unlock();
		return result;
	}
	public Drawable getDrawable() {
		return drawable;
	}
	


	/**
	 * A zero width or height releases the snapshot. The same size keeps the existing one; any
	 * other size reallocates it as ARGB_8888, e.g. 1080x1920 takes 8,294,400 bytes.
	 */
	void freezeSize(int width, int height) {
		if(width == 0 || height == 0) {
			if(frozenBitmap != null) {
				frozenBitmap.recycle();
				frozenBitmap = null;
			}
		} else {
			if(frozenBitmap != null) {
				if(frozenBitmap.getWidth() != width || 
						frozenBitmap.getHeight() != height) {
					frozenBitmap.recycle();
					frozenBitmap = null;					
				} else {
					return;
				}
			}
			frozenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
	}
	@Override public boolean onTouchEvent(MotionEvent event) {
		// Touches are not handled while frozen, so the matrix cannot move under the snapshot.
		if(isFrozen) {
			return false;
		}
		return super.onTouchEvent(event);
	}
	@SuppressLint("WrongCall")
	public void freezeDisplay() { // use to stop this from drawing anything, draws instead a bitmap in the position that it was in when this was called
		// If allocation fails, or the view has no size yet, the view simply stays unfrozen.
		try {
			freezeSize(getWidth(), getHeight());
		} catch (OutOfMemoryError ooe) {
			// nothing you can do if you cant allocate a new bitmap
			return;
		} 
		if(frozenBitmap == null) return;
		Canvas cv = new Canvas(frozenBitmap);
		// isFrozen is still false here, so onDraw renders the live content into the snapshot; it
		// must only be set afterwards.
		onDraw(cv);
		isFrozen = true;
	}
	
	public void unfreezeDisplay() {
		isFrozen = false;
		freezeSize(0, 0);
	}
	
	public boolean isFrozen() {
		return isFrozen;
	}
	
}
