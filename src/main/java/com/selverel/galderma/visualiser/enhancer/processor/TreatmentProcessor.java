package com.selverel.galderma.visualiser.enhancer.processor;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.selverel.galderma.visualiser.data.ModelDef;
import com.selverel.galderma.visualiser.enhancer.drawables.FacePartsDrawable;
import com.selverel.libs.facedetector.FacePoints;
import com.selverel.libs.utils.AssertUtils;
import com.selverel.libs.utils.BitmapCache;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.math.NumberUtils;
import com.selverel.math.Vectord2D;

/**
 * Provides tools for applying "treatments." Takes face points and assembles boxes for the regions
 * that get corrected, so the regions don't have to be specified manually.
 */
public class TreatmentProcessor {
    public static final String TAG = TreatmentProcessor.class.getSimpleName();

    /////////////////////////////////////////////////////////////////////////

    public TreatmentEffects mEffects = new TreatmentEffects();
    ModelDef mModelDef;
    ModelDef.ModelSide mCurSide;

    /**
     * Regions in pixel coordinates of the side's bitmap.
     */
    static class InterestingRects {
        Rect mouth = new Rect(),
            frown = new Rect(),
            leftSmile = new Rect(),
            rightSmile = new Rect(),
            philtrum = new Rect();
    }

    /////////////////////////////////////////////////////////////////////////

    MemCache<Integer, Bitmap> mBlurCache = new MemCache<Integer, Bitmap>() {
      // Keyed by blur width. A miss blurs the current side's colour-adjusted bitmap. Every caller
      // gets its own copy, so the cached bitmap stays unmodified.
      @Override
      public Bitmap get(Integer blur) {
          Bitmap bmp = super.get(blur); //bitmap is SHARED and shall not be touched
          if (bmp != null) {
              return BitmapUtils.copy(bmp);
          }
          else {
              bmp = boxBlur(mCurSide.colorAdjustedBitmap(), blur);
              this.put(blur, bmp);
              return BitmapUtils.copy(bmp);
          }
      }
    };

    public TreatmentProcessor(ModelDef modelDef) {
        mModelDef = modelDef;
        mCurSide = mModelDef.mFrontSide;
    }

    public void setSide(ModelDef.ModelSide side) {
        mCurSide = side;
        // Cached blurs came from the previous side's bitmap and must not be reused.
        mBlurCache.clear();
    }

    /////////////////////////////////////////////////////////////////////////

    public static Bitmap loadMask(String name) { //string is the file name inside the assets folder
        // Looked up through the shared bitmap cache; a missing mask throws.
        String maskName = "asset://visualiser/masks/" + name;
        Bitmap mask = BitmapCache.getShared().get(maskName);
        if (mask == null)
            throw new NullPointerException("mask not found [" + name + "]");
        else {
            //convert the mask into ARGB_8888
            if (mask.getConfig() != Bitmap.Config.ARGB_8888)
                mask = BitmapUtils.copy(mask, Bitmap.Config.ARGB_8888);
            //return a copy since the mask gets changed afterwards
            return BitmapUtils.copy(mask);
        }
    }

    boolean isBetween(double v, double min, double max) {
        return v >= min && v <= max;
    }

    /**
     * the first generated ever is done on the front side with identity rotation. The output of it will determine the
     * actual feeding of points to this thing.
     * @param frontRects null generates new ones (only allowed with zero rotation). else uses passed in ones
     * @param rotationRad rotation from front facing, in radians.
     */
    public InterestingRects generateRects(FacePoints facePoints, FacePoints frontPoints, InterestingRects frontRects,
                                          double rotationRad) {
        InterestingRects rects = new InterestingRects();
        //calculate mouth
        Rect mouth;
        Rect leftEye, rightEye, rect;

        // Only a rotation within 1e-8 rad may omit frontRects. This call's own rects then serve as
        // the front rects, so the philtrum height comes from this call's mouth.
        if (frontRects == null && NumberUtils.isEqual(rotationRad, 0, 1E-8)) {
            frontRects = rects;
        }

        if (frontRects == null)
            throw new NullPointerException("You must have frontRects");

        mouth = FacePartsDrawable.makeRect(facePoints.getOuterLip());
        rects.mouth.set(mouth);

        leftEye = FacePartsDrawable.makeRect(facePoints.getLeftEye());
        rightEye = FacePartsDrawable.makeRect(facePoints.getRightEye());

        //generate frown Rect
        rect = new Rect();

        Rect frontLeftEye = FacePartsDrawable.makeRect(frontPoints.getLeftEye());
        Rect frontRightEye = FacePartsDrawable.makeRect(frontPoints.getRightEye());

        int eyeLen = rightEye.centerX() - leftEye.centerX();
        int frontEyeLen = frontRightEye.centerX() - frontLeftEye.centerX();

        //x
        rect.left = leftEye.centerX();
        rect.right = rightEye.centerX();

        //y
        double deg = rotationRad * (180 / Math.PI);
        // Between -30 and 30 degrees, the frown bottom is the mean of both eye centres. Beyond
        // that range it uses one eye: the left for positive angles, the right for negative.
        // Exactly 30 falls in the first branch.
        if (isBetween(deg, -30, 30)){
            rect.bottom = Math.round((rightEye.exactCenterY() + leftEye.exactCenterY()) * 0.5f);
        }
        else if (deg >= 30) {
            rect.bottom = Math.round(leftEye.exactCenterY());
        }
        else if (deg <= -30) {
            rect.bottom = Math.round(rightEye.exactCenterY());
        }
        // The height is the front view's eye distance, so the frown box keeps the same height on
        // every side.
        rect.top = rect.bottom - frontEyeLen;

        rects.frown.set(rect);

        //left smile line
        rect = new Rect();
        mouth.width();
        //x
        rect.right = mouth.left + mouth.width()/16;
        rect.left = rect.right - mouth.width()/2;
        //y
        rect.bottom = mouth.bottom + mouth.height()/4;
        rect.top = mouth.top - mouth.height();

        translate(rect, mouth.width()/16, 0);

        rects.leftSmile.set(rect);

        //right smile line, mirrored across the mouth
        rect = new Rect();
        rect.set(rects.leftSmile);

        // Mirrors the left box about the mouth centre. In the example above the shift is 80 + 160
        // - 40 = 200, giving x 240..320, 100 px from centre 180 on both sides.
        int smileShift = rects.leftSmile.width() + mouth.width() + (mouth.left - rects.leftSmile.right) * 2;
        rect.left += smileShift;
        rect.right += smileShift;

        rects.rightSmile.set(rect);

        //Philtrum (the area between the base of the nose and the mouth)

        rect = new Rect();
        rect.set(mouth);
        rect.bottom = mouth.top;
        // Sits directly above the mouth and is as wide as it. Its height is a quarter of the front
        // mouth width.
        rect.top = rect.bottom - frontRects.mouth.width()/4;
        rects.philtrum.set(rect);

        //shift mouth horizontally depending on the rotation
        // Done last, so the smile and philtrum boxes use the unshifted mouth. A width of 100 at 30
        // degrees moves it 22.5, rounded to 23 px.
        translate(rects.mouth, 0.45 * rects.mouth.width() * Math.sin(rotationRad), 0);

        return rects;
    }

    /**
     * Returns a new rect gotten from rect that is resized and moved to frame the bitmap. without scaling the bitmap
     * @param rect bounds for bitmap to be drawn in
     * @param bmp gonna be drawn
     * @return rect
     */
    Rect rectForBitmap(Rect rect, Bitmap bmp) {
        // The result has the bitmap's own size (up to rounding) and is centred in rect. Only
        // rect's centre matters. Example: rect (0,0,100,50) with a 40x20 bitmap gives
        // (30,15,70,35).
        Rect bound = new Rect(rect);
        double aspect = bmp.getWidth() / (double) bmp.getHeight();

        int bmpWidth = bmp.getWidth();
        int bmpHeight = (int) Math.round(bmpWidth / aspect);
        if (bmpHeight > bmp.getHeight()) {
            bmpHeight = bmp.getHeight();
            bmpWidth = (int) Math.round(bmpHeight * aspect);
        }

        int centerX = (rect.left + rect.right - bmpWidth) / 2;
        int centerY = (rect.top + rect.bottom - bmpHeight) / 2;

        bound.set(centerX, centerY, centerX + bmpWidth, centerY + bmpHeight);

        return bound;
    }

    /**
     * scales rect's size about its center
     * @param rect
     * @param scale
     */
    public static void scale(Rect rect, float scale) {
        float centerX = rect.exactCenterX();
        float centerY = rect.exactCenterY();

        // Rounds size and corner separately. (0,0,10,10) at 0.9 gives width 9 and left round(0.5)
        // = 1, so the result is 1..10.
        int width = Math.round(rect.width() * scale);
        int height = Math.round(rect.height() * scale);
        int left = Math.round(centerX - width*0.5f);
        int top = Math.round(centerY - height*0.5f);

        rect.set(left, top, width + left, height + top);
    }

    /**
     * scales rect's size about its center
     * @param rect
     * @param scale
     */
    public static void scale(RectF rect, float scale) {
        float centerX = rect.centerX();
        float centerY = rect.centerY();

        float width = rect.width() * scale;
        float height = rect.height() * scale;
        float left = centerX - width*0.5f;
        float top = centerY - height*0.5f;

        rect.set(left, top, width + left, height + top);
    }

    public static void scale(RectF rect, float scaleX, float scaleY) {
        float centerX = rect.centerX();
        float centerY = rect.centerY();

        float width = rect.width() * scaleX;
        float height = rect.height() * scaleY;
        float left = centerX - width*0.5f;
        float top = centerY - height*0.5f;

        rect.set(left, top, width + left, height + top);
    }

    static void translate(Rect rect, int x, int y) {
        rect.left += x;
        rect.right += x;
        rect.top += y;
        rect.bottom += y;
    }

    static void translate(Rect rect, double x, double y) {
        // Math.round rounds halves up, so -0.5 becomes 0.
        int xi = (int) Math.round(x);
        int yi = (int) Math.round(y);
        translate(rect, xi, yi);
    }

    public Bitmap applyEffects() {
        // Rotations are stored in degrees and converted to radians. The front side must have zero
        // rotation, since its rects are generated without frontRects.
        InterestingRects frontRects = generateRects(mModelDef.mFrontSide.facePoints,
                mModelDef.mFrontSide.facePoints, null, mModelDef.mFrontSide.rotation / (180 / Math.PI));
        InterestingRects rects = generateRects(mCurSide.facePoints, mModelDef.mFrontSide.facePoints,
                frontRects, mCurSide.rotation / (180 / Math.PI));

        // Effects accumulate on this copy: smile, frown and philtrum blends first, then the lips
        // warp.
        Bitmap output = BitmapUtils.copy(mCurSide.colorAdjustedBitmap());

        RectF faceBox = new RectF();
        mModelDef.mFrontSide.facePoints.getFaceBox(faceBox);
        // Blur scales with face width. A 400 px face gives 40 at full strength and 20 at 0.5.
        float blurAmount = faceBox.width() / 10;

        if (TreatmentEffects.isActivated(mEffects.smileLines)) {
            Log.d(TAG, "activated smileLines");
            int blur = (int) Math.round(blurAmount * mEffects.smileLines);
            Bitmap blured = mBlurCache.get(blur);
            Bitmap mask = loadMask("smileMask.png");
            scaleBitmapColors(mask, 0.9f);
            // The right smile mask is the left one mirrored.
            Bitmap mask2 = BitmapEffects.flipX(mask);

            // Both smile lines are drawn between -30 and 30 degrees. Beyond that only one side is
            // drawn.
            if (mCurSide.rotation >= -30) {
                Rect bounds = rectForBitmap(rects.leftSmile, mask);
                scale(bounds, 0.9f);
                maskBlend(mask, blured, output, bounds);
            }
            if (mCurSide.rotation <= 30) {
                Rect bounds = rectForBitmap(rects.rightSmile, mask2);
                scale(bounds, 0.9f);
                maskBlend(mask2, blured, output, bounds);
            }
        }
        if (TreatmentEffects.isActivated(mEffects.frownLines)) {
            Log.d(TAG, "activated frownLines");
            int blur = (int) Math.round(blurAmount * mEffects.frownLines);
            Bitmap blured = mBlurCache.get(blur);
            Bitmap mask = loadMask("frownMask.png");
            scaleBitmapColors(mask, 0.9f);
            Rect bounds = rectForBitmap(rects.frown, mask);
            scale(bounds, 0.8f);
            maskBlend(mask, blured, output, bounds);
        }
        if (TreatmentEffects.isActivated(mEffects.philtrum)) {
            Log.d(TAG, "activated philtrum");
            int blur = (int) Math.round(blurAmount * mEffects.philtrum);
            Bitmap blured = mBlurCache.get(blur);
            Bitmap mask = loadMask("philtrumMask.png");
            scaleBitmapColors(mask, 0.9f);
            Rect bounds = rectForBitmap(rects.philtrum, mask);
            scale(bounds, 0.8f);
            maskBlend(mask, blured, output, bounds);
        }
        if (TreatmentEffects.isActivated(mEffects.lips)) {
            Log.d(TAG, "activated lips");
            Rect bounds = rects.mouth;
            // The radius is 1.3 times the mouth height. Full lips strength gives a warp strength
            // of 0.25.
            float radius = bounds.height() * 1.3f;
            float strength = (float) mEffects.lips;
            strength *= 0.25f;
            jniUnpinch(output, bounds.exactCenterX(), bounds.exactCenterY(), radius, strength);
        }
        return output;
    }

    public void maskBlend(Bitmap mask, Bitmap src, Bitmap dst, Rect rect) {
        // The mask is stretched to the target rect before blending.
        if (mask.getWidth() != rect.width() || mask.getHeight() != rect.height())
            mask = BitmapEffects.scaleToSize(mask, rect.width(), rect.height());
        jniMaskBlend(mask, src, dst, rect.left, rect.top);
    }

    /////////////////////////////////////////////////////////////////////////

    RectF encasingSize(Vectord2D... vecs) {
        RectF size = new RectF();
        // Seeded from the first vector so the box is not forced to include the origin. Needs at
        // least one vector.
        size.set((float)vecs[0].x, (float)vecs[0].y, (float)vecs[0].x, (float)vecs[0].y);
        for (Vectord2D vec : vecs) {
            size.union((float)vec.x, (float)vec.y);
        }
        return size;
    }

    /**
     * Returns new dimensions (width, height) of the box needed to contain a width x height box after rotation
     */
    Vectord2D newDimensions(double width, double height, double rotation) {
        // Rotates the four corners and measures their bounding box. 100x50 rotated by pi/2 gives
        // 50x100.
        Vectord2D m00 = new Vectord2D(0, 0);
        Vectord2D m01 = new Vectord2D(0, height);
        Vectord2D m10 = new Vectord2D(width, 0);
        Vectord2D m11 = new Vectord2D(width, height);

        m00 = VectorUtils.rotate(m00, rotation);
        m01 = VectorUtils.rotate(m01, rotation);
        m10 = VectorUtils.rotate(m10, rotation);
        m11 = VectorUtils.rotate(m11, rotation);

        RectF rect = encasingSize(m00, m01, m10, m11);
        return new Vectord2D(rect.width(), rect.height());
    }

    public Bitmap createSphereMask(double rotation, double width, double height) {
        // The bitmap is sized to the rotated bounding box of the rounded-up width and height.
        int bWidth = (int) Math.ceil(width);
        int bHeight = (int) Math.ceil(height);

        Vectord2D newSize = newDimensions(bWidth, bHeight, rotation);
        bWidth = (int) Math.round(newSize.x);
        bHeight = (int) Math.round(newSize.y);
        Bitmap output = BitmapUtils.createBitmap(bWidth, bHeight, Bitmap.Config.ARGB_8888);

        jniCreateSphereMask(output, rotation, bWidth, bHeight);
        return output;
    }

    /////////////////////////////////////////////////////////////////////////

    /**
     * used to fill the blur cache
     */
    public static Bitmap boxBlur(Bitmap input, int width) {
        Bitmap output = BitmapUtils.createSimilarBitmap(input);
        jniBoxBlur(input, output, width);
        return output;
    }

    /**
     * scales the colors of a mask (in-place), e.g. by 0.9 to make the mask darker
     * so that it affects the original image less when blending.
     */
    public static void scaleBitmapColors(Bitmap bmp, float factor) {
        // Changes bmp in place; null is rejected before the native call.
        if (bmp == null)
            throw new NullPointerException("bitmap is null");
        jniScaleBitmapColors(bmp, factor);
    }

    /**
     * blends src into dst through mask placed at (x, y). src and dst must have the same size.
     */
    public static void maskBlend(Bitmap mask, Bitmap src, Bitmap dst, int x, int y) {
        // Only src and dst are checked; the mask may have any size.
        AssertUtils.assertOn(src.getWidth() == dst.getWidth(), "src width != dst width");
        AssertUtils.assertOn(src.getHeight() == dst.getHeight(), "src height != dst height");
        jniMaskBlend(mask, src, dst, x, y);
    }

    public static boolean shouldRejectBasedOnLighting(Bitmap frame) {
        if (frame == null)
            throw new NullPointerException("bitmap is null");
        return jniShouldRejectBasedOnLighting(frame);
    }

    public Bitmap getOriginalBitmap() {
        // Null when no side is set.
        return (mCurSide != null ? mCurSide.bitmap : null);
    }

    public Bitmap getColorAdjustedBitmap() {
        return (mCurSide != null ? mCurSide.colorAdjustedBitmap() : null);
    }

    /////////////////////////////////////////////////////////////////////////

    static {
        // Runs once when the class loads, before any native method is used.
        registerNatives();
    }


    private static native void registerNatives();
    private static native void jniBoxBlur(Bitmap input, Bitmap output, int width);
    private static native void jniScaleBitmapColors(Bitmap bitmap, float factor);
    /**
     * x and y represent the position to place the front image at.
     */
    private static native void jniMaskBlend(Bitmap front, Bitmap back, Bitmap output, int x, int y);
    /**
     * warps the region surrounding (x,y) at a specified strength. (in-place)
     *
     * @param bmp ARGB_8888
     * @param centerX composition center
     * @param centerY composition center
     * @param radius radius of composition
     * @param strength strength of composition
     */
    private static native void jniPinch(Bitmap bmp, float centerX, float centerY, float radius, float strength);
    /** The opposite of pinch.*/
    private static native void jniUnpinch(Bitmap bmp, float centerX, float centerY, float radius, float strength);

    private static native void jniCreateSphereMask(Bitmap bmp, double rotation, double width, double height);
    private static native boolean jniShouldRejectBasedOnLighting(Bitmap frame);
}
